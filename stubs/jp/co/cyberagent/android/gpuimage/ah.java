/*
 * Stand-in for the obfuscated GPUImage renderer fork (not rebuilt): a group of filters.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class ah extends ag {
    private final List<ag> filters = new ArrayList<>();

    public ah() {
        super("GROUP");
    }

    public void a(ag filter) {
        filters.add(filter);
    }
}

/*
 * Stand-in for the obfuscated GPUImage renderer fork (not rebuilt): the filter types and the
 * filter for each.
 */
package jp.co.cyberagent.android.gpuimage.b;

import jp.co.cyberagent.android.gpuimage.ag;

public class a_2 {
    public enum a_3 {
        NORMAL, GRAYSCALE, SEPIA, INVERT, SKETCH
    }

    public static ag a(a_3 type) {
        return new ag(type.name()) {
        };
    }
}

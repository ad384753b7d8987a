/*
 * Stand-in for the obfuscated GPUImage renderer fork (not rebuilt; no GL here): a filter.
 * It records which filter type it stands for and draws nothing.
 */
package jp.co.cyberagent.android.gpuimage;

public class ag {
    private final String name;

    public ag() {
        this("NORMAL");
    }

    protected ag(String name) {
        this.name = name;
    }
}

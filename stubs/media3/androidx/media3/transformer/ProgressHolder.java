// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.transformer;

public final class ProgressHolder {
    /** Percent, 0 to 100. */
    public int progress;
}

// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.common;

public final class C {
    public static final int ENCODING_PCM_16BIT = 2;
    public static final int ENCODING_PCM_FLOAT = 4;

    private C() {
    }
}

// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.common;

/** A video effect. */
public interface Effect {
}

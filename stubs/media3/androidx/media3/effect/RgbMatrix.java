// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** A 4x4 column-major matrix applied to each frame's RGBA values. */
public interface RgbMatrix extends Effect {
    float[] getMatrix(long presentationTimeUs, boolean useHdr);
}

// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.effect;

import android.graphics.Canvas;

/** An overlay drawn on a canvas for each frame. */
public abstract class CanvasOverlay {
    public final boolean useInputFrameSize;

    public CanvasOverlay(boolean useInputFrameSize) { this.useInputFrameSize = useInputFrameSize; }

    public abstract void onDraw(Canvas canvas, long presentationTimeUs);
}

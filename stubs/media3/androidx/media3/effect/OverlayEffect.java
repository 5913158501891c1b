// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.effect;

import androidx.media3.common.Effect;

import java.util.ArrayList;
import java.util.List;

public final class OverlayEffect implements Effect {
    public final List<CanvasOverlay> overlays;

    public OverlayEffect(List<? extends CanvasOverlay> overlays) { this.overlays = new ArrayList<>(overlays); }
}

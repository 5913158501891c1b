// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Brightness implements Effect {
    public final float brightness;

    public Brightness(float brightness) { this.brightness = brightness; }
}

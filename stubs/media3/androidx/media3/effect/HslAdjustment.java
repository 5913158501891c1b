// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class HslAdjustment implements Effect {
    public final float saturationAdjustment;

    private HslAdjustment(float saturation) { saturationAdjustment = saturation; }

    public static final class Builder {
        private float saturation;

        public Builder adjustSaturation(float value) { saturation += value; return this; }
        public HslAdjustment build() { return new HslAdjustment(saturation); }
    }
}

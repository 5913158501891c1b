// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.common.audio;

/** Changes speed and pitch; here it holds the values it is given. */
public final class SonicAudioProcessor implements AudioProcessor {
    private float speed = 1, pitch = 1;

    public void setSpeed(float value) { speed = value; }
    public void setPitch(float value) { pitch = value; }
}

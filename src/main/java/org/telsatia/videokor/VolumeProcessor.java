/*
 * Applies a fixed gain and an optional low-shelf bass boost to 16-bit or float PCM as a Media3
 * audio processor. onConfigure rejects other encodings, sizes the per-channel filter state and
 * computes the biquad coefficients. queueInput turns each sample into a double near [-1, 1], runs
 * it through sample and writes it back in the same encoding. sample keeps a rotating channel index
 * so that interleaved samples use their own channel's filter state, and onFlush resets that index
 * and state.
 */
package org.telsatia.videokor;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class VolumeProcessor extends BaseAudioProcessor {
    private final float gain, bassDb;
    private double b0 = 1, b1, b2;
    private double[] z1, z2;
    private int channel;
    /**
     * The boost is clamped to 0..18 dB, so 25 becomes 18 and -3 becomes 0, which turns the filter
     * off.
     */
    VolumeProcessor(float gain, float bassDb) { this.gain = gain; this.bassDb = Math.max(0, Math.min(18, bassDb)); }
    VolumeProcessor(float gain) { this(gain, 0); }
    @Override protected AudioFormat onConfigure(AudioFormat format) throws UnhandledAudioFormatException {
        if (format.encoding != C.ENCODING_PCM_16BIT && format.encoding != C.ENCODING_PCM_FLOAT) throw new UnhandledAudioFormatException(format);
        z1 = new double[format.channelCount];
        z2 = new double[format.channelCount];
        channel = 0;
        if (bassDb > 0) {
            // Low-shelf biquad coefficients at 110 Hz
            double a = Math.pow(10, bassDb / 40f), w = 2 * Math.PI * 110 / format.sampleRate;
            // a is 10^(dB/40), so 12 dB gives a ≈ 1.995; every coefficient is divided by d, which
            // makes the leading feedback coefficient 1.
            double cos = Math.cos(w), alpha = Math.sin(w) / 2 * Math.sqrt(2), t = 2 * Math.sqrt(a) * alpha, p = a + 1, m = a - 1, d = p + m * cos + t;
            b0 = a * (p - m * cos + t) / d; b1 = 2 * a * (m - p * cos) / d; b2 = a * (p - m * cos - t) / d;
            a1 = -2 * (m + p * cos) / d; a2 = (p + m * cos - t) / d;
        }
        return format;
    }
    private double a1, a2;
    @Override protected void onFlush() { channel = 0; if (z1 != null) { Arrays.fill(z1, 0); Arrays.fill(z2, 0); } }
    private double sample(double x) {
        if (bassDb > 0) {
            // Transposed direct form II: the output uses the state left by this channel's previous
            // sample, and the state is then updated for the next one.
            double y = b0 * x + z1[channel];
            z1[channel] = b1 * x - a1 * y + z2[channel];
            z2[channel] = b2 * x - a2 * y;
            x = y;
        }
        // This only keeps channels apart if every buffer starts on a frame boundary: for stereo
        // the index runs 0, 1, 0, 1.
        channel = (channel + 1) % inputAudioFormat.channelCount;
        // The result is clipped to [-1, 1] after the gain, so a gain of 2 on 0.7 gives 1.0.
        return Math.max(-1, Math.min(1, x * gain));
    }
    @Override public void queueInput(ByteBuffer input) {
        // The output is sized to the input because the encoding is unchanged; a trailing partial
        // sample is dropped.
        ByteBuffer out = replaceOutputBuffer(input.remaining()).order(ByteOrder.nativeOrder());
        input.order(ByteOrder.nativeOrder());
        if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) while (input.remaining() >= 4) out.putFloat((float)sample(input.getFloat()));
        else while (input.remaining() >= 2) out.putShort((short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample(input.getShort() / 32768.0) * 32768.0))));
        ((Buffer) out).flip();
    }
}

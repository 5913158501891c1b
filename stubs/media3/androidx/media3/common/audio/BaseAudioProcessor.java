// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Buffer handling for a processor whose subclass writes each input into replaceOutputBuffer. */
public abstract class BaseAudioProcessor implements AudioProcessor {
    protected AudioFormat inputAudioFormat;
    private ByteBuffer output = ByteBuffer.allocateDirect(0);

    public final AudioFormat configure(AudioFormat format) throws UnhandledAudioFormatException {
        AudioFormat result = onConfigure(format);
        inputAudioFormat = format;
        return result;
    }

    public abstract void queueInput(ByteBuffer input);

    /** Returns what queueInput wrote, and empties it. */
    public ByteBuffer getOutput() {
        ByteBuffer result = output;
        output = ByteBuffer.allocateDirect(0);
        return result;
    }

    public final void flush() {
        output = ByteBuffer.allocateDirect(0);
        onFlush();
    }

    protected AudioFormat onConfigure(AudioFormat format) throws UnhandledAudioFormatException {
        return format;
    }

    protected void onFlush() {
    }

    protected final ByteBuffer replaceOutputBuffer(int size) {
        output = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        return output;
    }
}

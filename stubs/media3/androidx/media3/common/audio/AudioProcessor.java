// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.common.audio;

/** Processes PCM audio; the renderer's calls are those of BaseAudioProcessor. */
public interface AudioProcessor {
    final class AudioFormat {
        public final int sampleRate, channelCount, encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }

        @Override public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", encoding=" + encoding + "]";
        }
    }

    final class UnhandledAudioFormatException extends Exception {
        public UnhandledAudioFormatException(AudioFormat format) {
            super("Unhandled input format: " + format);
        }
    }
}

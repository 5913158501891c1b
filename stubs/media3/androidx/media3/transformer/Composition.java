// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.transformer;

import java.util.ArrayList;
import java.util.List;

public final class Composition {
    public static final int HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 2;
    public final List<EditedMediaItemSequence> sequences;
    public final int hdrMode;

    private Composition(List<EditedMediaItemSequence> sequences, int hdrMode) {
        this.sequences = sequences;
        this.hdrMode = hdrMode;
    }

    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences;
        private int hdrMode;

        /**
         * This stub accepts an empty sequence list, which the library's builder rejects.
         */
        public Builder(List<EditedMediaItemSequence> sequences) { this.sequences = new ArrayList<>(sequences); }
        public Builder setHdrMode(int value) { hdrMode = value; return this; }
        public Composition build() { return new Composition(sequences, hdrMode); }
    }
}

// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;
    public final long imageDurationMs;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(Builder builder) {
        uri = builder.uri;
        imageDurationMs = builder.imageDurationMs;
        clippingConfiguration = builder.clipping;
    }

    public static final class Builder {
        private Uri uri;
        private long imageDurationMs = -1;
        private ClippingConfiguration clipping = new ClippingConfiguration.Builder().build();

        public Builder setUri(Uri value) { uri = value; return this; }
        public Builder setImageDurationMs(long value) { imageDurationMs = value; return this; }
        public Builder setClippingConfiguration(ClippingConfiguration value) { clipping = value; return this; }
        public MediaItem build() { return new MediaItem(this); }
    }

    public static final class ClippingConfiguration {
        /** Milliseconds; an end of -1 means the end of the source. */
        public final long startPositionMs, endPositionMs;

        private ClippingConfiguration(long start, long end) {
            startPositionMs = start;
            endPositionMs = end;
        }

        public static final class Builder {
            /**
             * The end defaults to -1 here, whereas the library uses C.TIME_END_OF_SOURCE. This
             * stub also keeps a negative start, which the library's builder rejects.
             */
            private long start, end = -1;

            public Builder setStartPositionMs(long value) { start = value; return this; }
            public Builder setEndPositionMs(long value) { end = value; return this; }
            public ClippingConfiguration build() { return new ClippingConfiguration(start, end); }
        }
    }
}

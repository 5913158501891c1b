// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final Effects effects;
    public final int frameRate;
    public final boolean removeAudio, removeVideo;

    /**
     * This stub lets removeAudio and removeVideo both be set, which the library rejects.
     */
    private EditedMediaItem(Builder builder) {
        mediaItem = builder.mediaItem;
        effects = builder.effects;
        frameRate = builder.frameRate;
        removeAudio = builder.removeAudio;
        removeVideo = builder.removeVideo;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private Effects effects = Effects.EMPTY;
        private int frameRate = -1;
        private boolean removeAudio, removeVideo;

        public Builder(MediaItem mediaItem) { this.mediaItem = mediaItem; }
        public Builder setEffects(Effects value) { effects = value; return this; }
        public Builder setFrameRate(int value) { frameRate = value; return this; }
        public Builder setRemoveAudio(boolean value) { removeAudio = value; return this; }
        public Builder setRemoveVideo(boolean value) { removeVideo = value; return this; }
        public EditedMediaItem build() { return new EditedMediaItem(this); }
    }
}

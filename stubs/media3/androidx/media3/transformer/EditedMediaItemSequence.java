// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.transformer;

import java.util.ArrayList;
import java.util.List;

public final class EditedMediaItemSequence {
    public final List<EditedMediaItem> editedMediaItems;
    public final boolean isLooping;

    private EditedMediaItemSequence(List<EditedMediaItem> items, boolean looping) {
        editedMediaItems = new ArrayList<>(items);
        isLooping = looping;
    }

    public static EditedMediaItemSequence withAudioAndVideoFrom(List<EditedMediaItem> items) { return new EditedMediaItemSequence(items, false); }
    /**
     * The library makes this an audio-only sequence, but this stub builds it exactly like
     * withAudioAndVideoFrom.
     */
    public static EditedMediaItemSequence withAudioFrom(List<EditedMediaItem> items) { return new EditedMediaItemSequence(items, false); }
    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final List<EditedMediaItem> items;
        private boolean looping;

        private Builder(EditedMediaItemSequence sequence) {
            items = sequence.editedMediaItems;
            looping = sequence.isLooping;
        }

        public Builder setIsLooping(boolean value) { looping = value; return this; }
        public EditedMediaItemSequence build() { return new EditedMediaItemSequence(items, looping); }
    }
}

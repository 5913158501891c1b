// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
// Transformer is a renderer, so this one encodes nothing: it checks that each source can be read,
// then writes a minimal MP4 (an 'ftyp' box, then a 'free' box holding a plain-text account of the
// composition) and reports through its listeners on the looper it was built on, as the real one does.
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.effect.OverlayEffect;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    private static final int PROGRESS_STATE_NOT_STARTED = 0;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    private final Handler handler;
    private final String videoMimeType, audioMimeType;
    private final List<Listener> listeners;
    private Runnable step;
    private int progress;

    private Transformer(Builder builder) {
        handler = new Handler(builder.looper);
        videoMimeType = builder.videoMimeType;
        audioMimeType = builder.audioMimeType;
        listeners = new ArrayList<>(builder.listeners);
    }

    public static final class Builder {
        private final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        private final List<Listener> listeners = new ArrayList<>();
        private String videoMimeType = "video/avc", audioMimeType = "audio/mp4a-latm";

        public Builder(Context context) {
        }

        public Builder setVideoMimeType(String value) { videoMimeType = value; return this; }
        public Builder setAudioMimeType(String value) { audioMimeType = value; return this; }
        public Builder addListener(Listener listener) { listeners.add(listener); return this; }
        public Transformer build() { return new Transformer(this); }
    }

    /** Returns at once; each source is read in its own step on the looper, then the output is written. */
    public void start(Composition composition, String path) {
        if (step != null) throw new IllegalStateException("Export already started");
        List<MediaItem> sources = new ArrayList<>();
        for (EditedMediaItemSequence sequence : composition.sequences)
            for (EditedMediaItem item : sequence.editedMediaItems) sources.add(item.mediaItem);
        progress = 0;
        next(composition, path, sources, 0);
    }

    private void next(Composition composition, String path, List<MediaItem> sources, int index) {
        step = () -> {
            if (index < sources.size()) {
                Uri uri = sources.get(index).uri;
                File file = uri == null || !"file".equals(uri.getScheme()) ? null : new File(uri.getPath());
                if (file == null || !file.isFile() || !file.canRead()) {
                    fail(composition, new ExportException("Source not readable: " + uri, null));
                    return;
                }
                progress = 100 * (index + 1) / (sources.size() + 1);
                next(composition, path, sources, index + 1);
                return;
            }
            long size;
            try {
                size = write(new File(path), describe(composition));
            } catch (Exception cause) {
                fail(composition, new ExportException("Output not writable: " + cause.getMessage(), cause));
                return;
            }
            step = null;
            for (Listener listener : listeners) listener.onCompleted(composition, new ExportResult(size));
        };
        handler.post(step);
    }

    private void fail(Composition composition, ExportException cause) {
        step = null;
        for (Listener listener : listeners) listener.onError(composition, new ExportResult(-1), cause);
    }

    public int getProgress(ProgressHolder holder) {
        if (step == null) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Drops an unfinished export; no listener is called. */
    public void cancel() {
        if (step != null) handler.removeCallbacks(step);
        step = null;
    }

    private String describe(Composition composition) {
        StringBuilder text = new StringBuilder("video " + videoMimeType + ", audio " + audioMimeType + ", hdrMode " + composition.hdrMode + "\n");
        for (EditedMediaItemSequence sequence : composition.sequences) {
            text.append("sequence looping=").append(sequence.isLooping).append('\n');
            for (EditedMediaItem item : sequence.editedMediaItems) {
                MediaItem media = item.mediaItem;
                text.append("  item ").append(media.uri).append(" clip=").append(media.clippingConfiguration.startPositionMs)
                    .append('-').append(media.clippingConfiguration.endPositionMs).append("ms image=").append(media.imageDurationMs)
                    .append("ms frameRate=").append(item.frameRate).append(" removeAudio=").append(item.removeAudio)
                    .append(" removeVideo=").append(item.removeVideo).append("\n    audio:");
                for (Object processor : item.effects.audioProcessors) text.append(' ').append(name(processor));
                text.append("\n    video:");
                for (Object effect : item.effects.videoEffects) {
                    text.append(' ').append(name(effect));
                    if (effect instanceof OverlayEffect)
                        for (Object overlay : ((OverlayEffect) effect).overlays) text.append('+').append(name(overlay));
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** A lambda is named by the interface it implements, such as RgbMatrix. */
    private static String name(Object value) {
        Class<?> type = value.getClass();
        return type.isSynthetic() && type.getInterfaces().length > 0 ? type.getInterfaces()[0].getSimpleName() : type.getSimpleName();
    }

    private static long write(File file, String account) throws Exception {
        byte[] text = account.getBytes(StandardCharsets.UTF_8);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(20);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isom");
            out.writeInt(8 + text.length);
            out.writeBytes("free");
            out.write(text);
        }
        return file.length();
    }
}

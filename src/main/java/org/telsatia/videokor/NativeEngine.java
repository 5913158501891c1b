/*
 * Runs a local media editor as one process-wide object that owns the DataStore, the local API
 * server and at most one running Media3 export. API calls reach dispatch as an action name plus
 * JSON input and are turned into store operations, with project clips refreshed from their media
 * records on each read or save. Imports copy a content URI or stream into the private media folder
 * and record its kind, MIME type and duration. An export builds a Composition from the project's
 * image and video clips, a closing card and an optional looping music track, then polls progress
 * every 500 ms into an in-memory job record. Once encoding finishes, the file is copied to the
 * user's chosen folder or to Downloads. State changes reach registered listeners on the main
 * thread.
 */
package org.telsatia.videokor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.effect.Brightness;
import androidx.media3.effect.HslAdjustment;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * activeJob and transformer are plain fields that the main-looper tasks (stop, pollProgress,
 * startExportFromApi) read and write, while jobs and listeners use concurrent collections because
 * API and io threads also touch them.
 */
final class NativeEngine {
    /**
     * Called on the main thread, because emitState posts every notification to the main looper.
     */
    interface StateListener { void changed(); }
    /**
     * Prefix for the url stored in each media record, e.g. ORIGIN + "/media/" + id.
     */
    static final String ORIGIN = "https://video-kor.local";
    static final String[] EFFECTS = MainActivity.EFFECTS;
    /**
     * Created lazily by get; holds the application context.
     */
    private static NativeEngine instance;

    final DataStore store;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * In this class it is used only to copy a finished export to its destination, so the copy does
     * not run on the main thread.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Export job records keyed by job id; each record is written by putJob and copied by job while
     * holding that record's own monitor.
     */
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    /**
     * Port reported by apiInfo; it is replaced by the real port each time startServer succeeds.
     */
    private volatile int lastPort = 43118;
    private volatile AgentServer server;
    /**
     * Reported as backgroundService by apiInfo; set through setForeground and cleared by stop.
     */
    private volatile boolean foreground;
    private final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Id of the running export; while it is non-null, startExport refuses a second export. It is
     * cleared on completion, error, start failure or stop.
     */
    private String activeJob;
    private Transformer transformer;

    /**
     * Synchronized so concurrent first calls create a single instance. If the constructor throws,
     * for example because the server cannot start, instance stays null and the next call tries
     * again.
     */
    static synchronized NativeEngine get(Context context) throws Exception {
        if (instance == null) instance = new NativeEngine(context.getApplicationContext());
        return instance;
    }

    /**
     * The local server is started during construction, so any object obtained from get had a
     * running server at creation.
     */
    private NativeEngine(Context context) throws Exception {
        this.context = context;
        store = new DataStore(context);
        startServer();
    }

    /**
     * Calling this again while a server runs does nothing. The field is assigned only after
     * start() returns, so a failed start leaves server null and a later call can retry.
     */
    synchronized void startServer() throws Exception {
        if (server != null) return;
        AgentServer next = new AgentServer(this, store);
        next.start();
        server = next;
        lastPort = next.port();
        emitState();
    }

    /**
     * Wraps the checked failure of startServer into an unchecked one, then asks Android to run
     * AgentService as a foreground service.
     */
    void enableBackground() {
        try { startServer(); } catch (Exception cause) {
            throw new IllegalStateException("Cannot start local API", cause);
        }
        context.startForegroundService(new Intent(context, AgentService.class));
    }

    void setForeground(boolean value) { foreground = value; emitState(); }

    /**
     * The server is stopped at once under the lock. Cancelling the Transformer and failing the
     * active job are posted to the main looper, which is where those fields are used.
     */
    synchronized void stop() {
        if (server != null) { server.stop(); server = null; }
        main.post(() -> {
            if (transformer != null) transformer.cancel();
            transformer = null;
            if (activeJob != null) {
                putJob(activeJob, "status", "failed");
                putJob(activeJob, "error", "Stopped by the user or Android");
                activeJob = null;
            }
            foreground = false;
            emitState();
        });
    }

    /**
     * Listeners stay registered until removed; the copy-on-write list lets a listener remove
     * itself while changed() is being delivered.
     */
    void addListener(StateListener listener) { listeners.add(listener); }
    void removeListener(StateListener listener) { listeners.remove(listener); }
    ContentResolver getContentResolver() { return context.getContentResolver(); }
    File getCacheDir() { return context.getCacheDir(); }
    Context context() { return context; }
    Collection<JSONObject> allJobs() { return jobs.values(); }

    /**
     * Posting means callers on the server or io threads never run listener code directly.
     */
    void emitState() { main.post(() -> { for (StateListener listener : listeners) listener.changed(); }); }

    /**
     * Maps API action names to operations and throws IllegalArgumentException for any other name.
     * Most mutating actions call emitState; updateSettings and revokeToken do not.
     */
    Object dispatch(String action, JSONObject input) throws Exception {
        switch (action) {
            case "getApiInfo": return apiInfo();
            case "getSettings": return store.settings();
            case "updateSettings": {
                JSONObject settings = store.updateSettings(input);
                // Only while foreground mode is on, another start intent is sent to AgentService
                // after the new settings are stored.
                if (foreground) context.startService(new Intent(context, AgentService.class));
                return settings;
            }
            case "listProjects": {
                JSONArray projects = store.list("projects");
                // attachEffect also normalizes each project's clips and stores the project again
                // if normalizing changed it.
                for (int i = 0; i < projects.length(); i++) attachEffect(projects.getJSONObject(i));
                return projects;
            }
            case "getProject": return attachEffect(store.find("projects", input.getString("id")));
            // createProject treats the whole input as the project; updateProject expects an id
            // plus a nested project object.
            case "createProject": case "updateProject": return saveProject(input, "updateProject".equals(action));
            case "deleteProject": store.remove("projects", input.getString("id")); emitState(); return true;
            case "listMedia": return publicMedia(store.list("media"));
            case "listEffects": return store.list("effects");
            case "getEffect": return store.find("effects", input.getString("id"));
            // The input passes CustomEffects.validate before it is stored.
            case "createEffect": JSONObject saved = store.upsert("effects", CustomEffects.validate(input)); emitState(); return saved;
            case "listTokens": return store.publicTokens();
            case "createToken":
                JSONObject token = store.createToken(input);
                // A new token makes sure the server and the foreground service are running;
                // enableBackground calls startServer again, which returns at once when a server
                // exists.
                startServer();
                enableBackground();
                return token;
            case "revokeToken": store.remove("tokens", input.getString("id")); return true;
            case "getJob": return job(input.getString("id"));
            default: throw new IllegalArgumentException("Unsupported Android action: " + action);
        }
    }

    /**
     * Built from lastPort even after stop, so active shows whether the server is actually running.
     */
    JSONObject apiInfo() throws Exception {
        return new JSONObject()
            .put("baseUrl", "http://127.0.0.1:" + lastPort + "/v1")
            .put("address", "http://127.0.0.1:" + lastPort)
            .put("port", lastPort).put("platform", "android")
            .put("effects", new JSONArray(EFFECTS))
            .put("transitions", new JSONArray(new String[]{"cut", "fade"}))
            .put("exportFormats", new JSONArray(new String[]{"mp4", "vor"}))
            .put("deviceScope", "User-selected Android folder only; Android sandbox remains enforced")
            .put("active", server != null)
            .put("backgroundService", foreground)
            .put("customEffects", true)
            .put("networkScope", "device");
    }

    /**
     * The toString round trip builds a separate copy, so the caller's input is not modified.
     * customEffect is removed because attachEffect adds it only to returned projects.
     */
    private JSONObject saveProject(JSONObject input, boolean update) throws Exception {
        JSONObject project = update ? new JSONObject(input.getJSONObject("project").toString()) : new JSONObject(input.toString());
        project.remove("customEffect");
        String effect = project.optString("effect", "none");
        // A custom_ effect id is looked up in the stored effects before the project is saved.
        if (effect.startsWith("custom_")) store.find("effects", effect);
        // For an update, the id comes from the request rather than the project body, after the
        // existing project is looked up; a create drops any supplied id.
        if (update) { store.find("projects", input.getString("id")); project.put("id", input.getString("id")); }
        else project.remove("id");
        JSONArray clips = project.optJSONArray("clips");
        if (clips == null) project.put("clips", new JSONArray());
        else if (clips.length() > 500) throw new IllegalArgumentException("Maximum 500 clips");
        normalizeClips(project);
        project.put("updatedAt", System.currentTimeMillis());
        JSONObject saved = store.upsert("projects", project);
        emitState();
        return attachEffect(saved);
    }

    /**
     * Fills each clip's derived fields from its media record. For a 10 s video with trimStart 2
     * and no trimEnd, end becomes 10 and duration 8. With trimEnd 1, end <= start, so end falls
     * back to 10. An image with no duration gets 3, trimStart 0 and trimEnd 3.
     */
    private void normalizeClips(JSONObject project) throws Exception {
        JSONArray clips = project.optJSONArray("clips");
        if (clips == null) { project.put("clips", new JSONArray()); return; }
        for (int i = 0; i < clips.length(); i++) {
            JSONObject clip = clips.getJSONObject(i);
            JSONObject media = store.find("media", clip.getString("mediaId"));
            // Missing or empty clip ids are replaced with a random UUID, so every clip ends up
            // with an id.
            if (clip.isNull("id") || clip.optString("id").isEmpty())
                clip.put("id", UUID.randomUUID().toString());
            String kind = media.getString("kind");
            double source = media.optDouble("duration", 0);
            // A negative trimStart is clamped to 0; start is not limited to the source duration.
            double start = Math.max(0, clip.optDouble("trimStart", 0));
            double end = kind.equals("image") ? clip.optDouble("duration", 3)
                : clip.optDouble("trimEnd", source);
            if (!kind.equals("image") && end <= start) end = source;
            clip.put("kind", kind).put("name", media.optString("name", "Media"))
                .put("url", media.getString("url")).put("sourceDuration", source)
                .put("duration", kind.equals("image") ? end : Math.max(0, end - start))
                .put("trimStart", kind.equals("image") ? 0 : start).put("trimEnd", end);
        }
    }

    /**
     * Serialized text before and after normalizing is compared, so the project is written back
     * only when a derived clip field actually changed. The custom effect record is attached after
     * that write.
     */
    private JSONObject attachEffect(JSONObject project) throws Exception {
        String before = project.toString();
        normalizeClips(project);
        if (!before.equals(project.toString())) store.upsert("projects", project);
        if (project.optString("effect").startsWith("custom_"))
            project.put("customEffect", store.find("effects", project.getString("effect")));
        else project.remove("customEffect");
        return project;
    }

    /**
     * Removes the private file name from every record in the given array and returns that same
     * array.
     */
    private static JSONArray publicMedia(JSONArray source) throws Exception {
        for (int i = 0; i < source.length(); i++) source.getJSONObject(i).remove("file");
        return source;
    }

    /**
     * Copies the record under its monitor, so a caller never sees a half-applied putJob while an
     * export updates it from another thread.
     */
    JSONObject job(String id) throws Exception {
        JSONObject job = jobs.get(id);
        if (job == null) throw new IllegalArgumentException("Unknown export job");
        synchronized (job) { return new JSONObject(job.toString()); }
    }

    /**
     * The .js check runs after the lookup, so those paths get text/javascript whatever the map
     * returns; unknown extensions get application/octet-stream.
     */
    private static String mime(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String value = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (path.endsWith(".js")) value = "text/javascript";
        return value == null ? "application/octet-stream" : value;
    }

    /**
     * The display name falls back to "Media" when the provider returns no row. A missing or
     * generic MIME type is replaced by detection from that name before the stream is imported.
     */
    JSONObject importUri(Uri uri) throws Exception {
        String mime = getContentResolver().getType(uri), name = "Media";
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        }
        if (mime == null || mime.equals("application/octet-stream")) mime = detectedMediaMime(name, mime);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalArgumentException("Could not read selected file");
            return importStream(in, name, mime);
        }
    }

    /**
     * Files ending in either of the two container extensions are unwrapped and stored as MP4; e.g.
     * "clip.vor" is imported as "clip.mp4". Kind comes from the MIME prefix, and anything other
     * than image, video or audio is rejected before any file is written.
     */
    JSONObject importStream(InputStream source, String name, String suppliedMime) throws Exception {
        boolean wrapped = name.toLowerCase(Locale.ROOT).endsWith(".v\u04e9r") || name.toLowerCase(Locale.ROOT).endsWith(".vor");
        InputStream in = wrapped ? VorContainer.unwrap(source) : source;
        String importName = wrapped ? name.substring(0, name.lastIndexOf('.')) + ".mp4" : name;
        String mime = wrapped ? "video/mp4" : suppliedMime;
        mime = detectedMediaMime(importName, mime);
        String kind = mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video"
            : mime.startsWith("audio/") ? "audio" : null;
        if (kind == null) throw new IllegalArgumentException("Choose a photo, video or audio file");
        String id = UUID.randomUUID().toString();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // The stored file is named id.extension, with "bin" when Android knows no extension for
        // the MIME type.
        File file = new File(store.mediaDir, id + "." + (extension == null ? "bin" : extension));
        try (OutputStream out = new FileOutputStream(file)) {
            // Copies with no size limit; a failure deletes the partly written file before
            // rethrowing.
            copy(in, out, Long.MAX_VALUE);
        } catch (Exception cause) { file.delete(); throw cause; }
        // Images get a default of 3 s. For audio or video, the metadata duration in milliseconds
        // is divided by 1000, e.g. "12345" becomes 12.345. If extraction fails, duration stays 0.
        double duration = kind.equals("image") ? 3 : 0;
        if (!kind.equals("image")) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(file.getAbsolutePath());
                String value = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (value != null) duration = Double.parseDouble(value) / 1000;
            } catch (Exception ignored) { } finally { r.release(); }
        }
        JSONObject saved = new JSONObject().put("id", id).put("name", importName).put("kind", kind)
            .put("mime", mime).put("url", ORIGIN + "/media/" + id).put("duration", duration)
            .put("size", file.length()).put("file", file.getName());
        // Wrapped imports keep the original container file name as their display name and are
        // marked with originalFormat "vor".
        if (wrapped) saved.put("name", name).put("originalFormat", "vor");
        saved = store.upsert("media", saved); emitState(); return saved;
    }

    /**
     * A supplied image, video or audio type wins. Otherwise the extension decides: "clip.MKV" with
     * no supplied type gives video/x-matroska. A name without a dot uses the whole name as its
     * extension. If MimeTypeMap also fails, the supplied value is returned when there is one.
     */
    private static String detectedMediaMime(String name, String supplied) {
        if (supplied != null && (supplied.startsWith("video/") || supplied.startsWith("audio/")
                || supplied.startsWith("image/"))) return supplied;
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "3gp": return "video/3gpp";
            case "avi": return "video/x-msvideo";
            case "flv": return "video/x-flv";
            case "mkv": return "video/x-matroska";
            case "mov": return "video/quicktime";
            case "mp4": case "m4v": return "video/mp4";
            case "mpg": case "mpeg": case "vob": return "video/mpeg";
            case "mts": case "m2ts": case "ts": return "video/mp2t";
            case "ogv": return "video/ogg";
            case "webm": return "video/webm";
            case "wmv": return "video/x-ms-wmv";
            case "aac": return "audio/aac";
            case "flac": return "audio/flac";
            case "m4a": return "audio/mp4";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "opus": return "audio/opus";
            case "wav": return "audio/wav";
            case "wma": return "audio/x-ms-wma";
        }
        String registered = mime(name);
        return registered.equals("application/octet-stream") && supplied != null ? supplied : registered;
    }

    /**
     * Canonicalizing and requiring the parent to equal the canonical media folder rejects stored
     * names that lead elsewhere, such as "../x", as well as names that are not regular files.
     */
    File mediaFile(JSONObject media) throws Exception {
        File file = new File(store.mediaDir, media.getString("file")).getCanonicalFile();
        if (!file.getParentFile().equals(store.mediaDir.getCanonicalFile()) || !file.isFile())
            throw new IllegalArgumentException("Media file unavailable");
        return file;
    }

    /**
     * The running total is checked before each chunk is written, so a chunk that would pass the
     * limit is not written. Long.MAX_VALUE effectively removes the limit.
     */
    static void copy(InputStream in, OutputStream out, long limit) throws Exception {
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > limit) throw new IllegalArgumentException("File exceeds limit");
            out.write(buffer, 0, read);
        }
    }

    /**
     * Runs startExport on the main looper and blocks the calling thread for up to 15 s. Calling it
     * from the main thread would make it wait the full timeout, because the posted task cannot run
     * until await returns. A failure from startExport is rethrown to the caller.
     */
    JSONObject startExportFromApi(JSONObject request) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<JSONObject> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        main.post(() -> {
            try { result.set(startExport(request)); }
            catch (Exception cause) { failure.set(cause); }
            finally { latch.countDown(); }
        });
        if (!latch.await(15, TimeUnit.SECONDS)) throw new IllegalStateException("Android editor not responding");
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /**
     * Validates everything before any job is registered: server state, no active export, format,
     * output folder, resolution, aspect and effect. Any failure here leaves jobs and activeJob
     * unchanged.
     */
    JSONObject startExport(JSONObject request) throws Exception {
        if (server == null) throw new IllegalStateException("Agent service stopped; reopen the app to resume");
        if (activeJob != null) throw new IllegalStateException("An export is already running");
        JSONObject project = store.find("projects", request.getString("projectId"));
        JSONArray clips = project.getJSONArray("clips");
        String format = request.optString("format", project.optString("exportFormat", "mp4"));
        if (!format.equals("mp4") && !format.equals("vor"))
            throw new IllegalArgumentException("Android supports MP4 and V\u04e8R export");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !store.settings().optString("outputFolder").startsWith("content://"))
            throw new IllegalStateException("Choose an output folder in Settings on Android 8/9");
        // The value is read as a string, so a non-numeric resolution throws NumberFormatException.
        int resolution = Integer.parseInt(request.optString("resolution",
            project.optString("resolution", "1080")));
        if (resolution != 720 && resolution != 1080 && resolution != 2160)
            throw new IllegalArgumentException("Choose 720, 1080 or 2160");
        String aspect = request.optString("aspect", project.optString("aspect", "16:9"));
        if (!aspect.matches("[0-9]{1,4}:[0-9]{1,4}"))
            throw new IllegalArgumentException("Aspect ratio must be positive integers such as 16:9 or 4:5");
        String[] ratio = aspect.split(":");
        int aspectWidth = Integer.parseInt(ratio[0]), aspectHeight = Integer.parseInt(ratio[1]);
        if (aspectWidth == 0 || aspectHeight == 0)
            throw new IllegalArgumentException("Aspect ratio values must be positive");
        int width, height;
        // The resolution sets the short side. At 1080 and 16:9, width = round(1080 × 16 / 9) =
        // 1920 and height = 1080. At 1080 and 4:5, width = 1080 and height = round(1080 × 5 / 4) =
        // 1350.
        if (aspectWidth >= aspectHeight) {
            width = (int) Math.round((double) resolution * aspectWidth / aspectHeight); height = resolution;
        } else {
            width = resolution; height = (int) Math.round((double) resolution * aspectHeight / aspectWidth);
        }
        // Encoders need even dimensions
        width = ((width + 1) / 2) * 2; height = ((height + 1) / 2) * 2;
        // After rounding up to even numbers (1081 becomes 1082), each side is capped. For example,
        // 2160 at 1:4 gives a height of 8640 and is rejected.
        if (width > 8192 || height > 8192)
            throw new IllegalArgumentException("Aspect ratio exceeds the 8192-pixel maximum side");

        List<EditedMediaItem> items = new ArrayList<>();
        String effectId = project.optString("effect", "none"), musicId = project.optString("musicMediaId", "");
        // Custom effects must exist in the store; any other id must appear in EFFECTS.
        JSONObject customEffect = effectId.startsWith("custom_") ? store.find("effects", effectId) : null;
        if (customEffect == null && !Arrays.asList(EFFECTS).contains(effectId))
            throw new IllegalArgumentException("Unknown effect");
        JSONObject musicClip = null;
        // The first clip whose media is the music track supplies that track's trim, volume and
        // mute settings.
        for (int i = 0; i < clips.length(); i++) {
            if (clips.getJSONObject(i).optString("mediaId").equals(musicId)) { musicClip = clips.getJSONObject(i); break; }
        }
        // Music is dropped when the id is the string "null", when music is muted, or when the
        // project or matching clip volume is 0 or less.
        if (musicId.equals("null") || project.optBoolean("musicMuted")
                || project.optDouble("musicVolume", .7) <= 0
                || (musicClip != null && (musicClip.optBoolean("muted") || musicClip.optDouble("volume", 1) <= 0)))
            musicId = "";
        boolean fade = project.optString("transition", "cut").equals("fade");
        for (int i = 0; i < clips.length(); i++) {
            JSONObject clip = clips.getJSONObject(i);
            JSONObject media = store.find("media", clip.getString("mediaId"));
            // Audio clips add nothing to the visual sequence; audio enters only through the music
            // track.
            if (media.getString("kind").equals("audio")) continue;
            MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.fromFile(mediaFile(media)));
            boolean image = media.getString("kind").equals("image");
            double start = Math.max(0, clip.optDouble("trimStart", 0));
            double seconds;
            if (image) {
                seconds = clip.optDouble("duration", 3);
                // NaN, infinite, or out-of-range image durations are rejected rather than clamped.
                if (!Double.isFinite(seconds) || seconds < .1 || seconds > 3600)
                    throw new IllegalArgumentException("Image duration must be 0.1\u20133600 seconds");
                item.setImageDurationMs(Math.round(seconds * 1000));
            } else {
                // A missing or inverted trimEnd falls back to the media duration. If that duration
                // is 0, as for a file whose length could not be read, the clip is rejected.
                double end = clip.optDouble("trimEnd", media.optDouble("duration", 0));
                if (end <= start) end = media.optDouble("duration", 0);
                seconds = end - start;
                if (seconds <= 0) throw new IllegalArgumentException("Invalid trim duration");
                item.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(Math.round(start * 1000)).setEndPositionMs(Math.round(end * 1000)).build());
            }
            List<Effect> video = new ArrayList<>();
            // Every clip is fitted into the same output frame, so mixed source sizes share one
            // resolution.
            video.add(Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT));
            // Values are clamped before use. Saturation 0–2 maps to an HSL adjustment of −100 to
            // +100, e.g. 1.5 becomes +50. Neutral values add no effect.
            float brightness = (float) Math.max(-1, Math.min(1, clip.optDouble("brightness", 0)));
            float saturation = (float) Math.max(0, Math.min(2, clip.optDouble("saturation", 1)));
            if (brightness != 0) video.add(new Brightness(brightness));
            if (saturation != 1) video.add(new HslAdjustment.Builder()
                .adjustSaturation((saturation - 1) * 100).build());
            // Non-none effects are drawn as an overlay on each clip, with intensity 0.8 unless the
            // project sets another value.
            if (!effectId.equals("none"))
                video.add(new OverlayEffect(Collections.singletonList(new WeatherOverlay(effectId,
                    (float) project.optDouble("effectIntensity", .8), customEffect))));
            if (fade) {
                // Fade each clip in from and out to black by scaling the RGB channels
                float clipSeconds = (float) seconds;
                // The fade lasts 0.35 s or a third of the clip, whichever is shorter: a 6 s clip
                // fades over 0.35 s and a 0.6 s clip over 0.2 s. At t = 0.1 s in a 3 s clip, scale
                // = 0.1 / 0.35 ≈ 0.29. The matrix scales red, green and blue and leaves alpha at
                // 1.
                float fadeSeconds = Math.min(.35f, clipSeconds / 3f);
                video.add((RgbMatrix) (presentationTimeUs, useHdr) -> {
                    float time = presentationTimeUs / 1_000_000f;
                    float scale = Math.max(0, Math.min(1,
                        Math.min(time / fadeSeconds, (clipSeconds - time) / fadeSeconds)));
                    return new float[]{scale,0,0,0,0,scale,0,0,0,0,
                        scale,0,0,0,0,1};
                });
            }
            // Volume is clamped to 0–2 and bass to 0–18. No audio processor is added for images,
            // silent clips, or a neutral volume of 1 with bass 0.
            float volume = (float) Math.max(0, Math.min(2, clip.optDouble("volume", 1)));
            float bass = (float) Math.max(0, Math.min(18, clip.optDouble("bassBoost", 0)));
            boolean silent = clip.optBoolean("muted") || volume == 0;
            EditedMediaItem.Builder edited = new EditedMediaItem.Builder(item.build())
                .setEffects(new Effects(image || silent || (volume == 1 && bass == 0)
                    ? Collections.emptyList() : Collections.singletonList(
                        new VolumeProcessor(volume, bass)), video));
            // Images get a fixed 30 fps frame rate; silent videos have their audio track removed.
            if (image) edited.setFrameRate(30);
            else if (silent) edited.setRemoveAudio(true);
            items.add(edited.build());
        }
        // Checked before the closing card is added, so the card alone never counts as content.
        if (items.isEmpty()) throw new IllegalArgumentException("Add at least one image or video");

        // Closing card appended after the user's clips
        File outro = OutroCard.create(context, width, height);
        // The closing card is shown for 3 s at 30 fps, fitted to the same width and height as the
        // clips.
        MediaItem branding = new MediaItem.Builder().setUri(Uri.fromFile(outro))
            .setImageDurationMs(3000).build();
        items.add(new EditedMediaItem.Builder(branding).setFrameRate(30).setEffects(new Effects(
            Collections.emptyList(),
            Collections.singletonList(Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT)))).build());

        List<EditedMediaItemSequence> sequences = new ArrayList<>();
        // The first sequence carries the clips' video and any audio they keep.
        sequences.add(EditedMediaItemSequence.withAudioAndVideoFrom(items));
        if (!musicId.isEmpty()) {
            // The music id must refer to audio media.
            JSONObject music = store.find("media", musicId);
            if (!music.getString("kind").equals("audio"))
                throw new IllegalArgumentException("Music must be an audio file");
            // Project volume times clip volume, each clamped to 0–2; e.g. 0.7 × 1.5 = 1.05.
            float volume = (float) (Math.max(0, Math.min(2, project.optDouble("musicVolume", .7)))
                * (musicClip == null ? 1 : Math.max(0, Math.min(2, musicClip.optDouble("volume", 1)))));
            float bass = (float) Math.max(0, Math.min(18, project.optDouble("musicBassBoost", 0)));
            // Speed is clamped to 0.5–2, and Sonic keeps pitch at 1 when the speed changes.
            float speed = (float) Math.max(.5, Math.min(2, project.optDouble("musicSpeed", 1)));
            List<AudioProcessor> musicEffects = new ArrayList<>();
            musicEffects.add(new VolumeProcessor(volume, bass));
            if (speed != 1) {
                SonicAudioProcessor sonic = new SonicAudioProcessor();
                sonic.setSpeed(speed); sonic.setPitch(1f); musicEffects.add(sonic);
            }
            MediaItem.Builder musicItem = new MediaItem.Builder().setUri(Uri.fromFile(mediaFile(music)));
            if (musicClip != null) {
                double start = Math.max(0, musicClip.optDouble("trimStart", 0));
                double end = musicClip.optDouble("trimEnd", music.optDouble("duration", 0));
                if (end <= start) end = music.optDouble("duration", 0);
                // The same fallback as for video trims applies, and non-finite or empty ranges are
                // rejected.
                if (!Double.isFinite(start) || !Double.isFinite(end) || end <= start)
                    throw new IllegalArgumentException("Invalid music trim range");
                musicItem.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(Math.round(start * 1000)).setEndPositionMs(Math.round(end * 1000)).build());
            }
            // The audio-only music sequence loops, so Media3 repeats it for the length of the main
            // sequence.
            sequences.add(EditedMediaItemSequence.withAudioFrom(Collections.singletonList(
                new EditedMediaItem.Builder(musicItem.build()).setRemoveVideo(true)
                    .setEffects(new Effects(musicEffects, Collections.emptyList())).build()))
                .buildUpon().setIsLooping(true).build());
        }

        // HDR sources are tone-mapped to SDR with OpenGL.
        Composition composition = new Composition.Builder(sequences).setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL).build();
        String id = UUID.randomUUID().toString();
        // A millisecond timestamp keeps export names distinct between successive exports.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ROOT).format(new Date());
        // Encoding always writes MP4 into the private export folder; the container wrapping for
        // vor happens after encoding.
        File output = new File(store.exportDir, "Video\u041a\u04e8\u0420-" + stamp + ".mp4");
        JSONObject job = new JSONObject().put("id", id).put("status", "running")
            .put("progress", 0).put("projectId", project.getString("id"));
        job.put("format", format).put("resolution", resolution)
            .put("width", width).put("height", height);
        // The job is registered and marked active before start, so job() and pollProgress can see
        // it as soon as encoding begins.
        jobs.put(id, job); activeJob = id;
        // Encodes H.264 video and AAC audio.
        transformer = new Transformer.Builder(context)
            .setVideoMimeType("video/avc").setAudioMimeType("audio/mp4a-latm")
            .addListener(new Transformer.Listener() {
                @Override public void onCompleted(Composition input, ExportResult result) {
                    // Progress is held at 99 while saving. Clearing activeJob here lets a new
                    // export start while the copy runs on io.
                    putJob(id, "status", "saving"); putJob(id, "progress", 99);
                    activeJob = null; transformer = null;
                    io.execute(() -> {
                        try {
                            File saved = format.equals("vor")
                                ? VorContainer.wrap(output, project.optString("name", "Video \u041a\u04e8\u0420"))
                                : output;
                            // path and outputPath both hold the destination URI; privateFile keeps
                            // the name of the encoded file in the export folder.
                            Uri uri = saveExport(saved);
                            putJob(id, "path", uri.toString());
                            putJob(id, "outputPath", uri.toString());
                            putJob(id, "privateFile", output.getName());
                            putJob(id, "status", "completed"); putJob(id, "progress", 100);
                            putJob(id, "size", saved.length());
                        } catch (Exception cause) {
                            putJob(id, "status", "failed");
                            putJob(id, "error", "Video encoded but save failed: " + cause.getMessage());
                        }
                    });
                }
                @Override public void onError(Composition input, ExportResult result, ExportException cause) {
                    // The partial output file is deleted after the job is marked failed.
                    putJob(id, "status", "failed"); putJob(id, "error", cause.getMessage());
                    activeJob = null; transformer = null; output.delete();
                }
            }).build();
        // If start throws synchronously, the job is marked failed, the fields are cleared and the
        // exception reaches the caller.
        try { transformer.start(composition, output.getAbsolutePath()); pollProgress(id); }
        catch (Exception cause) {
            activeJob = null; transformer = null;
            putJob(id, "status", "failed"); putJob(id, "error", cause.getMessage());
            throw cause;
        }
        // Returns a copy so the caller cannot change the shared record.
        return new JSONObject(job.toString());
    }

    /**
     * Unknown ids are ignored. Locking on the record matches job(), and a value JSONObject
     * rejects, such as NaN, is dropped silently.
     */
    private void putJob(String id, String key, Object value) {
        JSONObject job = jobs.get(id); if (job == null) return;
        synchronized (job) { try { job.put(key, value); } catch (Exception ignored) { } }
    }

    /**
     * Reschedules itself every 500 ms until the job is no longer active or the Transformer is
     * gone. When available, progress is stored as the ProgressHolder percentage.
     */
    private void pollProgress(String id) {
        main.postDelayed(() -> {
            if (!id.equals(activeJob) || transformer == null) return;
            ProgressHolder holder = new ProgressHolder();
            if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE)
                putJob(id, "progress", holder.progress);
            pollProgress(id);
        }, 500);
    }

    /**
     * Writes to the chosen document tree when one is set. Otherwise it writes to MediaStore
     * Downloads, which needs Android 10 or later.
     */
    private Uri saveExport(File source) throws Exception {
        // Files with the container extension are stored as a generic binary type; everything else
        // is stored as video/mp4.
        String mime = source.getName().endsWith(".v\u04e9r") ? "application/octet-stream" : "video/mp4";
        String tree = store.settings().optString("outputFolder", "");
        if (tree.startsWith("content://")) {
            Uri folder = Uri.parse(tree);
            Uri document = DocumentsContract.createDocument(getContentResolver(), folder, mime, source.getName());
            if (document == null) throw new IllegalStateException("Cannot create video in chosen folder");
            try (InputStream in = new FileInputStream(source); OutputStream out = getContentResolver().openOutputStream(document, "w")) {
                if (out == null) throw new IllegalStateException("Cannot open output");
                copy(in, out, Long.MAX_VALUE);
            }
            return document;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new IllegalStateException("On Android 8/9 choose an output folder in Settings before exporting");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Video \u041a\u04e8\u0420");
        // IS_PENDING hides the entry while it is written. A failed copy deletes the entry, and a
        // successful one clears the flag to publish the file.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IllegalStateException("Android could not create output video");
        try (InputStream in = new FileInputStream(source); OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
            if (out == null) throw new IllegalStateException("Cannot open MediaStore output");
            copy(in, out, Long.MAX_VALUE);
        } catch (Exception cause) { getContentResolver().delete(uri, null, null); throw cause; }
        values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(uri, values, null, null);
        return uri;
    }
}

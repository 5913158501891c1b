/*
 * Gives each test a new NativeEngine over the test folder and document providers, then offers the
 * calls a client makes: raw HTTP to the engine's port, authorised API calls, token creation, media
 * import, job polling and calls through the page's JavaScript bridge. Robolectric's main looper
 * runs only when idled, so every wait here turns it between short sleeps, and blocking socket work
 * runs on another thread through offMain. It also builds small MP4 and WAV files whose durations
 * the engine reads.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import phone.DownloadsProvider;
import phone.FolderDocumentsProvider;
import phone.QueuedWebView;

/** A fresh engine per test over the phone's stand-ins, and the calls a page or an agent makes. */
final class Harness {
    /**
     * Tree URI of the provider's root; token() and the tests grant it as the media folder.
     */
    static final String TREE = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT).toString();
    final Application app = RuntimeEnvironment.getApplication();
    final File folder = new File(app.getCacheDir(), "phone-folder");
    final NativeEngine engine;

    Harness() throws Exception {
        // NativeEngine is a process-wide singleton; each test starts with a new one on its own application.
        Field field = NativeEngine.class.getDeclaredField("instance");
        field.setAccessible(true);
        NativeEngine old = (NativeEngine) field.get(null);
        // The old engine is stopped before the field is cleared, and the field must be null for
        // get to build a new instance.
        if (old != null) old.stop();
        field.set(null, null);
        // The folder and both providers are set up before the engine is built.
        folder.mkdirs();
        FolderDocumentsProvider.install(app, folder);
        DownloadsProvider.install();
        engine = NativeEngine.get(app);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs work off the main thread while the main looper turns, as it does on a phone. */
    static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        // The main looper is turned every 2 ms until the work ends, so steps the engine posts to
        // the main thread still run while this thread waits.
        while (!task.isDone()) { idle(); Thread.sleep(2); }
        return task.get();
    }

    /** Sends a raw request to the local API; returns the status code and the body. */
    String[] raw(String request) throws Exception {
        int port = engine.apiInfo().getInt("port");
        String response = offMain(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // $PORT becomes the live port, so tests can write Host headers before the port is
                // known.
                socket.getOutputStream().write(request.replace("$PORT", Integer.toString(port)).getBytes(StandardCharsets.UTF_8));
                // readAllBytes returns only once the server closes the connection.
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        // In "HTTP/1.1 200 OK" the code sits at characters 9–11; the body is everything after the
        // first blank line.
        return new String[]{response.substring(9, 12), response.substring(response.indexOf("\r\n\r\n") + 4)};
    }

    String[] api(String method, String path, String token, String body) throws Exception {
        String data = body == null ? "" : body;
        // Content-Length counts UTF-8 bytes, not characters, and is 0 when there is no body.
        return raw(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:$PORT\r\n" + (token == null ? "" : "Authorization: Bearer " + token + "\r\n")
            + "Content-Length: " + data.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + data);
    }

    /** The body of a 200 answer. */
    String ok(String method, String path, String token, String body) throws Exception {
        String[] answer = api(method, path, token, body);
        // Any status but 200 fails the test with the method, path, status and body.
        if (!answer[0].equals("200")) throw new AssertionError(method + " " + path + ": " + answer[0] + " " + answer[1]);
        return answer[1];
    }

    /** A token for the granted folder, as the page makes it. */
    String token(String scope) throws Exception {
        // createToken refuses without a granted folder, so the folder is granted first;
        // deviceConsent lets a device scope through as well.
        engine.store.updateSettings(new JSONObject().put("grantedTree", TREE));
        return engine.store.createToken(new JSONObject().put("scope", scope).put("deviceConsent", true)).getString("token");
    }

    JSONObject importBytes(String name, String mime, byte[] data) throws Exception {
        // Uploads the bytes inline as base64 with a fresh media token; the reply is the new media
        // record.
        return new JSONObject(ok("POST", "/v1/media", token("media"), new JSONObject().put("name", name).put("mime", mime)
            .put("dataBase64", Base64.encodeToString(data, Base64.NO_WRAP)).toString()));
    }

    JSONObject finish(String jobId) throws Exception {
        // Up to 3000 rounds of idling and 2 ms sleeps; a failed job is returned too, so callers
        // check its status.
        for (int i = 0; i < 3000; i++) {
            idle();
            JSONObject job = engine.job(jobId);
            if (job.getString("status").matches("completed|failed")) return job;
            Thread.sleep(2);
        }
        throw new AssertionError("Export did not finish");
    }

    static QueuedWebView web(MainActivity activity) {
        // The web view is the content view's first child; its shadow records the scripts run on
        // it.
        return Shadow.extract(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Calls the page's bridge and waits for the reply, answering a file picker as the phone would; returns {value, error}. */
    Object[] bridge(MainActivity activity, String action, String payload) throws Exception {
        QueuedWebView web = web(activity);
        // The reply script is found by this id, built from the current script count and the
        // action.
        String id = "t" + web.scripts.size() + action;
        ((MainActivity.Bridge) web.getJavascriptInterface("VideoKorAndroid")).request(id, action, payload);
        String mark = "__videoKorReply(" + JSONObject.quote(id) + ",";
        for (int i = 0; i < 3000; i++) {
            idle();
            // Each round answers any picker the activity opened with files from the test folder.
            FolderDocumentsProvider.answer(activity, folder);
            synchronized (web.scripts) {
                for (String script : web.scripts) if (script.contains(mark)) {
                    // After the marker come two JSON values split by a comma: the value, then the
                    // error.
                    JSONTokener tokens = new JSONTokener(script.substring(script.indexOf(mark) + mark.length()));
                    Object value = tokens.nextValue();
                    tokens.next(',');
                    return new Object[]{value, tokens.nextValue()};
                }
            }
            Thread.sleep(2);
        }
        throw new AssertionError("No reply to " + action);
    }

    /** Asserts that call fails with exactly this message. */
    static void refused(String message, Callable<?> call) {
        try {
            // Only an Exception counts as a refusal; a call that returns fails with the expected
            // message.
            call.call();
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
            return;
        }
        fail(message);
    }

    /** An MP4 holding only ftyp and moov/mvhd boxes, of the given length. */
    static byte[] mp4(long milliseconds) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The ftyp box is 20 bytes: size, type, brand isom, minor version 0 and one compatible
        // brand.
        out.writeInt(20); out.writeBytes("ftypisom"); out.writeInt(0); out.writeBytes("isom");
        out.writeInt(8 + 108); out.writeBytes("moov");
        // mvhd is 108 bytes: version and flags, two times, timescale 1000, the duration in
        // milliseconds and 80 zero bytes; the file totals 20 + 8 + 108 = 136 bytes.
        out.writeInt(108); out.writeBytes("mvhd"); out.writeInt(0); out.writeInt(0); out.writeInt(0);
        out.writeInt(1000); out.writeInt((int) milliseconds); out.write(new byte[80]);
        return bytes.toByteArray();
    }

    /** A silent 8 kHz mono 16-bit WAV file. */
    static byte[] wav(int milliseconds) {
        // 8000 samples per second at 2 bytes each is 16 bytes per millisecond, so 2000 ms gives
        // 32000 data bytes after a 44-byte header.
        int data = 16 * milliseconds;
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is 36 + data; then come PCM format, 1
        // channel, 8000 Hz, 16000 bytes per second, 2-byte frames and 16 bits.
        out.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        return out.array();
    }
}

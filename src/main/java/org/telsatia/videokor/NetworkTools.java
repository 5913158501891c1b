/*
 * Performs one HTTP request described by a JSON object and follows up to five redirects by hand.
 * It returns either the response body as UTF-8 or Base64 text with the status and headers, or, for
 * media requests, writes the body to a temporary cache file and passes it to the engine's
 * importStream. A single overall deadline, clamped to between one and thirty seconds, covers every
 * hop: a shared scheduled executor disconnects whichever connection is current when the deadline
 * expires, and each step derives its connect and read timeouts from the time left. Request and
 * response sizes are capped, and a failure after the deadline is reported as one timeout error.
 */
package org.telsatia.videokor;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class NetworkTools {
    private final NativeEngine engine;
    /**
     * All instances share these two daemon threads to run the abort tasks, and being daemons they
     * do not keep the process alive.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "VideoKor-network-deadline");
        thread.setDaemon(true);
        return thread;
    });

    NetworkTools(NativeEngine engine) {
        this.engine = engine;
    }

    /**
     * mediaResponse chooses between two paths: capturing the body into the returned JSON with an 8
     * MiB cap, or importing it as media with a 256 MiB cap and only 2xx statuses accepted.
     */
    JSONObject fetch(JSONObject request, boolean mediaResponse) throws Exception {
        String urlText = request.getString("url");
        // The method is upper-cased before the whitelist check, so "post" is accepted and sent as
        // POST.
        String method = request.optString("method", "GET").toUpperCase(Locale.ROOT);
        if (!method.matches("GET|POST|PUT|DELETE|HEAD|OPTIONS")) {
            throw new IllegalArgumentException("Unsupported HTTP method");
        }
        String outputEncoding = request.optString("encoding", "utf8");
        if (!outputEncoding.equals("utf8") && !outputEncoding.equals("base64")) {
            throw new IllegalArgumentException("encoding must be utf8 or base64");
        }
        JSONObject headers = request.optJSONObject("headers");
        if (headers == null) {
            headers = new JSONObject();
        }
        String bodyEncoding = request.optString("bodyEncoding", "utf8");
        if (!bodyEncoding.equals("utf8") && !bodyEncoding.equals("base64")) {
            throw new IllegalArgumentException("bodyEncoding must be utf8 or base64");
        }
        // body stays null when the key is absent, which is how later steps tell no body apart from
        // an empty string body.
        byte[] body = null;
        if (request.has("body")) {
            String encoded = request.getString("body");
            body = bodyEncoding.equals("base64")
                    ? Base64.decode(encoded, Base64.DEFAULT)
                    : encoded.getBytes(StandardCharsets.UTF_8);
        }
        // The size is checked after decoding, so the 8 MiB limit applies to the raw bytes and not
        // to the Base64 text.
        if (body != null && body.length > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("Request body exceeds 8 MiB");
        }
        if (body != null && (method.equals("GET") || method.equals("HEAD"))) {
            throw new IllegalArgumentException("GET and HEAD requests cannot have a body");
        }
        // Clamps timeoutMs to the range 1000 to 30000: 500 becomes 1000, 90000 becomes 30000, and
        // a missing value gives 30000.
        int timeout = Math.max(
                1000,
                Math.min(30000, request.optInt("timeoutMs", 30000))
        );
        long deadline = System.nanoTime() + timeout * 1_000_000L;
        // active holds the connection the abort task should disconnect, and timedOut lets the loop
        // and the catch block know the task has fired even if it found no connection.
        AtomicReference<HttpURLConnection> active = new AtomicReference<>();
        AtomicBoolean timedOut = new AtomicBoolean();
        // Aborts whichever connection is active once the overall deadline passes.
        ScheduledFuture<?> abort = DEADLINES.schedule(() -> {
            // The flag is set before disconnecting, so the catch block reports the IOException
            // caused by the disconnect as a timeout rather than as a network failure.
            timedOut.set(true);
            HttpURLConnection current = active.get();
            if (current != null) {
                current.disconnect();
            }
        }, timeout, TimeUnit.MILLISECONDS);
        try {
            // The first request plus at most five redirects, six requests in all, may run before
            // "Too many HTTP redirects" is thrown.
            for (int redirects = 0; redirects <= 5; ++redirects) {
                // Each hop, redirect targets included, is checked again for its scheme and for
                // user info.
                URL url = checkedUrl(urlText);
                // remaining throws once the deadline has passed, so a slow chain of redirects
                // stops here before another connection is opened.
                int milliseconds = remaining(deadline);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The connection is published before the timedOut check, and the abort task sets
                // the flag before reading the slot, so one side always sees the other: either the
                // task disconnects this connection or this thread throws.
                active.set(connection);
                try {
                    if (timedOut.get()) {
                        throw timeout();
                    }
                    connection.setConnectTimeout(milliseconds);
                    connection.setReadTimeout(milliseconds);
                    // Redirects are handled manually so that each Location can be checked and
                    // credentials can be stripped across origins.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod(method);
                    Iterator<String> fields = headers.keys();
                    while (fields.hasNext()) {
                        String name = fields.next();
                        String value = headers.getString(name);
                        // Header names must consist of HTTP token characters and values may not
                        // contain CR or LF, so a value cannot add extra header lines.
                        if (!name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+") ||
                                value.contains("\r") || value.contains("\n")) {
                            throw new IllegalArgumentException("Invalid HTTP header");
                        }
                        connection.setRequestProperty(name, value);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        // Fixed-length streaming sends a Content-Length equal to the body size
                        // without buffering the body inside the connection.
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(body);
                        }
                    }
                    // The read timeout is reset after the upload, so waiting for the status uses
                    // only the time left rather than the figure computed before connecting.
                    connection.setReadTimeout(remaining(deadline));
                    int status = connection.getResponseCode();
                    // The result is discarded, and the call only throws if getResponseCode
                    // returned after the deadline.
                    remaining(deadline);
                    if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                            status == HttpURLConnection.HTTP_MOVED_TEMP ||
                            status == HttpURLConnection.HTTP_SEE_OTHER ||
                            status == 307 ||
                            status == 308) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) {
                            throw new IllegalArgumentException("Redirect without Location");
                        }
                        // A relative Location such as "/next" resolves against the current URL and
                        // keeps its scheme, host and port.
                        URL redirected = checkedUrl(new URL(url, location).toString());
                        // Credentials are not forwarded to a different origin.
                        if (!url.getProtocol().equals(redirected.getProtocol()) ||
                                !url.getHost().equals(redirected.getHost()) ||
                                url.getPort() != redirected.getPort()) {
                            // Copying first leaves the caller's request JSON unchanged, and keys
                            // are removed after the scan rather than during iteration. Matching
                            // ignores case, so "authorization" is also dropped. getPort returns -1
                            // for an implicit port, so an explicit :443 counts as a different
                            // origin.
                            headers = new JSONObject(headers.toString());
                            Iterator<String> stripped = headers.keys();
                            List<String> sensitive = new ArrayList<>();
                            while (stripped.hasNext()) {
                                String key = stripped.next();
                                if (key.equalsIgnoreCase("Authorization") ||
                                        key.equalsIgnoreCase("Cookie")) {
                                    sensitive.add(key);
                                }
                            }
                            for (String name : sensitive) {
                                headers.remove(name);
                            }
                        }
                        // A 303 always becomes a GET with no body, a 301 or 302 does so only for
                        // POST, and a 307 or 308 keeps the method and the body.
                        if (status == HttpURLConnection.HTTP_SEE_OTHER) {
                            method = "GET";
                            body = null;
                        } else if ((status == HttpURLConnection.HTTP_MOVED_PERM ||
                                status == HttpURLConnection.HTTP_MOVED_TEMP) &&
                                method.equals("POST")) {
                            method = "GET";
                            body = null;
                        }
                        // urlText now holds the redirect target, so the returned "url" reports the
                        // final address.
                        urlText = redirected.toString();
                        continue;
                    }
                    // The declared Content-Length is checked up front, and an absent one (-1)
                    // passes. boundedCopy then applies the same limit to the bytes actually read.
                    long limit = mediaResponse ? 256L * 1024L * 1024L : 8L * 1024L * 1024L;
                    if (connection.getContentLengthLong() > limit) {
                        throw new IllegalArgumentException("Response exceeds transfer limit");
                    }
                    // A status of 400 or above reads the error stream so the caller still receives
                    // the error body, and a null stream becomes an empty one.
                    InputStream source = status >= 400
                            ? connection.getErrorStream()
                            : connection.getInputStream();
                    if (source == null) {
                        source = new ByteArrayInputStream(new byte[0]);
                    }
                    if (mediaResponse) {
                        if (status < 200 || status >= 300) {
                            throw new IllegalArgumentException("Download HTTP status " + status);
                        }
                        // The download is staged in a temp file so it completes under the deadline
                        // and the size cap before the engine reads it, and the finally block
                        // deletes the file whether the import succeeds or fails.
                        File file = File.createTempFile("vk-network-", ".download", engine.getCacheDir());
                        try {
                            try (InputStream input = source) {
                                try (FileOutputStream output = new FileOutputStream(file)) {
                                    boundedCopy(input, output, limit, deadline, connection);
                                }
                            }
                            // The name is the last path segment of the final URL:
                            // "/media/clip.mp4" gives "clip.mp4", and an empty path or one ending
                            // in "/" gives "download".
                            String path = url.getPath();
                            String fileName = path.substring(path.lastIndexOf('/') + 1);
                            if (fileName.isEmpty()) {
                                fileName = "download";
                            }
                            String mime = connection.getContentType();
                            if (mime == null) {
                                mime = "application/octet-stream";
                            }
                            // Everything after the first semicolon is dropped, so "video/mp4;
                            // codecs=x" becomes "video/mp4".
                            mime = mime.split(";", 2)[0].trim();
                            try (InputStream imported = new FileInputStream(file)) {
                                JSONObject descriptor = engine.importStream(imported, fileName, mime);
                                descriptor.remove("file");
                                return new JSONObject()
                                        .put("url", urlText)
                                        .put("status", status)
                                        .put("media", descriptor);
                            }
                        } finally {
                            file.delete();
                        }
                    }
                    ByteArrayOutputStream captured = new ByteArrayOutputStream();
                    try (InputStream input = source) {
                        boundedCopy(input, captured, limit, deadline, connection);
                    }
                    JSONObject responseHeaders = new JSONObject();
                    // The status line arrives under a null key and is skipped, and repeated
                    // headers are joined with ", ".
                    for (Map.Entry<String, List<String>> entry :
                            connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() != null) {
                            responseHeaders.put(
                                    entry.getKey(),
                                    String.join(", ", entry.getValue())
                            );
                        }
                    }
                    byte[] bytes = captured.toByteArray();
                    // In utf8 mode, invalid byte sequences become replacement characters, so only
                    // base64 reproduces binary bodies exactly.
                    String value = outputEncoding.equals("base64")
                            ? Base64.encodeToString(bytes, Base64.NO_WRAP)
                            : new String(bytes, StandardCharsets.UTF_8);
                    return new JSONObject()
                            .put("url", urlText)
                            .put("status", status)
                            .put("headers", responseHeaders)
                            .put("encoding", outputEncoding)
                            .put("data", value);
                } finally {
                    // compareAndSet clears the slot only if it still holds this connection, so the
                    // abort task does not disconnect a hop that has already finished.
                    active.compareAndSet(connection, null);
                    connection.disconnect();
                }
            }
            throw new IllegalArgumentException("Too many HTTP redirects");
        } catch (Exception error) {
            // Once the deadline has passed or the abort has fired, any failure, including the
            // IOException from a forced disconnect, is rethrown as the single timeout error. Other
            // errors pass through unchanged.
            if (timedOut.get() || System.nanoTime() >= deadline) {
                throw timeout();
            }
            throw error;
        } finally {
            // cancel(false) stops a pending abort without interrupting one that is already
            // running, and getAndSet then disconnects any connection still left in the slot.
            abort.cancel(false);
            HttpURLConnection current = active.getAndSet(null);
            if (current != null) {
                current.disconnect();
            }
        }
    }

    /**
     * Accepts only http and https and rejects URLs with user info, so credentials arrive only
     * through headers, where cross-origin redirects remove Authorization and Cookie.
     */
    private static URL checkedUrl(String text) throws Exception {
        URL url = new URL(text);
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
            throw new IllegalArgumentException("Only http:// and https:// are allowed");
        }
        if (url.getUserInfo() != null) {
            throw new IllegalArgumentException("Put authorization in headers, not URLs");
        }
        return url;
    }

    private static IllegalArgumentException timeout() {
        return new IllegalArgumentException("Network request exceeded its time limit");
    }

    /**
     * Returns whole milliseconds left, capped at 30000: 1.5 ms left yields 1, while 0.9 ms yields
     * 0 and throws. A zero timeout, which HttpURLConnection treats as infinite, is therefore never
     * returned.
     */
    private static int remaining(long deadline) throws Exception {
        long remaining = (deadline - System.nanoTime()) / 1_000_000L;
        if (remaining <= 0) {
            throw timeout();
        }
        return (int) Math.min(30_000L, remaining);
    }

    /**
     * Copies in 64 KiB chunks and refreshes the read timeout from the deadline before each read,
     * so a stalled stream cannot outlast the overall limit. The total is checked before each
     * write: with an 8 MiB limit, exactly 8 MiB passes and one more byte fails.
     */
    private static void boundedCopy(
            InputStream source,
            OutputStream output,
            long limit,
            long deadline,
            HttpURLConnection connection
    ) throws Exception {
        byte[] buffer = new byte[65536];
        long count = 0;
        while (true) {
            connection.setReadTimeout(remaining(deadline));
            int read = source.read(buffer);
            if (read < 0) {
                return;
            }
            count += read;
            if (count > limit) {
                throw new IllegalArgumentException("Response exceeds transfer limit");
            }
            output.write(buffer, 0, read);
        }
    }
}

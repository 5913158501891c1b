/*
 * Runs a small HTTP/1.1 server on the loopback interface that lets a token holder drive the video
 * engine, browse and read a user-granted document tree, import media and fetch export output. A
 * listener thread accepts sockets and hands each one to a bounded worker pool. For each socket,
 * handle parses exactly one request, checks the Host header and the bearer token, reads a
 * Content-Length body, and routes on path and method. Routes reach the engine and store, or the
 * tree helpers resolve, list, info and write. Every reply goes through json or binary, which both
 * write their headers through head, and the socket is then closed.
 */
package org.telsatia.videokor;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AgentServer {
    /**
     * Engine used by routes for dispatch commands, imports, jobs, media files and the content
     * resolver.
     */
    private final NativeEngine engine;
    /**
     * Store consulted only for bearer-token checks and for media lookups by id.
     */
    private final DataStore store;
    /**
     * Two core and four maximum threads with a 12-slot queue, so up to 4 requests run and 12 wait;
     * a further socket makes execute throw and is closed unanswered.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(12));
    /**
     * Assigned by start; port() and stop read it, so both need start to have run first.
     */
    private ServerSocket server;
    /**
     * Volatile because the listener thread polls it while stop clears it from another thread.
     */
    private volatile boolean running;

    AgentServer(NativeEngine engine, DataStore store) {
        this.engine = engine;
        this.store = store;
    }

    void start() throws Exception {
        // Tries the fixed port 43118 and, if it is taken, binds an ephemeral port; callers must
        // read port() to learn which one was used.
        try { server = new ServerSocket(43118, 16, InetAddress.getByName("127.0.0.1")); }
        catch (BindException ignored) { server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1")); }
        running = true;
        // Accept loop: an accept failure after stop closes the socket is swallowed, and the loop
        // then exits on the cleared flag.
        Thread listener = new Thread(() -> {
            while (running) {
                try {
                    Socket client = server.accept();
                    try { workers.execute(() -> handle(client)); }
                    catch (RejectedExecutionException full) { client.close(); }
                } catch (Exception ignored) {}
            }
        }, "VideoKor-local-api");
        // Daemon, so the listener does not keep the process alive.
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Also used by handle to build the only Host values it accepts.
     */
    int port() { return server.getLocalPort(); }

    /**
     * Clears the flag before closing the socket so the failing accept ends the loop instead of
     * spinning; shutdownNow interrupts running handlers and drops queued ones.
     */
    void stop() {
        running = false;
        try { server.close(); } catch (Exception ignored) {}
        workers.shutdownNow();
    }

    /**
     * Serves one request per connection and never loops for keep-alive. Parsing failures and route
     * failures both become 400 JSON replies carrying the exception message. Failures while writing
     * are dropped silently.
     */
    private void handle(Socket socket) {
        // Try-with-resources closes the socket after the single response, which matches the
        // Connection: close header that head writes.
        try (Socket client = socket) {
            // A stalled client makes a read throw after 10 seconds; during parsing that becomes a
            // 400 reply.
            client.setSoTimeout(10_000);
            InputStream rawInput = new BufferedInputStream(client.getInputStream());
            OutputStream output = client.getOutputStream();
            JSONObject auth;
            String method, path;
            Map<String, String> headers = new HashMap<>();
            JSONObject body;
            Map<String, String> params;
            try {
                // The request line must split on single spaces into exactly method, target and
                // version, so "GET /v1/status HTTP/1.1" passes and a doubled space gives 400.
                String first = line(rawInput, 4096);
                if (first == null) return;
                String[] parts = first.split(" ");
                if (parts.length != 3) {
                    json(output, 400, new JSONObject().put("error", "Malformed HTTP request"));
                    return;
                }
                method = parts[0];
                // The header budget counts characters without CR/LF, starting from the request
                // line; once the total passes 16,384 the request is rejected.
                int headerBytes = first.length();
                // Headers end at the first empty line or at end of stream. Names are lower-cased,
                // so "Host" and "host" count as the same header and a repeat is rejected.
                for (String h; (h = line(rawInput, 4096)) != null && !h.isEmpty();) {
                    headerBytes += h.length();
                    if (headerBytes > 16_384) throw new IllegalArgumentException("Headers too large");
                    int colon = h.indexOf(':');
                    if (colon < 1) throw new IllegalArgumentException("Malformed header");
                    String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    if (headers.containsKey(name)) throw new IllegalArgumentException("Duplicate header");
                    headers.put(name, h.substring(colon + 1).trim());
                }
                // Only requests addressed to the loopback listener itself are served
                String host = headers.getOrDefault("host", "");
                if (!host.equals("127.0.0.1:" + port()) && !host.equals("localhost:" + port())) {
                    json(output, 403, new JSONObject().put("error", "Loopback Host required"));
                    return;
                }
                // The body is read only by Content-Length, so a request carrying Transfer-Encoding
                // is refused rather than misread.
                if (headers.containsKey("origin") || headers.containsKey("transfer-encoding")) {
                    json(output, 403, new JSONObject().put("error", "Browser origins and transfer encoding are not accepted"));
                    return;
                }
                String authorization = headers.getOrDefault("authorization", "");
                // The token is everything after the 7-character "Bearer " prefix. A missing prefix
                // or a null result from the store both yield 401, and the returned object supplies
                // grantedTree and scope for later routes.
                auth = authorization.startsWith("Bearer ") ? store.authenticate(authorization.substring(7)) : null;
                if (auth == null) {
                    json(output, 401, new JSONObject().put("error", "Valid Bearer token required"));
                    return;
                }
                // A non-numeric Content-Length throws NumberFormatException, which the catch below
                // turns into 400.
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                if (length < 0 || length > 16 * 1024 * 1024) {
                    json(output, 413, new JSONObject().put("error", "Maximum JSON request body is 16 MiB"));
                    return;
                }
                // Reads in a loop because one read may return fewer bytes; an early end of stream
                // leaves total short and is rejected.
                byte[] raw = new byte[length];
                int total = 0;
                for (int read; total < length; total += read) {
                    read = rawInput.read(raw, total, length - total);
                    if (read == -1) break;
                }
                if (total != length) throw new IllegalArgumentException("Incomplete body");
                // getPath yields the decoded path used for routing, while the raw query is decoded
                // separately by query.
                URI uri = new URI(parts[1]);
                path = uri.getPath();
                // An empty body becomes an empty object, so routes that pass body along always get
                // a JSONObject; non-JSON text throws and gives 400.
                body = length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
                params = query(uri.getRawQuery());
            } catch (Exception parseError) {
                json(output, 400, new JSONObject().put("error", parseError.getMessage() == null ? "Invalid request" : parseError.getMessage()));
                return;
            }

            try {
                // The first matching branch wins, so order matters. A known path with an unlisted
                // method falls through; for example, DELETE /v1/effects reaches the final "Unknown
                // endpoint" 404.
                if (path.equals("/v1/status") && method.equals("GET")) json(output, 200, engine.apiInfo());
                else if (path.equals("/v1/effects") && method.equals("GET")) json(output, 200, engine.dispatch("listEffects", body));
                else if (path.equals("/v1/effects") && method.equals("POST")) json(output, 200, engine.dispatch("createEffect", body));
                else if (path.startsWith("/v1/effects/") && method.equals("GET"))
                    json(output, 200, engine.dispatch("getEffect", new JSONObject().put("id", path.substring("/v1/effects/".length()))));
                else if (path.equals("/v1/library") && method.equals("GET"))
                    json(output, 200, list(Uri.parse(auth.getString("grantedTree")), params.getOrDefault("path", "")));
                else if (path.equals("/v1/library/read") && method.equals("GET")) {
                    // Library routes use the token's granted tree for any scope; only the
                    // /v1/device/ and network routes require the device scope.
                    Uri file = resolve(Uri.parse(auth.getString("grantedTree")), params.getOrDefault("path", ""));
                    JSONObject item = info(file);
                    // Directories are refused because only documents have a stream to send.
                    if (item.optString("mime").equals(DocumentsContract.Document.MIME_TYPE_DIR))
                        throw new IllegalArgumentException("Choose a file");
                    try (InputStream opened = engine.getContentResolver().openInputStream(file)) {
                        if (opened == null) throw new IllegalArgumentException("Cannot read file");
                        binary(output, item.optString("mime"), item.optLong("size"), opened);
                    }
                } else if (path.equals("/v1/media") && method.equals("GET"))
                    json(output, 200, engine.dispatch("listMedia", body));
                else if (path.equals("/v1/media") && method.equals("POST")) {
                    JSONObject media;
                    // Import source precedence is documentUri, then path, then inline dataBase64.
                    // In the inline case a missing dataBase64 or mime key throws and gives 400.
                    if (body.has("documentUri"))
                        media = engine.importUri(checkedDocument(Uri.parse(auth.getString("grantedTree")),
                                Uri.parse(body.getString("documentUri"))));
                    else if (body.has("path"))
                        media = engine.importUri(resolve(Uri.parse(auth.getString("grantedTree")), body.getString("path")));
                    else media = engine.importStream(new ByteArrayInputStream(Base64.decode(body.getString("dataBase64"), Base64.DEFAULT)),
                            body.optString("name", "Agent media"), body.getString("mime"));
                    // Strips the "file" entry before replying, so the imported record goes out
                    // without it.
                    media.remove("file");
                    json(output, 200, media);
                } else if (path.startsWith("/v1/media/") && (path.endsWith("/file") || path.endsWith("/content")) && method.equals("GET")) {
                    // The id is the text between the prefix and the last slash, so
                    // "/v1/media/abc/content" looks up "abc".
                    String id = path.substring("/v1/media/".length(), path.lastIndexOf('/'));
                    JSONObject media = store.find("media", id);
                    File file = engine.mediaFile(media);
                    try (InputStream opened = new FileInputStream(file)) {
                        // The file length is sent as Content-Length; a zero-length file gets no
                        // Content-Length, and the body ends when the socket closes.
                        binary(output, media.optString("mime", "application/octet-stream"), file.length(), opened);
                    }
                } else if (path.equals("/v1/projects") && method.equals("GET")) json(output, 200, engine.dispatch("listProjects", body));
                else if (path.equals("/v1/projects") && method.equals("POST")) json(output, 200, engine.dispatch("createProject", body));
                else if (path.startsWith("/v1/projects/") && method.equals("GET")) json(output, 200, engine.dispatch("getProject", new JSONObject().put("id", path.substring("/v1/projects/".length()))));
                else if (path.startsWith("/v1/projects/") && method.equals("PUT")) json(output, 200, engine.dispatch("updateProject", new JSONObject().put("id", path.substring("/v1/projects/".length())).put("project", body)));
                else if (path.startsWith("/v1/projects/") && method.equals("DELETE")) json(output, 200, engine.dispatch("deleteProject", new JSONObject().put("id", path.substring("/v1/projects/".length()))));
                else if (path.equals("/v1/exports") && method.equals("POST")) json(output, 200, engine.startExportFromApi(body));
                else if (path.startsWith("/v1/jobs/") && path.endsWith("/output") && method.equals("GET")) {
                    // Checked before the generic job route so that ".../output" is not taken as
                    // part of a job id; "/v1/jobs/j7/output" looks up "j7".
                    JSONObject job = engine.job(path.substring("/v1/jobs/".length(), path.lastIndexOf('/')));
                    if (!job.optString("status").equals("completed")) throw new IllegalArgumentException("Wait for export completion");
                    try (InputStream opened = engine.getContentResolver().openInputStream(Uri.parse(job.getString("path")))) {
                        if (opened == null) throw new IllegalArgumentException("Saved output not readable");
                        // The job's format picks the content type: "vor" is sent as octet-stream
                        // and anything else as video/mp4.
                        binary(output, job.optString("format").equals("vor") ? "application/octet-stream" : "video/mp4", job.optLong("size"), opened);
                    }
                } else if (path.startsWith("/v1/jobs/") && method.equals("GET"))
                    json(output, 200, engine.job(path.substring("/v1/jobs/".length())));
                else if (path.startsWith("/v1/network/") && method.equals("POST")) {
                    // Scope is checked before the endpoint name, so a non-device token gets 403
                    // even for an unknown network path.
                    if (!auth.optString("scope").equals("device"))
                        json(output, 403, new JSONObject().put("error", "device token required for networking"));
                    else if (!path.equals("/v1/network/fetch") && !path.equals("/v1/network/download"))
                        json(output, 404, new JSONObject().put("error", "Unknown network endpoint"));
                    else json(output, 200, new NetworkTools(engine).fetch(body, path.endsWith("/download")));
                } else if (!path.startsWith("/v1/device/")) json(output, 404, new JSONObject().put("error", "Unknown endpoint"));
                else if (!auth.optString("scope").equals("device"))
                    json(output, 403, new JSONObject().put("error", "device token required"));
                else {
                    // Reached only for /v1/device/ paths with a device-scope token; every
                    // operation below is confined to this tree.
                    Uri tree = Uri.parse(auth.getString("grantedTree"));
                    if (path.equals("/v1/device/files") && method.equals("GET"))
                        json(output, 200, list(tree, params.getOrDefault("path", "")));
                    else if (path.equals("/v1/device/read") && method.equals("GET")) {
                        Uri file = resolve(tree, params.getOrDefault("path", ""));
                        JSONObject item = info(file);
                        if (item.optString("mime").equals(DocumentsContract.Document.MIME_TYPE_DIR))
                            throw new IllegalArgumentException("Choose a file");
                        try (InputStream opened = engine.getContentResolver().openInputStream(file)) {
                            if (opened == null) throw new IllegalArgumentException("File not readable");
                            binary(output, item.optString("mime"), item.optLong("size"), opened);
                        }
                    } else if (path.equals("/v1/device/write") && method.equals("POST"))
                        json(output, 200, write(tree, body));
                    else if (path.equals("/v1/device/import") && method.equals("POST")) {
                        JSONObject media = engine.importUri(resolve(tree, body.getString("path")));
                        media.remove("file");
                        json(output, 200, media);
                    } else if (path.equals("/v1/device/files") && method.equals("DELETE")) {
                        String relative = params.getOrDefault("path", "");
                        // An empty path would resolve to the tree root itself, so deleting it is
                        // refused up front.
                        if (relative.isEmpty()) throw new IllegalArgumentException("Cannot delete granted root");
                        // deleteDocument returns a boolean, which json writes as the bare text
                        // true or false.
                        json(output, 200, DocumentsContract.deleteDocument(engine.getContentResolver(), resolve(tree, relative)));
                    } else json(output, 404, new JSONObject().put("error", "Unknown Android device endpoint"));
                }
            } catch (Exception error) {
                // Failures raised inside a route, including missing JSON keys and "not found"
                // lookups, all map to 400 with the exception message.
                json(output, 400, new JSONObject().put("error", error.getMessage() == null ? "Invalid request" : error.getMessage()));
            }
        } catch (Exception ignored) {}
    }

    // Walks a relative path segment by segment below the granted document tree
    private Uri resolve(Uri tree, String relative) throws Exception {
        // Absolute paths, backslashes and paths over 4096 characters are refused before any
        // provider query.
        if (relative.startsWith("/") || relative.contains("\\") || relative.length() > 4096)
            throw new IllegalArgumentException("Use a relative path inside the chosen Android folder");
        String root = DocumentsContract.getTreeDocumentId(tree);
        Uri current = DocumentsContract.buildDocumentUriUsingTree(tree, root);
        // An empty path names the granted root document.
        if (relative.isEmpty()) return current;
        // The -1 limit keeps trailing empty segments, so "clips/" yields an empty segment and is
        // rejected rather than treated as "clips".
        for (String part : relative.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IllegalArgumentException("Invalid path segment");
            // Each segment costs one child query and matches the display name exactly. If two
            // children share a name, the first row the provider returns wins.
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(current));
            boolean found = false;
            try (Cursor cursor = engine.getContentResolver().query(children,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null)) {
                while (cursor != null && cursor.moveToNext()) if (part.equals(cursor.getString(1))) {
                    current = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
                    found = true;
                    break;
                }
            }
            if (!found) throw new IllegalArgumentException("File not found in granted folder");
        }
        return current;
    }

    /**
     * Accepts only content URIs from the tree's authority that the platform recognizes as document
     * URIs. It rebuilds the document under the tree and asks the provider whether it descends from
     * the tree root. The tree-based URI it returns is the one the engine imports.
     */
    private Uri checkedDocument(Uri tree, Uri requested) throws Exception {
        if (!"content".equals(requested.getScheme()) || !tree.getAuthority().equals(requested.getAuthority())
                || !DocumentsContract.isDocumentUri(engine.context(), requested))
            throw new IllegalArgumentException("Use a document inside the granted folder");
        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Uri child = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getDocumentId(requested));
        if (!DocumentsContract.isChildDocument(engine.getContentResolver(), root, child))
            throw new IllegalArgumentException("Document is outside the granted folder");
        return child;
    }

    /**
     * The relative path is resolved first, so a missing folder fails with "File not found in
     * granted folder" before listing.
     */
    private JSONArray list(Uri tree, String relative) throws Exception {
        Uri parent = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(resolve(tree, relative)));
        JSONArray items = new JSONArray();
        try (Cursor cursor = engine.getContentResolver().query(parent,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The size check runs before each put, so a listing can hold 5,001 entries and the
                // next row aborts the request.
                if (items.length() > 5_000) throw new IllegalArgumentException("Folder is too large");
                items.put(new JSONObject()
                        .put("name", cursor.getString(1))
                        .put("path", relative.isEmpty() ? cursor.getString(1) : relative + "/" + cursor.getString(1))
                        .put("documentUri", DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)).toString())
                        .put("mime", cursor.getString(2))
                        .put("isDirectory", cursor.getString(2).equals(DocumentsContract.Document.MIME_TYPE_DIR))
                        .put("size", cursor.isNull(3) ? 0 : cursor.getLong(3)));
            }
        }
        return items;
    }

    /**
     * Reads only the first row of the document's metadata; a null cursor or no row throws "File
     * unavailable".
     */
    private JSONObject info(Uri file) throws Exception {
        try (Cursor cursor = engine.getContentResolver().query(file,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return new JSONObject().put("name", cursor.getString(0))
                    .put("mime", cursor.getString(1)).put("size", cursor.isNull(2) ? 0 : cursor.getLong(2));
        }
        throw new IllegalArgumentException("File unavailable");
    }

    /**
     * Splits path at its last slash into parent folder and file name. The parent must already
     * exist, since resolve does not create folders. The data is decoded and checked against the 10
     * MiB cap before any file is touched.
     */
    private JSONObject write(Uri tree, JSONObject body) throws Exception {
        String path = body.getString("path");
        int slash = path.lastIndexOf('/');
        String name = slash < 0 ? path : path.substring(slash + 1), parent = slash < 0 ? "" : path.substring(0, slash);
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("\\"))
            throw new IllegalArgumentException("Invalid file name");
        byte[] data = Base64.decode(body.getString("dataBase64"), Base64.DEFAULT);
        if (data.length > 10 * 1024 * 1024) throw new IllegalArgumentException("Maximum write is 10 MiB");
        Uri parentUri = resolve(tree, parent), existing = null;
        // A missing file makes resolve throw, which leads to creating it
        try { existing = resolve(tree, path); if (!body.optBoolean("overwrite")) throw new IllegalStateException("File exists; set overwrite:true explicitly"); }
        catch (IllegalArgumentException missing) {}
        // An existing document is reused; otherwise a new one is created in the parent with the
        // given mime, defaulting to octet-stream.
        Uri target = existing != null ? existing : DocumentsContract.createDocument(engine.getContentResolver(), parentUri,
                body.optString("mime", "application/octet-stream"), name);
        if (target == null) throw new IllegalArgumentException("Cannot create file");
        // Mode "wt" truncates, so overwriting a longer file leaves no stale trailing bytes.
        try (OutputStream opened = engine.getContentResolver().openOutputStream(target, "wt")) {
            if (opened == null) throw new IllegalArgumentException("File not writable");
            opened.write(data);
        }
        return new JSONObject().put("path", path).put("bytes", data.length);
    }

    /**
     * Reads one byte at a time and casts each byte to a char, so non-ASCII bytes are not UTF-8
     * decoded. A line of up to max characters is allowed, and a longer one throws.
     */
    private static String line(InputStream input, int max) throws Exception {
        StringBuilder value = new StringBuilder();
        for (int c; (c = input.read()) != -1;) {
            // Every CR in the line is dropped, not only the final one.
            if (c == '\n') return value.toString().replace("\r", "");
            if (value.length() >= max) throw new IllegalArgumentException("HTTP line too long");
            value.append((char) c);
        }
        // At end of stream an empty buffer means no more lines (null), while a partial
        // unterminated line is returned as is.
        return value.length() == 0 ? null : value.toString();
    }

    /**
     * "path=a%2Fb&x" yields {path: "a/b", x: ""}; a key without "=" maps to an empty string, a
     * repeated key keeps its last value, and "+" decodes to a space.
     */
    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            String[] pieces = pair.split("=", 2);
            result.put(URLDecoder.decode(pieces[0], "UTF-8"), pieces.length > 1 ? URLDecoder.decode(pieces[1], "UTF-8") : "");
        }
        return result;
    }

    private static void json(OutputStream output, int status, Object value) throws Exception {
        // Objects and arrays are serialized as JSON text; anything else, such as a Boolean, is
        // written through String.valueOf.
        byte[] data = (value instanceof JSONObject || value instanceof JSONArray ? value.toString() : String.valueOf(value)).getBytes(StandardCharsets.UTF_8);
        head(output, status, "application/json; charset=utf-8", data.length);
        output.write(data);
        output.flush();
    }

    private static void binary(OutputStream output, String mime, long length, InputStream input) throws Exception {
        // A non-positive length is passed as -1 so that head omits Content-Length and the closed
        // connection marks the end of the body.
        head(output, 200, mime, length > 0 ? length : -1);
        MainActivity.copy(input, output, Long.MAX_VALUE);
        output.flush();
    }

    private static void head(OutputStream output, int status, String mime, long length) throws Exception {
        // Status 200 gets the reason "OK" and every other status "Error". CR and LF are stripped
        // from the mime so a provider-supplied type cannot inject header lines.
        output.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: "
                + mime.replace("\r", "").replace("\n", "") + "\r\nConnection: close\r\nCache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\n" + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}

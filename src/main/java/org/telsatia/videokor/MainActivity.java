/*
 * Hosts a web UI in a WebView and connects it to a NativeEngine. The page is loaded from a made-up
 * https origin whose requests are answered locally: asset paths come from the APK assets, media
 * paths come from engine files with byte-range support, and anything else gets a 403. Page calls
 * arrive through Bridge.request with an id, an action and a JSON payload. Pickers, export and
 * opening outputs run on the main thread, while other actions go to the engine on a worker pool.
 * Every answer returns through window.__videoKorReply, and engine state changes are pushed to the
 * page as events.
 */
package org.telsatia.videokor;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * No network host is contacted for this origin, since every request to it is intercepted.
	 * localResource repeats the scheme and host as literals, so a change here must also be made
	 * there.
	 */
	static final String ORIGIN = "https://video-kor.local";
	static final String[] EFFECTS = {"none", "snow", "rain", "neon", "gold", "silver", "stars", "neonGlitter", "halloween", "heartsNeon", "heartsWhite", "heartsPink", "heartsBlue", "heartsGreen", "rainbowGlitter"};
	NativeEngine engine;
	DataStore store;
	/**
	 * Kept in a field so the same listener object can be removed in onDestroy; a fresh method
	 * reference would be a different object.
	 */
	private final NativeEngine.StateListener stateListener = this::emitState;

	private WebView web;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Runs engine dispatches, imports and folder work off the main thread. It is shut down in
	 * onDestroy.
	 */
	private final ExecutorService io = Executors.newFixedThreadPool(2);

	/**
	 * A non-null pendingId means a system picker is open; the three fields hold that request until
	 * onActivityResult.
	 */
	private String pendingId, pendingAction;
	private JSONObject pendingPayload;

	/**
	 * The engine is obtained, its server started and the listener attached before the page loads.
	 * Any failure in setup shows a toast and closes the activity.
	 */
	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		try {
			engine = NativeEngine.get(this);
			store = engine.store;
			engine.startServer();
			engine.addListener(stateListener);
			// Background mode is switched on at start only when the store already holds public
			// tokens.
			if (store.publicTokens().length() > 0) engine.enableBackground();
			web = new WebView(this);
			web.setBackgroundColor(0xff11151c);
			setContentView(web);
			WebSettings settings = web.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			// With file and content access off, the page can only reach data through the
			// interception in localResource.
			settings.setAllowFileAccess(false);
			settings.setAllowContentAccess(false);
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			settings.setMediaPlaybackRequiresUserGesture(false);
			settings.setSupportZoom(false);
			web.addJavascriptInterface(new Bridge(), "VideoKorAndroid");
			web.setWebChromeClient(new WebChromeClient());
			web.setWebViewClient(new WebViewClient() {
				// Returning true cancels the navigation, so the WebView only ever moves to pages
				// under the assets path; other links are dropped rather than opened.
				@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !request.getUrl().toString().startsWith(ORIGIN + "/assets/"); }
				@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return localResource(request); }
			});
			web.loadUrl(ORIGIN + "/assets/index.html");
		} catch (Exception error) {
			Toast.makeText(this, "Video \u041a\u04e8\u0420: " + error.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private WebResourceResponse localResource(WebResourceRequest request) {
		try {
			Uri uri = request.getUrl();
			// A URL without a scheme or host throws here; the catch below turns that into a 403.
			if (!uri.getScheme().equals("https") || !uri.getHost().equals("video-kor.local")) return blocked();
			String path = uri.getPath();
			Map<String, String> headers = new HashMap<>();
			headers.put("Cache-Control", "no-store");
			headers.put("X-Content-Type-Options", "nosniff");
			if (path.startsWith("/assets/")) {
				String requested = path.substring("/assets/".length());
				// Rejecting ".." and backslashes keeps the requested name inside the assets
				// folder. A missing asset throws from open and also ends in a 403.
				if (requested.contains("..") || requested.contains("\\")) return blocked();
				InputStream stream = getAssets().open(requested);
				String mime = mime(requested);
				headers.put("Content-Security-Policy", "default-src 'self' data: blob:; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self' blob:; connect-src 'self'; frame-src 'none'; object-src 'none'");
				return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, stream);
			}
			if (path.startsWith("/media/")) {
				JSONObject media = store.find("media", path.substring("/media/".length())); File file = mediaFile(media);
				// The defaults cover the whole file. For example, with a 1000-byte file and
				// "bytes=200-", start is 200 and end stays 999. With "bytes=200-5000", end is
				// clamped to 999. With "bytes=1000-", the start is past the end, so the answer is
				// 416.
				String range = request.getRequestHeaders().get("Range"); long start = 0, end = file.length() - 1;
				// Single "bytes=start-[end]" ranges only; anything else serves from the beginning
				if (range != null && range.matches("bytes=[0-9]+-[0-9]*")) {
					String[] parts = range.substring(6).split("-", -1); start = Long.parseLong(parts[0]); if (!parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
					if (start > end || start >= file.length()) return new WebResourceResponse(media.optString("mime"), null, 416, "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0]));
				}
				// For the 200-999 case the length is 800, and the header reports 800.
				headers.put("Accept-Ranges", "bytes"); long length = end - start + 1; headers.put("Content-Length", Long.toString(length));
				// The status and Content-Range depend only on whether a Range header was sent. A
				// header that fails the pattern therefore still gets 206, covering the whole file.
				FileInputStream input = new FileInputStream(file); input.skip(start); if (range != null) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
				// LimitedStream stops reading after length bytes, so the body matches
				// Content-Length even when end is before the file's last byte.
				return new WebResourceResponse(media.optString("mime", "application/octet-stream"), null, range == null ? 200 : 206, range == null ? "OK" : "Partial Content", headers, new LimitedStream(input, length));
			}
		} catch (Exception ignored) {}
		return blocked();
	}

	/**
	 * Uses the platform table, then forces ".js" to text/javascript. Unknown extensions fall back
	 * to application/octet-stream.
	 */
	private static String mime(String path) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (path.endsWith(".js")) result = "text/javascript";
		return result == null ? "application/octet-stream" : result;
	}

	private static WebResourceResponse blocked() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream("Unavailable".getBytes(StandardCharsets.UTF_8))); }

	/**
	 * Posted to the main looper because the WebView may only be touched there. Strings are
	 * JSON-quoted, while JSON objects, arrays and booleans print as JavaScript literals. Replies
	 * after onDestroy are dropped because web is null by then.
	 */
	private void reply(String id, Object value, String error) {
		main.post(() -> { if (web == null) return; String js = value == null ? "null" : value instanceof String ? JSONObject.quote((String)value) : value.toString();
			web.evaluateJavascript("window.__videoKorReply&&window.__videoKorReply(" + JSONObject.quote(id) + "," + js + "," + (error == null ? "null" : JSONObject.quote(error)) + ");", null); });
	}

	/**
	 * WebView calls these methods on its own background thread, so each request is moved to the
	 * main thread before it touches the activity.
	 */
	public final class Bridge {
		@JavascriptInterface public void request(String id, String action, String payloadJson) {
			// Oversized or null arguments are ignored without any reply, so the page's pending
			// call for that id never completes.
			if (id == null || id.length() > 100 || action == null || action.length() > 80 || payloadJson == null || payloadJson.length() > 1024 * 1024) return;
			main.post(() -> { try { JSONObject payload = new JSONObject(payloadJson);
				// A notification permission request comes before every createToken, whichever
				// branch handles it next.
				if (action.equals("createToken")) requestNotificationPermission();
				// If no folder has been granted yet, createToken first opens the folder picker.
				// Device scope also needs the deviceConsent flag. Once grantedTree is set,
				// createToken falls through to the engine on the worker pool.
				if (action.equals("pickMedia") || action.equals("chooseFolder")) launchPicker(id, action, payload);
				else if (action.equals("createToken") && store.settings().optString("grantedTree").isEmpty()) {
					if (payload.optString("scope").equals("device") && !payload.optBoolean("deviceConsent")) throw new IllegalArgumentException("Device access consent required");
					Toast.makeText(MainActivity.this, store.settings().optString("language").equals("ru") ? "Выберите папку с фото, видео и музыкой для ИИ-агента" : "Choose a folder with photos, video and music for your AI agent", Toast.LENGTH_LONG).show();
					launchPicker(id, action, payload);
				}
				else if (action.equals("exportProject")) { engine.enableBackground(); reply(id, engine.startExport(payload), null); }
				else if (action.equals("openOutput")) { openOutput(payload.optString("path")); reply(id, true, null); }
				else io.execute(() -> { try { reply(id, dispatch(action, payload), null); } catch (Exception error) { reply(id, null, error.getMessage()); } });
			} catch (Exception error) { reply(id, null, error.getMessage()); } });
		}
	}

	Object dispatch(String action, JSONObject payload) throws Exception {
		return engine.dispatch(action, payload);
	}

	JSONObject apiInfo() throws Exception { return engine.apiInfo(); }
	JSONObject job(String id) throws Exception { return engine.job(id); }

	/**
	 * Sends only an event type with no data, so the page has to ask for the new state itself.
	 */
	void emitState() {
		main.post(() -> { if (web != null) web.evaluateJavascript("window.__videoKorEvent&&window.__videoKorEvent({type:'state'});", null); });
	}

	/**
	 * Strips the "file" key from each entry in place, so the reply to the page carries no such
	 * field.
	 */
	private static JSONArray publicMedia(JSONArray source) throws Exception {
		for (int i = 0; i < source.length(); i++) source.getJSONObject(i).remove("file"); return source;
	}

	/**
	 * Only applies from API 33 onward. The "asked" flag is saved before the dialog opens, so the
	 * user is asked at most once per install even if they dismiss it.
	 */
	private void requestNotificationPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
		SharedPreferences prefs = getSharedPreferences("videokor-notification", MODE_PRIVATE);
		if (prefs.getBoolean("asked", false)) return; prefs.edit().putBoolean("asked", true).apply();
		requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
	}

	/**
	 * Only one picker can be open at a time. pickMedia opens documents of any type, allowing
	 * several unless the payload sets "multiple" to false; other actions open a folder-tree
	 * picker. The persistable flag is needed for takePersistableUriPermission to succeed later.
	 */
	private void launchPicker(String id, String action, JSONObject payload) throws Exception {
		if (pendingId != null) throw new IllegalStateException("Finish the current Android file picker first");
		Intent intent = action.equals("pickMedia") ? new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
			.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, payload.optBoolean("multiple", true)) : new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		pendingId = id; pendingAction = action; pendingPayload = payload; startActivityForResult(intent, 100);
	}

	/**
	 * Request code 100 matches launchPicker. The pending fields are cleared before any work
	 * starts, so a new picker can be opened while the import is still running.
	 */
	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request != 100 || pendingId == null) return; String id = pendingId, action = pendingAction; JSONObject payload = pendingPayload;
		pendingId = null; pendingAction = null; pendingPayload = null;
		// On cancel, pickMedia answers with an empty array and the folder actions answer with
		// null.
		if (result != Activity.RESULT_OK || data == null) { reply(id, action.equals("pickMedia") ? new JSONArray() : null, null); return; }
		io.execute(() -> { try {
			if (action.equals("pickMedia")) { JSONArray out = new JSONArray(); ClipData clip = data.getClipData();
				// ClipData is filled when several items were chosen; a single pick arrives only in
				// getData.
				if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) out.put(importUri(clip.getItemAt(i).getUri())); else if (data.getData() != null) out.put(importUri(data.getData()));
				reply(id, publicMedia(out), null);
			} else { Uri tree = data.getData(); int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission(tree, flags);
				// Saving grantedTree first makes the later dispatch, and every createToken after
				// it, skip the picker.
				if (action.equals("createToken")) { store.updateSettings(new JSONObject().put("grantedTree", tree.toString())); reply(id, engine.dispatch(action, payload), null); }
				else { Uri folder = findOrCreateFolder(tree, "Video \u041a\u04e8\u0420"); store.updateSettings(new JSONObject().put("outputFolder", folder.toString()).put("outputTree", tree.toString())); reply(id, folder.toString(), null); } }
		} catch (Exception error) { reply(id, null, error.getMessage()); } });
	}

	/**
	 * Scans the tree root's children and returns the first folder with this exact name. If none
	 * exists it creates one, and a null result from createDocument is reported as a write failure.
	 */
	private Uri findOrCreateFolder(Uri tree, String name) throws Exception {
		Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(parent));
		try (Cursor cursor = getContentResolver().query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
			while (cursor != null && cursor.moveToNext()) if (cursor.getString(1).equals(name) && cursor.getString(2).equals(DocumentsContract.Document.MIME_TYPE_DIR)) return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
		}
		Uri created = DocumentsContract.createDocument(getContentResolver(), parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
		if (created == null) throw new IllegalStateException("Selected folder does not allow writing");
		return created;
	}

	JSONObject importUri(Uri uri) throws Exception { return engine.importUri(uri); }

	JSONObject importStream(InputStream input, String name, String requestedMime) throws Exception { return engine.importStream(input, name, requestedMime); }

	File mediaFile(JSONObject media) throws Exception { return engine.mediaFile(media); }

	static void copy(InputStream input, OutputStream output, long length) throws Exception { NativeEngine.copy(input, output, length); }

	JSONObject startExportFromApi(JSONObject request) throws Exception { return engine.startExportFromApi(request); }

	/**
	 * Only content URIs that equal the path of a known job are accepted. If several jobs match,
	 * the last one decides the format. A "vor" output is imported back into the library; any other
	 * output is handed to a viewer as video/mp4.
	 */
	private void openOutput(String raw) throws Exception {
		Uri uri = Uri.parse(raw); if (!uri.getScheme().equals("content")) throw new IllegalArgumentException("Invalid output URI");
		boolean known = false, vor = false; for (JSONObject job : engine.allJobs()) if (job.optString("path").equals(raw)) { known = true; vor = job.optString("format").equals("vor"); }
		if (!known) throw new IllegalArgumentException("Unknown output file");
		if (vor) io.execute(() -> { try { importUri(uri); main.post(() -> Toast.makeText(MainActivity.this, "V\u04e8R imported into your Video \u041a\u04e8\u0420 library", Toast.LENGTH_LONG).show()); } catch (Exception error) { main.post(() -> Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show()); } });
		else startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}

	@Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
	/**
	 * The listener is removed so the engine stops calling emitState. web is set to null so posted
	 * replies skip it. shutdown lets queued tasks finish, but their replies are then dropped.
	 */
	@Override protected void onDestroy() { if (engine != null) engine.removeListener(stateListener); if (web != null) { web.removeJavascriptInterface("VideoKorAndroid"); web.destroy(); web = null; } io.shutdown(); super.onDestroy(); }

	// Reads at most the given number of bytes from the wrapped stream
	static final class LimitedStream extends InputStream {
		private final InputStream in; private long left;
		LimitedStream(InputStream input, long bytes) { in = input; left = bytes; }
		@Override public int read() throws IOException { if (left <= 0) return -1; int value = in.read(); if (value != -1) left--; return value; }
		/**
		 * The read size is capped by the remaining count, and -1 is returned once it reaches zero,
		 * even if the wrapped stream has more data.
		 */
		@Override public int read(byte[] bytes, int offset, int length) throws IOException { if (left <= 0) return -1; int read = in.read(bytes, offset, (int)Math.min(length, left)); if (read > 0) left -= read; return read; }
		@Override public void close() throws IOException { in.close(); }
	}
}

/*
 * Runs MainActivity under Robolectric over a fresh Harness engine and checks what its web view
 * sees: the page URL it loads, the state events it receives, what the in-app asset and media URLs
 * serve, and the replies to bridge calls for picking media, exporting, opening outputs, tokens,
 * folders and settings. URL requests go through Phone.load on the activity's web view, and bridge
 * calls go through Harness.bridge, which answers file pickers with the test folder's files.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Harness phone;
    private MainActivity activity;

    @Before public void open() throws Exception {
        // The Harness is made before the activity, so the engine the activity reaches is this
        // test's fresh one.
        phone = new Harness();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void opensThePageAndSendsStateEvents() {
        assertFalse(activity.isFinishing());
        assertEquals("https://video-kor.local/assets/index.html", Harness.web(activity).getLastLoadedUrl());
        // The event reaches the page only after the main looper idles, as a guarded call to
        // window.__videoKorEvent.
        phone.engine.emitState();
        Harness.idle();
        assertTrue(Harness.web(activity).scripts.contains("window.__videoKorEvent&&window.__videoKorEvent({type:'state'});"));
    }

    @Test public void servesAssetsWithTheirPolicyAndNothingElse() throws Exception {
        WebResourceResponse page = load("https://video-kor.local/assets/index.html", null);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // Pages carry a Content-Security-Policy whose script-src includes 'self'.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertEquals("text/javascript", load("https://video-kor.local/assets/assets/app.js", null).getMimeType());
        // Other hosts, plain http, a path escaping assets, paths outside /assets and missing files
        // all get 403, not 404.
        for (String blocked : new String[]{"https://example.com/assets/index.html", "http://video-kor.local/assets/index.html",
                "https://video-kor.local/assets/../AndroidManifest.xml", "https://video-kor.local/other", "https://video-kor.local/assets/missing.js"})
            assertEquals(blocked, 403, load(blocked, null).getStatusCode());
    }

    @Test public void previewsMediaWithRanges() throws Exception {
        JSONObject media = phone.importBytes("clip.mp4", "video/mp4", Harness.mp4(1000));
        String url = media.getString("url");
        WebResourceResponse whole = load(url, null);
        assertEquals(200, whole.getStatusCode());
        // The 1000 ms MP4 is 136 bytes and is served whole with 200 when no Range is sent.
        assertEquals(136, whole.getData().readAllBytes().length);
        WebResourceResponse part = load(url, "bytes=4-7");
        assertEquals(206, part.getStatusCode());
        // Range ends are inclusive: bytes 4 to 7 are 4 bytes, the ftyp box type, out of 136.
        assertEquals("bytes 4-7/136", part.getResponseHeaders().get("Content-Range"));
        assertEquals("ftyp", new String(part.getData().readAllBytes(), StandardCharsets.US_ASCII));
        // An open-ended range runs to the end: 136 − 4 = 132 bytes.
        assertEquals(132, load(url, "bytes=4-").getData().readAllBytes().length);
        // A range starting at 136 lies past the last byte, 135, so the answer is 416.
        assertEquals(416, load(url, "bytes=136-").getStatusCode());
        assertEquals(403, load("https://video-kor.local/media/unknown", null).getStatusCode());
    }

    @Test public void importsPickedMediaThroughTheBridge() throws Exception {
        Files.write(new File(phone.folder, "clip.mp4").toPath(), Harness.mp4(4000));
        Files.write(new File(phone.folder, "song.wav").toPath(), Harness.wav(2000));
        // The picker is answered with both folder files; they come back as media records, video
        // first and then audio.
        JSONArray picked = (JSONArray) phone.bridge(activity, "pickMedia", "{\"multiple\":true}")[0];
        assertEquals(2, picked.length());
        assertEquals("video", picked.getJSONObject(0).getString("kind"));
        assertEquals(4.0, picked.getJSONObject(0).getDouble("duration"), 0);
        assertEquals("audio", picked.getJSONObject(1).getString("kind"));
        // As over HTTP, picked media carry no file field.
        assertFalse(picked.getJSONObject(0).has("file"));
        assertEquals(2, ((JSONArray) phone.bridge(activity, "listMedia", "{}")[0]).length());
        // With multiple false only one pick is returned, though two files are available.
        assertEquals(1, ((JSONArray) phone.bridge(activity, "pickMedia", "{\"multiple\":false}")[0]).length());
    }

    @Test public void exportsFromThePageAndOpensTheResult() throws Exception {
        JSONObject clip = phone.importBytes("clip.mp4", "video/mp4", Harness.mp4(4000));
        JSONObject project = (JSONObject) phone.bridge(activity, "createProject", new JSONObject().put("name", "Trip").put("effect", "snow")
            .put("transition", "fade").put("clips", new JSONArray().put(new JSONObject().put("mediaId", clip.getString("id")))).toString())[0];
        JSONObject job = (JSONObject) phone.bridge(activity, "exportProject", new JSONObject().put("projectId", project.getString("id")).toString())[0];
        phone.finish(job.getString("id"));
        job = (JSONObject) phone.bridge(activity, "getJob", new JSONObject().put("id", job.getString("id")).toString())[0];
        assertEquals("completed", job.getString("status"));
        String path = job.getString("path");
        assertTrue(path, path.startsWith("content://media/external/downloads/"));
        String saved;
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(path))) { saved = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        assertEquals("ftyp", saved.substring(4, 8));
        // With no trims the clip spans its whole 0–4000 ms, and the output text must also name the
        // effect steps asserted.
        assertTrue(saved, saved.contains(clip.getString("id") + ".mp4 clip=0-4000ms") && saved.contains("OverlayEffect+WeatherOverlay RgbMatrix"));
        phone.bridge(activity, "openOutput", new JSONObject().put("path", path).toString());
        // openOutput starts a viewer on the saved content URI with the video/mp4 type.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(path, viewer.getDataString());
        assertEquals("video/mp4", viewer.getType());
        // A downloads URI the engine did not produce is refused with this error.
        assertEquals("Unknown output file", phone.bridge(activity, "openOutput", "{\"path\":\"content://media/external/downloads/99\"}")[1]);

        // A vor export is handled differently: opening it imports the result as new media and
        // starts no viewer.
        job = (JSONObject) phone.bridge(activity, "exportProject", new JSONObject().put("projectId", project.getString("id")).put("format", "vor").toString())[0];
        path = phone.finish(job.getString("id")).getString("path");
        phone.bridge(activity, "openOutput", new JSONObject().put("path", path).toString());
        // The import finishes later, so the media list is polled until a second entry appears, for
        // up to 1000 rounds.
        for (int i = 0; i < 1000 && phone.engine.store.list("media").length() < 2; i++) { Harness.idle(); Thread.sleep(2); }
        JSONObject imported = phone.engine.store.list("media").getJSONObject(1);
        assertEquals("vor", imported.getString("originalFormat"));
        assertEquals("video", imported.getString("kind"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void makesTokensAfterAFolderIsGrantedAndChoosesTheOutputFolder() throws Exception {
        // Device scope without consent fails through the bridge with its own message.
        assertEquals("Device access consent required", phone.bridge(activity, "createToken", "{\"scope\":\"device\"}")[1]);
        // Making a media token here also leaves the test folder granted and asks for the
        // notification permission.
        JSONObject token = (JSONObject) phone.bridge(activity, "createToken", "{\"scope\":\"media\",\"expiresInDays\":7}")[0];
        assertEquals(Harness.TREE, phone.engine.store.settings().getString("grantedTree"));
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("200", phone.api("GET", "/v1/status", token.getString("token"), null)[0]);
        JSONArray tokens = (JSONArray) phone.bridge(activity, "listTokens", "{}")[0];
        assertEquals(1, tokens.length());
        assertFalse(tokens.getJSONObject(0).has("hash"));
        // Revoking makes the same token fail with 401 at once.
        phone.bridge(activity, "revokeToken", new JSONObject().put("id", token.getString("id")).toString());
        assertEquals("401", phone.api("GET", "/v1/status", token.getString("token"), null)[0]);

        String folder = (String) phone.bridge(activity, "chooseFolder", "{}")[0];
        // chooseFolder makes a named output directory inside the granted folder.
        assertTrue(new File(phone.folder, "Video \u041a\u04e8\u0420").isDirectory());
        // A second choice returns the same folder, and the granted folder still holds a single
        // entry, so no second directory is made.
        assertEquals(folder, phone.bridge(activity, "chooseFolder", "{}")[0]);
        assertEquals(folder, phone.engine.store.settings().getString("outputFolder"));
        assertEquals(1, phone.folder.list().length);
        JSONObject settings = (JSONObject) phone.bridge(activity, "updateSettings", "{\"language\":\"kk\"}")[0];
        assertEquals("kk", settings.getString("language"));
    }

    private WebResourceResponse load(String url, String range) {
        // A Range header is sent only when a range is given, so a null range asks for the whole
        // file.
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return Phone.load(web, Uri.parse(url), "GET", headers);
    }
}

/*
 * Drives the local HTTP API end to end through Harness, which opens a real socket to the engine's
 * port and returns the status and body. One test walks media import, effects, projects and exports
 * with a single media token. One checks how malformed, unauthenticated or out-of-scope requests
 * are answered. One reads, writes, deletes and imports files in the granted folder, which
 * FolderDocumentsProvider backs with a directory on disk.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class AgentServerTest {
    private Harness phone;

    /**
     * A new Harness per test replaces the engine singleton, so each test talks to its own engine
     * and server port.
     */
    @Before public void start() throws Exception { phone = new Harness(); }

    @Test public void servesMediaProjectsEffectsAndExportsToAgents() throws Exception {
        String token = phone.token("media");
        // mp4(4000) writes a 4000 ms movie header, so the clip imports as 4 s long; wav(2000)
        // writes 32000 sample bytes at 16000 bytes per second, giving the 2.0 asserted next.
        JSONObject clip = phone.importBytes("clip.mp4", "video/mp4", Harness.mp4(4000));
        JSONObject song = phone.importBytes("song.wav", "audio/wav", Harness.wav(2000));
        assertEquals(2.0, song.getDouble("duration"), 0);
        JSONArray media = new JSONArray(phone.ok("GET", "/v1/media", token, null));
        assertEquals(2, media.length());
        // Listed media must not carry a file field; clients reach the bytes only through the
        // /content route.
        assertFalse(media.getJSONObject(0).has("file"));
        // Bytes 4–7 of an MP4 hold the type of its first box, so ftyp there shows the file's own
        // bytes were served.
        assertEquals("ftyp", phone.ok("GET", "/v1/media/" + clip.getString("id") + "/content", token, null).substring(4, 8));

        // The colour is sent in lower case; the project below is expected to carry it upper-cased
        // in customEffect.
        JSONObject effect = new JSONObject(phone.ok("POST", "/v1/effects", token, "{\"name\":\"Sparks\",\"colors\":[\"#ff0000\"]}"));
        assertEquals(1, new JSONArray(phone.ok("GET", "/v1/effects", token, null)).length());
        assertEquals("Sparks", new JSONObject(phone.ok("GET", "/v1/effects/" + effect.getString("id"), token, null)).getString("name"));

        JSONObject project = new JSONObject(phone.ok("POST", "/v1/projects", token, new JSONObject().put("name", "A").put("effect", effect.getString("id"))
            .put("clips", new JSONArray().put(new JSONObject().put("mediaId", clip.getString("id")).put("trimStart", 1).put("trimEnd", .5))).toString()));
        JSONObject normalised = project.getJSONArray("clips").getJSONObject(0);
        // trimEnd 0.5 was below trimStart 1, and it comes back as the clip's full 4 s; duration is
        // then trimEnd minus trimStart, 4 − 1 = 3.
        assertEquals(4.0, normalised.getDouble("trimEnd"), 0);
        assertEquals(3.0, normalised.getDouble("duration"), 0);
        assertEquals("#FF0000", project.getJSONObject("customEffect").getJSONArray("colors").getString(0));
        String id = project.getString("id");
        // The server's own reply is edited and sent back whole, so PUT must accept it as an update
        // body.
        project.put("name", "B").put("musicMediaId", song.getString("id")).put("musicSpeed", 1.5);
        assertEquals("B", new JSONObject(phone.ok("PUT", "/v1/projects/" + id, token, project.toString())).getString("name"));
        assertEquals("B", new JSONObject(phone.ok("GET", "/v1/projects/" + id, token, null)).getString("name"));

        // Resolution 720 with aspect 9:16 gives a frame 720 wide and 720 × 16 / 9 = 1280 high,
        // checked once the job completes.
        JSONObject job = new JSONObject(phone.ok("POST", "/v1/exports", token, "{\"projectId\":\"" + id + "\",\"resolution\":\"720\",\"aspect\":\"9:16\"}"));
        // finish returns on completed or failed alike, so the status is checked separately below.
        phone.finish(job.getString("id"));
        job = new JSONObject(phone.ok("GET", "/v1/jobs/" + job.getString("id"), token, null));
        assertEquals("completed", job.getString("status"));
        assertEquals(1280, job.getInt("height"));
        String output = phone.ok("GET", "/v1/jobs/" + job.getString("id") + "/output", token, null);
        assertEquals("ftyp", output.substring(4, 8));
        // Past the ftyp header the output holds readable text naming the looped music, the audio
        // processor chain and the 1000–4000 ms trim.
        assertTrue(output, output.contains("looping=true") && output.contains("audio: VolumeProcessor SonicAudioProcessor") && output.contains("clip=1000-4000ms"));

        // Delete answers the literal true, and the project list is then an empty JSON array.
        assertEquals("true", phone.ok("DELETE", "/v1/projects/" + id, token, null));
        assertEquals("[]", phone.ok("GET", "/v1/projects", token, null));
    }

    @Test public void refusesRequestsOutsideItsRules() throws Exception {
        String token = phone.token("media"), auth = "Authorization: Bearer " + token + "\r\n";
        assertEquals("200", phone.api("GET", "/v1/status", token, null)[0]);
        assertEquals("401", phone.api("GET", "/v1/status", null, null)[0]);
        assertEquals("401", phone.api("GET", "/v1/status", token + "x", null)[0]);
        // Host is checked against the loopback address even when the token is valid; raw replaces
        // $PORT with the live port.
        assertEquals("403", phone.raw("GET /v1/status HTTP/1.1\r\nHost: example.com\r\n" + auth + "\r\n")[0]);
        // An Origin header is refused even when Host is correct.
        assertEquals("403", phone.raw("GET /v1/status HTTP/1.1\r\nHost: 127.0.0.1:$PORT\r\nOrigin: https://example.com\r\n" + auth + "\r\n")[0]);
        // Chunked bodies are refused with 403 rather than read.
        assertEquals("403", phone.raw("POST /v1/projects HTTP/1.1\r\nHost: 127.0.0.1:$PORT\r\nTransfer-Encoding: chunked\r\n" + auth + "\r\n0\r\n\r\n")[0]);
        // One byte over 16 MiB in Content-Length gets 413 before any body is sent.
        assertEquals("413", phone.raw("POST /v1/projects HTTP/1.1\r\nHost: 127.0.0.1:$PORT\r\nContent-Length: 16777217\r\n" + auth + "\r\n")[0]);
        // A request line without the HTTP version is 400, as is a request with two Host headers.
        assertEquals("400", phone.raw("GET /v1/status\r\nHost: 127.0.0.1:$PORT\r\n\r\n")[0]);
        assertEquals("400", phone.raw("GET /v1/status HTTP/1.1\r\nHost: 127.0.0.1:$PORT\r\nHost: 127.0.0.1:$PORT\r\n" + auth + "\r\n")[0]);
        assertEquals("404", phone.api("GET", "/v1/nothing", token, null)[0]);
        // Device routes check scope: a media token is turned away with this message, and only the
        // body is checked here.
        assertTrue(phone.api("GET", "/v1/device/files", token, null)[1].contains("device token required"));
        assertTrue(phone.api("POST", "/v1/network/fetch", token, "{\"url\":\"http://127.0.0.1/\"}")[1].contains("device token required"));
    }

    @Test public void servesTheGrantedFolder() throws Exception {
        new File(phone.folder, "sub").mkdirs();
        Files.write(new File(phone.folder, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(phone.folder, "sub/b.mp4").toPath(), Harness.mp4(2000));
        String media = phone.token("media"), device = phone.token("device");
        // Entries come in this order: the file a.txt first, then the sub directory.
        JSONArray library = new JSONArray(phone.ok("GET", "/v1/library", media, null));
        assertEquals("a.txt", library.getJSONObject(0).getString("name"));
        assertTrue(library.getJSONObject(1).getBoolean("isDirectory"));
        assertEquals("hello", phone.ok("GET", "/v1/library/read?path=a.txt", media, null));
        // Device listings give paths relative to the folder, so the child of sub is sub/b.mp4;
        // dropping its first four characters leaves the name.
        assertEquals("b.mp4", new JSONArray(phone.ok("GET", "/v1/device/files?path=sub", device, null)).getJSONObject(0).getString("path").substring(4));

        String write = new JSONObject().put("path", "sub/c.txt").put("dataBase64", Base64.encodeToString("long text".getBytes(), Base64.NO_WRAP)).toString();
        // bytes is the decoded length: "long text" is 9 bytes.
        assertEquals(9, new JSONObject(phone.ok("POST", "/v1/device/write", device, write)).getInt("bytes"));
        assertTrue(phone.api("POST", "/v1/device/write", device, write)[1].contains("File exists"));
        phone.ok("POST", "/v1/device/write", device, new JSONObject(write).put("overwrite", true).put("dataBase64", Base64.encodeToString("short".getBytes(), Base64.NO_WRAP)).toString());
        // Reading back exactly "short" after replacing 9 bytes with 5 shows the old file is
        // truncated, not written over in place.
        assertEquals("short", phone.ok("GET", "/v1/device/read?path=sub/c.txt", device, null));
        // Each is refused with 400: a parent segment, a trailing slash, a leading slash and a dot
        // segment.
        for (String bad : new String[]{"sub/../a.txt", "sub/", "/a.txt", "./a.txt"})
            assertEquals(bad, "400", phone.api("GET", "/v1/device/read?path=" + bad, device, null)[0]);
        // An empty path gets 400; a real path answers true and the file is gone from disk.
        assertEquals("400", phone.api("DELETE", "/v1/device/files?path=", device, null)[0]);
        assertEquals("true", phone.ok("DELETE", "/v1/device/files?path=sub/c.txt", device, null));
        assertFalse(new File(phone.folder, "sub/c.txt").exists());

        assertEquals(2.0, new JSONObject(phone.ok("POST", "/v1/device/import", device, "{\"path\":\"sub/b.mp4\"}")).getDouble("duration"), 0);
        assertEquals("video", new JSONObject(phone.ok("POST", "/v1/media", media, "{\"path\":\"sub/b.mp4\"}")).getString("kind"));
        String document = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "sub/b.mp4").toString();
        // A document URI from the folder provider is accepted in place of a path, while one whose
        // id climbs out with .. gets 400.
        assertEquals("b.mp4", new JSONObject(phone.ok("POST", "/v1/media", media, new JSONObject().put("documentUri", document).toString())).getString("name"));
        String outside = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "../x.mp4").toString();
        assertEquals("400", phone.api("POST", "/v1/media", media, new JSONObject().put("documentUri", outside).toString())[0]);
        // A text file is not importable media and is refused with this message.
        assertTrue(phone.api("POST", "/v1/media", media, "{\"path\":\"a.txt\"}")[1].contains("Choose a photo, video or audio file"));
    }
}

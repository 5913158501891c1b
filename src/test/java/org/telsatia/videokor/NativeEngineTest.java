/*
 * Runs the export engine end to end through Harness, with a video and an audio file imported
 * before each test. The tests cover how the output size comes from resolution and aspect, which
 * projects and requests are refused, how music is mixed or dropped, the one-export-at-a-time rule,
 * and failure when a source goes missing. Projects go into the engine's store through upsert,
 * exports start with startExport, and Harness.finish returns the settled job. The account helper
 * reads an exported file back as UTF-8 text, and tests search that text for entries such as
 * looping=true.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
    private Harness phone;
    private JSONObject clip, song;

    @Before public void start() throws Exception {
        phone = new Harness();
        clip = phone.importBytes("clip.mp4", "video/mp4", Harness.mp4(4000));
        song = phone.importBytes("song.wav", "audio/wav", Harness.wav(2000));
    }

    /**
     * Resolution sets the shorter side and aspect sets the longer side: 1080 at 4:5 is 1080 wide
     * by 1080*5/4 = 1350 tall, and 720 at 11:7 is 720*11/7 ≈ 1131.4 wide, which the engine gives
     * as 1132. Each assertSize finishes its job, so the next request is not refused as a second
     * running export.
     */
    @Test public void sizesTheOutputFromResolutionAndAspect() throws Exception {
        String project = project(new JSONObject()).getString("id");
        assertSize(project, "1080", "4:5", 1080, 1350);
        assertSize(project, "1080", "16:9", 1920, 1080);
        assertSize(project, "720", "11:7", 1132, 720);
        // 2160 at 4:1 would need a long side of 2160*4 = 8640, which is over the 8192 limit.
        Harness.refused("Aspect ratio exceeds the 8192-pixel maximum side", () -> phone.engine.startExport(new JSONObject().put("projectId", project).put("resolution", "2160").put("aspect", "4:1")));
        Harness.refused("Choose 720, 1080 or 2160", () -> phone.engine.startExport(new JSONObject().put("projectId", project).put("resolution", "480")));
        Harness.refused("Aspect ratio values must be positive", () -> phone.engine.startExport(new JSONObject().put("projectId", project).put("aspect", "0:9")));
        Harness.refused("Android supports MP4 and V\u04e8R export", () -> phone.engine.startExport(new JSONObject().put("projectId", project).put("format", "gif")));
    }

    @Test public void refusesProjectsItCannotExport() throws Exception {
        // The clip is valid, so an unrecognised effect name alone is enough for a refusal.
        Harness.refused("Unknown effect", () -> phone.engine.startExport(new JSONObject().put("projectId", project(new JSONObject().put("effect", "fog")).getString("id"))));
        JSONObject audioOnly = phone.engine.store.upsert("projects", new JSONObject().put("name", "Audio")
            .put("clips", new JSONArray().put(new JSONObject().put("mediaId", song.getString("id")))));
        // A project whose only clip is audio has no image or video track to export.
        Harness.refused("Add at least one image or video", () -> phone.engine.startExport(new JSONObject().put("projectId", audioOnly.getString("id"))));
        JSONObject image = phone.importBytes("photo.png", "image/png", new byte[]{1});
        JSONObject longImage = phone.engine.store.upsert("projects", new JSONObject().put("name", "Still")
            .put("clips", new JSONArray().put(new JSONObject().put("mediaId", image.getString("id")).put("duration", 4000))));
        // A duration of 4000 is checked against a 0.1 to 3600 second range, so this field is read
        // in seconds.
        Harness.refused("Image duration must be 0.1\u20133600 seconds", () -> phone.engine.startExport(new JSONObject().put("projectId", longImage.getString("id"))));
    }

    @Test public void dropsMutedMusicAndMixesTheRest() throws Exception {
        // With the music muted, the account has no looping music sequence at all.
        String muted = account(project(new JSONObject().put("musicMediaId", song.getString("id")).put("musicMuted", true)));
        assertFalse(muted, muted.contains("looping=true"));
        JSONObject quietClip = project(new JSONObject().put("musicMediaId", song.getString("id")));
        // The clip's volume is set to zero after upsert has stored the project, so the project is
        // stored again before the export.
        quietClip.getJSONArray("clips").getJSONObject(0).put("volume", 0);
        String silent = account(phone.engine.store.upsert("projects", quietClip));
        // The music still loops under the video, but the clip's own audio is removed.
        assertTrue(silent, silent.contains("looping=true") && silent.contains("removeAudio=true"));
        String loud = account(project(new JSONObject().put("musicMediaId", song.getString("id")).put("musicBassBoost", 6)));
        // Bass boost adds a VolumeProcessor to the music, and the looping music item has its video
        // removed.
        assertTrue(loud, loud.contains("looping=true") && loud.contains("audio: VolumeProcessor\n") && loud.contains("removeVideo=true"));
    }

    @Test public void runsOneExportAtATimeAndNoneOnceStopped() throws Exception {
        String project = project(new JSONObject()).getString("id");
        JSONObject job = phone.engine.startExport(new JSONObject().put("projectId", project));
        // The first job is still running until finish, so a second start is refused.
        Harness.refused("An export is already running", () -> phone.engine.startExport(new JSONObject().put("projectId", project)));
        assertEquals("completed", phone.finish(job.getString("id")).getString("status"));
        phone.engine.stop();
        // After stop, pending work is allowed to run before the next request, so the refusal comes
        // from the stopped state and not from a job that is still running.
        Harness.idle();
        Harness.refused("Agent service stopped; reopen the app to resume", () -> phone.engine.startExport(new JSONObject().put("projectId", project)));
    }

    @Test public void failsAnExportWhoseSourceIsGone() throws Exception {
        String project = project(new JSONObject()).getString("id");
        JSONObject job = phone.engine.startExport(new JSONObject().put("projectId", project));
        // The source is deleted after startExport has accepted the job. The failure then shows up
        // only when the job runs, as a "Source not readable" error on the job rather than a
        // refusal at start.
        phone.engine.mediaFile(phone.engine.store.find("media", clip.getString("id"))).delete();
        job = phone.finish(job.getString("id"));
        assertEquals("failed", job.getString("status"));
        assertTrue(job.getString("error"), job.getString("error").startsWith("Source not readable"));
    }

    /**
     * Writes name and clips into the caller's object and stores it. The result has one clip, which
     * points at the imported video.
     */
    private JSONObject project(JSONObject fields) throws Exception {
        return phone.engine.store.upsert("projects", fields.put("name", "P")
            .put("clips", new JSONArray().put(new JSONObject().put("mediaId", clip.getString("id")))));
    }

    /**
     * Runs a whole export and returns the contents of the output as text, read through the content
     * resolver from the URI in the job's path.
     */
    private String account(JSONObject project) throws Exception {
        JSONObject job = phone.finish(phone.engine.startExport(new JSONObject().put("projectId", project.getString("id"))).getString("id"));
        try (InputStream in = phone.app.getContentResolver().openInputStream(Uri.parse(job.getString("path")))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Finishing the job at the end leaves the engine free for the next call.
     */
    private void assertSize(String project, String resolution, String aspect, int width, int height) throws Exception {
        JSONObject job = phone.engine.startExport(new JSONObject().put("projectId", project).put("resolution", resolution).put("aspect", aspect));
        assertEquals(width, job.getInt("width"));
        assertEquals(height, job.getInt("height"));
        phone.finish(job.getString("id"));
    }
}

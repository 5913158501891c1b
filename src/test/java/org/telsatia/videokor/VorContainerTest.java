/*
 * Checks VorContainer. Wrapping an MP4 and unwrapping it must return the same bytes, and unwrap
 * must refuse malformed containers with specific messages. The refused helper writes the layout
 * byte by byte: an 8-byte magic, a 4-byte big-endian metadata length, UTF-8 JSON metadata, then
 * the content. Each case changes one part of that layout.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VorContainerTest {
    @Test public void unwrapsWhatItWrapped() throws Exception {
        File mp4 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp4");
        byte[] video = Harness.mp4(1000);
        Files.write(mp4.toPath(), video);
        File vor = VorContainer.wrap(mp4, "Trip");
        // The wrapped file keeps the base name "a" and gets the container's extension in place of
        // .mp4.
        assertEquals("a.v\u04e9r", vor.getName());
        try (InputStream in = VorContainer.unwrap(new FileInputStream(vor))) { assertArrayEquals(video, in.readAllBytes()); }
    }

    @Test public void refusesOtherContainers() throws Exception {
        // The magic here differs from the accepted "VKORVID1".
        refused("VKORVID2", "{\"version\":1,\"mime\":\"video/mp4\"}", Harness.mp4(1), "Invalid V\u04e8R header");
        refused("VKORVID1", "{\"version\":2,\"mime\":\"video/mp4\"}", Harness.mp4(1), "Unsupported V\u04e8R version or content type");
        refused("VKORVID1", "{\"version\":1,\"mime\":\"video/webm\"}", Harness.mp4(1), "Unsupported V\u04e8R version or content type");
        // Metadata without a version or mime is refused in the same way as an unsupported one.
        refused("VKORVID1", "{}", Harness.mp4(1), "Unsupported V\u04e8R version or content type");
        // Twelve zero bytes follow valid metadata, so only the content check can fail.
        refused("VKORVID1", "{\"version\":1,\"mime\":\"video/mp4\"}", new byte[12], "V\u04e8R does not contain an MP4 video");
        // One byte of metadata that is not JSON is expected to be refused with the length message.
        refused("VKORVID1", "x", Harness.mp4(1), "Invalid V\u04e8R metadata length");
    }

    private static void refused(String magic, String meta, byte[] content, String message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(magic);
        // meta.length() counts chars. That equals the UTF-8 byte count only because every metadata
        // string here is ASCII.
        out.writeInt(meta.length());
        out.write(meta.getBytes(StandardCharsets.UTF_8));
        out.write(content);
        Harness.refused(message, () -> VorContainer.unwrap(new ByteArrayInputStream(bytes.toByteArray())));
    }
}

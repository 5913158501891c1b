/*
 * Reads and writes a container made of an 8-byte ASCII magic, a 4-byte big-endian metadata length,
 * UTF-8 JSON metadata and then the raw MP4 bytes. unwrap checks each part and returns a stream
 * that starts at the MP4 data. wrap writes the container beside the source file.
 */
package org.telsatia.videokor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class VorContainer {
    static final byte[] MAGIC = "VKORVID1".getBytes(StandardCharsets.US_ASCII);
    static InputStream unwrap(InputStream input) throws Exception {
        DataInputStream in = new DataInputStream(input);
        byte[] magic = new byte[8];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) throw new IllegalArgumentException("Invalid VӨR header");
        int len = in.readInt();
        // The length must be 2 to 1,048,576 bytes; 2 fits the shortest JSON object "{}", and the
        // upper bound limits the allocation below.
        if (len < 2 || len > 1 << 20) throw new IllegalArgumentException("Invalid VӨR metadata length");
        byte[] meta = new byte[len];
        in.readFully(meta);
        JSONObject object = new JSONObject(new String(meta, StandardCharsets.UTF_8));
        if (object.optInt("version") != 1 || !object.optString("mime").equals("video/mp4")) throw new IllegalArgumentException("Unsupported VӨR version or content type");
        byte[] header = new byte[12];
        in.readFully(header);
        // An MP4 starts with a 4-byte box size followed by "ftyp", so bytes 4..7 are checked.
        if (header[4] != 'f' || header[5] != 't' || header[6] != 'y' || header[7] != 'p') throw new IllegalArgumentException("VӨR does not contain an MP4 video");
        // The 12 header bytes were already consumed, so they are put back in front of the
        // remaining stream.
        return new SequenceInputStream(new ByteArrayInputStream(header), in);
    }

    static File wrap(File source, String label) throws Exception {
        // Only a trailing ".mp4" is replaced.
        File target = new File(source.getParentFile(), source.getName().replaceAll("\\.mp4$", ".vөr"));
        byte[] meta = new JSONObject().put("version", 1).put("mime", "video/mp4")
                .put("name", label).put("createdAt", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(target));
             InputStream input = new FileInputStream(source)) {
            output.write(MAGIC);
            output.writeInt(meta.length);
            output.write(meta);
            MainActivity.copy(input, output, Long.MAX_VALUE);
        } catch (Exception e) {
            // A partly written container is deleted before the error is rethrown.
            target.delete();
            throw e;
        }
        return target;
    }
}

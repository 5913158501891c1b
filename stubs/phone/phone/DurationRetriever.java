// Stands in for the phone's media framework where Robolectric has none: MediaMetadataRetriever reads
// METADATA_KEY_DURATION from the file itself (MP4/MOV from the mvhd box, WAV from its header), and
// gives null for anything else.
package phone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class DurationRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation @Override protected void setDataSource(String path) { this.path = path; }

    @Implementation @Override protected String extractMetadata(int key) {
        if (key != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) return null;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] head = new byte[12];
            if (file.read(head) < 12) return null;
            String brand = new String(head, 0, 4, "US-ASCII"), type = new String(head, 4, 4, "US-ASCII");
            Long ms = brand.equals("RIFF") && new String(head, 8, 4, "US-ASCII").equals("WAVE") ? wav(file)
                : type.equals("ftyp") ? mvhd(file, 0, file.length()) : null;
            return ms == null ? null : Long.toString(ms);
        } catch (IOException error) {
            return null;
        }
    }

    /** Walks the boxes between start and end, descending into moov, until it finds mvhd. */
    private static Long mvhd(RandomAccessFile file, long start, long end) throws IOException {
        for (long at = start; at + 8 <= end;) {
            file.seek(at);
            long size = file.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            file.readFully(type);
            String name = new String(type, "US-ASCII");
            int header = 8;
            if (size == 1) { size = file.readLong(); header = 16; } else if (size == 0) size = end - at;
            if (size < header) return null;
            if (name.equals("moov")) return mvhd(file, at + header, at + size);
            if (name.equals("mvhd")) {
                boolean wide = file.readUnsignedByte() == 1;
                file.skipBytes(3 + (wide ? 16 : 8));
                long timescale = file.readInt() & 0xffffffffL, duration = wide ? file.readLong() : file.readInt() & 0xffffffffL;
                return timescale == 0 ? null : duration * 1000 / timescale;
            }
            at += size;
        }
        return null;
    }

    /** The data chunk's size over the byte rate of the fmt chunk; chunk sizes are little-endian. */
    private static Long wav(RandomAccessFile file) throws IOException {
        long byteRate = 0;
        for (long at = 12; at + 8 <= file.length();) {
            file.seek(at);
            byte[] id = new byte[4];
            file.readFully(id);
            long size = Integer.reverseBytes(file.readInt()) & 0xffffffffL;
            String name = new String(id, "US-ASCII");
            if (name.equals("fmt ")) { file.skipBytes(8); byteRate = Integer.reverseBytes(file.readInt()) & 0xffffffffL; }
            if (name.equals("data")) return byteRate == 0 ? null : size * 1000 / byteRate;
            at += 8 + size + (size & 1);
        }
        return null;
    }
}

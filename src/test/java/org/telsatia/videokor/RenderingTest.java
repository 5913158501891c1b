/*
 * Checks the rendering pieces on their own, outside an export. OutroCard is decoded back from its
 * file, VolumeProcessor is given PCM buffers directly, and WeatherOverlay is drawn onto an opaque
 * bitmap. The gain and visiblePixels helpers turn audio and drawing into numbers that the tests
 * then check against bounds.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest {
    /**
     * Both cards scale by 1024/1920: 1920x1080 becomes 1024x576, and 1080x1920 becomes 576 wide
     * with its centre band teal and white above and below.
     */
    @Test public void drawsTheOutroCardAtMost1024Wide() throws Exception {
        File wide = OutroCard.create(RuntimeEnvironment.getApplication(), 1920, 1080);
        Bitmap card = BitmapFactory.decodeFile(wide.getPath());
        assertEquals(1024, card.getWidth());
        assertEquals(576, card.getHeight());
        assertEquals(Color.rgb(30, 180, 170), card.getPixel(512, 288));
        Bitmap tall = BitmapFactory.decodeFile(OutroCard.create(RuntimeEnvironment.getApplication(), 1080, 1920).getPath());
        assertEquals(576, tall.getWidth());
        assertEquals(Color.WHITE, tall.getPixel(288, 100));
        assertEquals(Color.rgb(30, 180, 170), tall.getPixel(288, 512));
        assertEquals(Color.WHITE, tall.getPixel(288, 924));
    }

    @Test public void appliesGainWithClipping() throws Exception {
        VolumeProcessor loud = new VolumeProcessor(2);
        loud.configure(new AudioFormat(44100, 2, C.ENCODING_PCM_16BIT));
        // Buffers use native order, the same order the processor writes. With gain 2, 1000 becomes
        // 2000, 20000*2 is clipped to 32767 and -30000*2 is clipped to -32768.
        ByteBuffer shorts = ByteBuffer.allocate(6).order(ByteOrder.nativeOrder()).putShort((short) 1000).putShort((short) 20000).putShort((short) -30000);
        loud.queueInput((ByteBuffer) shorts.flip());
        ByteBuffer out = loud.getOutput();
        assertEquals(2000, out.getShort());
        assertEquals(32767, out.getShort());
        assertEquals(-32768, out.getShort());
        VolumeProcessor quiet = new VolumeProcessor(.5f);
        quiet.configure(new AudioFormat(44100, 1, C.ENCODING_PCM_FLOAT));
        // Float samples are scaled without clipping here: .5 becomes .25 and -1 becomes -.5.
        quiet.queueInput((ByteBuffer) ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putFloat(.5f).putFloat(-1).flip());
        out = quiet.getOutput();
        assertEquals(.25f, out.getFloat(), 0);
        assertEquals(-.5f, out.getFloat(), 0);
        try {
            // Encoding 3 is neither of the handled PCM encodings, so configure must throw.
            quiet.configure(new AudioFormat(44100, 1, 3));
            fail();
        } catch (UnhandledAudioFormatException expected) { }
    }

    @Test public void raisesBassAndLeavesTreble() throws Exception {
        // These are loose bounds. A 6 dB boost at 50 Hz only needs to pass 1.6 times, and 8000 Hz
        // must stay within 0.05 of unity.
        assertTrue(gain(50) > 1.6);
        assertEquals(1, gain(8000), .05);
    }

    @Test public void drawsBuiltInAndCustomEffects() throws Exception {
        assertTrue(visiblePixels(new WeatherOverlay("snow", 1)) > 0);
        assertTrue(visiblePixels(new WeatherOverlay("heartsPink", 1)) > 0);
        JSONObject custom = CustomEffects.validate(new JSONObject().put("shape", "star").put("size", 6));
        assertTrue(visiblePixels(new WeatherOverlay(custom.getString("id"), 1, custom)) > 0);
    }

    /** The ratio of output to input RMS for a sine tone, after the 6 dB bass shelf has settled. */
    private static double gain(double hertz) throws Exception {
        VolumeProcessor processor = new VolumeProcessor(1, 6);
        processor.configure(new AudioFormat(44100, 1, C.ENCODING_PCM_FLOAT));
        // This is one second of mono float at 44100 Hz. Amplitude .2 keeps even a doubled tone
        // well below 1.
        ByteBuffer in = ByteBuffer.allocate(4 * 44100).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 44100; i++) in.putFloat((float) (.2 * Math.sin(2 * Math.PI * hertz * i / 44100)));
        processor.queueInput((ByteBuffer) in.flip());
        ByteBuffer out = processor.getOutput();
        double input = 0, output = 0;
        for (int i = 0; i < 44100; i++) {
            // Absolute reads do not depend on where queueInput left the input buffer's position.
            float x = in.getFloat(4 * i), y = out.getFloat(4 * i);
            // Only the second half second is summed, so the shelf filter's settling at the start
            // does not skew the ratio.
            if (i >= 22050) { input += x * x; output += y * y; }
        }
        return Math.sqrt(output / input);
    }

    /** Draws one frame over an opaque canvas; the overlay must clear it and then draw. */
    private static int visiblePixels(WeatherOverlay overlay) {
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // 1_500_000 is a presentation time of 1.5 seconds, given in microseconds.
        overlay.onDraw(new Canvas(frame), 1_500_000);
        int visible = 0;
        for (int x = 0; x < 320; x++) for (int y = 0; y < 180; y++) if (Color.alpha(frame.getPixel(x, y)) > 0) visible++;
        // The frame starts fully opaque red. If the overlay failed to clear it, every one of the
        // 57600 pixels would count, far above the 28800 allowed.
        assertTrue("the canvas was not cleared", visible < 320 * 180 / 2);
        return visible;
    }
}

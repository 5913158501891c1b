/*
 * Renders a PNG outro card for a given frame size by decoding the bundled outro artwork at a
 * reduced sample size and scaling it to fit, centred on a white canvas. The canvas matches the
 * requested aspect ratio, exactly when that ratio reduces to small enough terms, and its longer
 * side is at most 1024 pixels. The result is written to a cache file named after the requested
 * size. The method is synchronized, so concurrent calls do not race on that shared file, and the
 * PNG is written to a temporary file and then moved into place, atomically where the file system
 * allows.
 */
package org.telsatia.videokor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class OutroCard {
    private OutroCard() {
    }

    static synchronized File create(Context context, int width, int height) throws Exception {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Outro dimensions must be positive");
        }
        // The first guess scales the longer side down to at most 1024 without upscaling, so
        // 1920x1080 gives 1024x576.
        double scale = Math.min(1d, 1024d / Math.max(width, height));
        int encodedWidth = Math.max(1, (int) Math.round(width * scale));
        int encodedHeight = Math.max(1, (int) Math.round(height * scale));
        // Where possible, the size is rebuilt as an exact multiple of the reduced ratio. For
        // 1920x1080, the gcd is 120 and the ratio 16:9, so factor is min(120, 1024/16 = 64) = 64,
        // giving exactly 1024x576. Capping by divisor keeps the card no larger than the request,
        // and when the reduced longer side exceeds 1024, factor is 0 and the rounded guess stands.
        int divisor = gcd(width, height);
        int reducedWidth = width / divisor;
        int reducedHeight = height / divisor;
        int factor = Math.min(divisor, 1024 / Math.max(reducedWidth, reducedHeight));
        if (factor > 0) {
            encodedWidth = reducedWidth * factor;
            encodedHeight = reducedHeight * factor;
        }
        Bitmap source = null;
        Bitmap card = null;
        File temp = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Decoding only the bounds reads the image header and gives the artwork size without
            // allocating pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getAssets().open("assets/outro.png")) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IllegalStateException("Outro artwork cannot be decoded");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles while a further halving would still leave both dimensions at
            // least the card size, so 4096x4096 artwork for a 1024x576 card stops at 4 and decodes
            // to 1024x1024.
            while (bounds.outWidth / (options.inSampleSize * 2) >= encodedWidth &&
                    bounds.outHeight / (options.inSampleSize * 2) >= encodedHeight) {
                options.inSampleSize *= 2;
            }
            // Turning off inScaled keeps density scaling from changing the decoded size.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream input = context.getAssets().open("assets/outro.png")) {
                source = BitmapFactory.decodeStream(input, null, options);
            }
            if (source == null) {
                throw new IllegalStateException("Outro artwork cannot be decoded");
            }
            card = Bitmap.createBitmap(encodedWidth, encodedHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(card);
            canvas.drawColor(android.graphics.Color.WHITE);
            // The smaller ratio keeps the whole artwork visible, and half the leftover space on
            // each axis centres it between white margins.
            float artScale = Math.min((float) encodedWidth / source.getWidth(),
                    (float) encodedHeight / source.getHeight());
            float artWidth = source.getWidth() * artScale;
            float artHeight = source.getHeight() * artScale;
            float artLeft = (encodedWidth - artWidth) / 2f;
            float artTop = (encodedHeight - artHeight) / 2f;
            canvas.drawBitmap(
                    source,
                    null,
                    new RectF(artLeft, artTop, artLeft + artWidth, artTop + artHeight),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)
            );
            // Detaches the bitmap from the canvas before it is compressed and recycled.
            canvas.setBitmap(null);
            File destination = new File(
                    context.getCacheDir(),
                    "vk-outro-" + width + "x" + height + ".png"
            );
            // The temp file is created in the destination's directory, so the move stays within
            // one file system.
            temp = File.createTempFile("vk-outro-", ".png", context.getCacheDir());
            try (FileOutputStream output = new FileOutputStream(temp)) {
                if (!card.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IllegalStateException("Outro card could not be written");
                }
            }
            try {
                Files.move(
                        temp.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replacing move where an atomic move is not supported.
                Files.move(
                        temp.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }
            return destination;
        } finally {
            // After a successful move the temp file no longer exists, so this only removes a
            // leftover from a failed run, and both bitmaps are recycled on every path.
            if (temp != null && temp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
            if (source != null) {
                source.recycle();
            }
            if (card != null) {
                card.recycle();
            }
        }
    }

    /**
     * Euclid's algorithm: gcd(1920, 1080) goes through remainders 840, 240 and 120, then 0, and
     * returns 120. Both inputs are positive here, so the result is at least 1 and the divisions
     * above never divide by zero.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int temporary = a % b;
            a = b;
            b = temporary;
        }
        return a;
    }
}

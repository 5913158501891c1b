/*
 * Draws animated particles onto each video frame through Media3's CanvasOverlay: hearts, glitter
 * and stars, snow, rain, or a style configured in JSON. Every position is computed from the
 * particle index and the presentation time alone, so no state is kept per particle and any frame
 * can be drawn on its own. A golden-ratio step spreads particles across the width, and modulo
 * wrapping keeps them on screen. onDraw chooses a branch by effect name unless custom JSON is set,
 * in which case drawCustom uses random for repeatable per-particle values and drawShape to draw
 * them. A single Paint and a unit heart Path are reused for every particle.
 */
package org.telsatia.videokor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import androidx.media3.effect.CanvasOverlay;

import org.json.JSONArray;
import org.json.JSONObject;

final class WeatherOverlay extends CanvasOverlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private final String effect;
    private final float intensity;
    private final JSONObject custom;

    WeatherOverlay(String effect, float intensity) {
        this(effect, intensity, null);
    }

    WeatherOverlay(String effect, float intensity, JSONObject custom) {
        super(true);
        this.effect = effect;
        this.custom = custom;
        // Intensity is clamped to 0..1 and multiplies every alpha below, so 0 draws nothing
        // visible.
        this.intensity = Math.max(0, Math.min(1, intensity));
        // The heart is built in unit coordinates about the origin, spanning x -1..1 and y -1..0.9
        // with the point at the bottom; callers scale it to pixel size.
        heart.moveTo(0, .9f); heart.cubicTo(-.2f, .7f, -1, .1f, -1, -.35f);
        heart.cubicTo(-1, -1, 0, -1, 0, -.35f); heart.cubicTo(0, -1, 1, -1, 1, -.35f);
        heart.cubicTo(1, .1f, .2f, .7f, 0, .9f); heart.close();
    }

    @Override public void onDraw(Canvas canvas, long presentationTimeUs) {
        // CLEAR wipes every pixel so that only this frame's particles appear.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float width = canvas.getWidth(), height = canvas.getHeight();
        float seconds = presentationTimeUs / 1_000_000f;
        // Sizes and speeds are authored for a 1280-pixel-wide frame; a 1920-wide frame gives a
        // scale of 1.5.
        float scale = width / 1280f;
        if (custom != null) {
            drawCustom(canvas, width, height, seconds, scale);
            return;
        }
        if (effect.startsWith("hearts")) {
            for (int i = 0; i < 70; i++) {
                // The fractional part of i times 0.618034 spreads particles evenly (i=1 → 0.618,
                // i=2 → 0.236), and the sine adds a sway of up to ±18 scaled pixels.
                float baseX = ((i * .618034f) % 1) * width + (float)Math.sin(seconds * .7 + i) * 18 * scale;
                // The sway can push baseX below zero by up to 18 scaled pixels, and adding width
                // once brings it back into range.
                float x = ((baseX + width) % width);
                // Fall speed is 95, 113, 131 or 149 scaled pixels per second. Wrapping over height
                // plus 50 and shifting up by 25 lets hearts enter and leave off screen.
                float y = ((i * 113 * scale) + seconds * (95 + i % 4 * 18) * scale) % (height + 50 * scale) - 25 * scale;
                // Any other name starting with "hearts" alternates between magenta and cyan.
                int tint = effect.equals("heartsWhite") ? Color.rgb(245, 248, 255)
                        : effect.equals("heartsPink") ? Color.rgb(255, 115, 173)
                        : effect.equals("heartsBlue") ? Color.rgb(94, 207, 255)
                        : effect.equals("heartsGreen") ? Color.rgb(110, 245, 166)
                        : i % 2 == 0 ? Color.rgb(255, 80, 225) : Color.rgb(61, 235, 255);
                // The size runs from 4 to 13.8 scaled pixels and becomes the heart's half-width
                // once the canvas is scaled.
                float size = (4f + i % 8 * 1.4f) * scale;
                canvas.save(); canvas.translate(x, y); canvas.rotate((float)Math.sin(seconds * .45 + i) * 14); canvas.scale(size, size);
                paint.setColor(tint);
                if (effect.equals("heartsNeon")) {
                    // The stroke widths are in unit heart coordinates because the canvas is
                    // scaled. Neon hearts draw a wide faint stroke as glow, then a thin bright
                    // outline, then a translucent fill.
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.5f); paint.setAlpha(Math.round(45 * intensity)); canvas.drawPath(heart, paint);
                    paint.setStrokeWidth(.16f); paint.setAlpha(Math.round(235 * intensity)); canvas.drawPath(heart, paint);
                    paint.setStyle(Paint.Style.FILL); paint.setAlpha(Math.round(75 * intensity)); canvas.drawPath(heart, paint);
                } else {
                    // i % 70 is 0..69 here, so the alpha runs 150..219 before intensity.
                    paint.setStyle(Paint.Style.FILL); paint.setAlpha(Math.round((150 + i % 70) * intensity)); canvas.drawPath(heart, paint);
                }
                canvas.restore();
            }
            return;
        }
        if (effect.equals("gold") || effect.equals("silver") || effect.equals("stars") || effect.equals("neonGlitter") || effect.equals("halloween") || effect.equals("rainbowGlitter")) {
            int[] spectrum = new int[] { Color.rgb(255, 88, 115), Color.rgb(255, 164, 62), Color.rgb(255, 234, 82), Color.rgb(75, 238, 143), Color.rgb(68, 197, 255), Color.rgb(188, 124, 255) };
            for (int i = 0; i < 180; i++) {
                float baseX = ((i * .618034f) % 1) * width + (float)Math.sin(seconds * .3 + i) * 10 * scale;
                float x = (baseX % width + width) % width;
                // The second modulo folds any negative result back into [0, height); the drift is
                // 8 to 18 scaled pixels per second.
                float y = (((i * 103.7f * scale) + seconds * (8 + i % 11) * scale) % height + height) % height;
                int color = effect.equals("rainbowGlitter") ? spectrum[i % spectrum.length]
                        : effect.equals("silver") ? Color.rgb(229, 240, 250)
                        : effect.equals("neonGlitter") ? (i % 3 == 0 ? Color.rgb(255, 73, 224) : i % 3 == 1 ? Color.rgb(55, 238, 255) : Color.rgb(167, 123, 255))
                        : effect.equals("halloween") ? (i % 5 == 0 ? Color.rgb(181, 117, 231) : i % 2 == 0 ? Color.rgb(255, 145, 31) : Color.rgb(255, 195, 79))
                        : Color.rgb(255, 212, 96);
                paint.setColor(color);
                // Twinkle runs 0.2..1: negative halves of the sine clamp to 0, which leaves the
                // 0.2 floor.
                float twinkle = .2f + .8f * Math.max(0, (float)Math.sin(seconds * (2.2 + i % 3) + i * 1.7));
                paint.setAlpha(Math.round(255 * twinkle * intensity));
                // The radius is 0.8, 1.5 or 2.2 scaled pixels.
                float radius = (.8f + i % 3 * .7f) * scale;
                if (effect.equals("rainbowGlitter") || effect.equals("neonGlitter")) {
                    // A faint halo at 2.5 times the radius is drawn first, then the alpha is
                    // restored for the core dot.
                    paint.setAlpha(Math.round(40 * twinkle * intensity));
                    canvas.drawCircle(x, y, radius * 2.5f, paint);
                    paint.setAlpha(Math.round(255 * twinkle * intensity));
                }
                canvas.drawCircle(x, y, radius, paint);
                // A cross sparkle appears only while twinkle is above 0.7. Every particle can
                // sparkle for "stars"; otherwise only every 13th one.
                if ((effect.equals("stars") || i % 13 == 0) && twinkle > .7f) {
                    float size = (3 + i % 4) * scale;
                    paint.setStrokeWidth(Math.max(.6f, scale));
                    canvas.drawLine(x - size, y, x + size, y, paint);
                    canvas.drawLine(x, y - size, x, y + size, paint);
                    if (effect.equals("stars")) {
                        paint.setAlpha(Math.round(100 * twinkle * intensity));
                        canvas.drawLine(x - size * .6f, y - size * .6f, x + size * .6f, y + size * .6f, paint);
                        canvas.drawLine(x - size * .6f, y + size * .6f, x + size * .6f, y - size * .6f, paint);
                    }
                }
            }
            return;
        }
        // Any effect name not handled above falls through to rain, with snow and neon as variants.
        boolean snow = effect.equals("snow");
        boolean neon = effect.equals("neon") || effect.equals("neon-rain");
        for (int i = 0; i < 95; i++) {
            // Snow sways up to ±22 pixels, while rain drifts left at 40 pixels per second, both
            // scaled.
            float x = (i * .618034f % 1) * width + (snow ? (float)Math.sin(seconds * .7 + i) * 22 : -seconds * 40) * scale;
            x = (x % width + width) % width;
            // Snow falls at 70 and rain at 420 scaled pixels per second; the second line folds
            // negatives into range.
            float y = ((i * 83 * scale) + seconds * (snow ? 70 : 420) * scale) % height; y = (y + height) % height;
            if (snow) {
                // The snow alpha runs 180..249 before intensity.
                paint.setColor(Color.argb(Math.round((180 + i % 70) * intensity), 255, 255, 255));
                canvas.drawCircle(x, y, (1.8f + i % 4) * scale, paint);
            } else {
                paint.setColor(neon ? (i % 2 == 0 ? Color.rgb(241, 83, 255) : Color.rgb(50, 229, 255)) : Color.rgb(180, 220, 255));
                paint.setAlpha(Math.round((neon ? 45 : 100) * intensity));
                paint.setStrokeWidth((neon ? 6 : 2) * scale);
                // Each drop is a slanted streak ending 6 pixels right of and 22 pixels above its
                // base, scaled.
                canvas.drawLine(x, y, x + 6 * scale, y - 22 * scale, paint);
                // Neon rain draws a thin bright core over the wide faint line so the drop looks
                // lit.
                if (neon) {
                    paint.setAlpha(Math.round(220 * intensity));
                    paint.setStrokeWidth(1.8f * scale);
                    canvas.drawLine(x, y, x + 6 * scale, y - 22 * scale, paint);
                }
            }
        }
    }

    private void drawCustom(Canvas canvas, float width, float height, float seconds, float scale) {
        JSONArray colors = custom.optJSONArray("colors");
        String shape = custom.optString("shape", "dot");
        long seed = custom.optLong("seed", 173);
        // The 64-bit seed is folded to 32 bits by XORing its halves; the default 173 stays 173.
        int salt = (int)(seed ^ (seed >>> 32));
        int count = custom.optInt("count", 90);
        float size = (float)custom.optDouble("size", 3) * scale;
        float speed = (float)custom.optDouble("speed", 80) * scale;
        float drift = (float)custom.optDouble("drift", 0) * scale;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            // The index i + count gives seedY a hash input different from seedX's, so the two
            // coordinates do not move together.
            float seedX = random(i, salt), seedY = random(i + count, salt);
            float x = seedX * width + seconds * drift;
            x = (x % width + width) % width;
            // seedX also scales the fall speed to between 0.75 and 1.25 times. The wrap range is
            // the height plus 10 sizes, shifted up by 5 sizes, so particles enter and leave off
            // screen.
            float y = seedY * (height + size * 10) + seconds * speed * (.75f + seedX * .5f);
            y = y % (height + size * 10) - size * 5;
            // Twinkle runs 0.25..1, or stays 1 when "twinkle" is false.
            float twinkle = custom.optBoolean("twinkle", true) ? .25f + .75f * Math.max(0, (float)Math.sin(seconds * (2f + seedX * 3f) + seedX * 31f)) : 1;
            float shapeSize = size * (.7f + seedX * .6f);
            // Colours cycle through the list by index, so three entries give particles the colours
            // 0, 1, 2, 0, 1 and so on.
            int color = Color.parseColor(colors.optString(i % colors.length(), "#FFFFFF"));
            paint.setColor(color);
            // The optional glow is the same shape at 2.5 times the size with alpha 35, drawn under
            // the main shape.
            if (custom.optBoolean("glow", true)) {
                paint.setAlpha(Math.round(35 * intensity * twinkle));
                drawShape(canvas, shape, x, y, shapeSize * 2.5f);
            }
            paint.setAlpha(Math.round(235 * intensity * twinkle));
            drawShape(canvas, shape, x, y, shapeSize);
        }
    }

    private void drawShape(Canvas canvas, String shape, float x, float y, float size) {
        // The unit heart path is scaled so that size becomes its half-width.
        if (shape.equals("heart")) {
            canvas.save(); canvas.translate(x, y); canvas.scale(size, size); canvas.drawPath(heart, paint); canvas.restore();
        } else if (shape.equals("star")) {
            // A star is a plus sign 4 sizes across with a dot of half the size at its centre.
            paint.setStrokeWidth(Math.max(.6f, size / 4));
            canvas.drawLine(x - size * 2, y, x + size * 2, y, paint);
            canvas.drawLine(x, y - size * 2, x, y + size * 2, paint);
            canvas.drawCircle(x, y, size * .5f, paint);
        } else if (shape.equals("streak")) {
            paint.setStrokeWidth(Math.max(.6f, size / 2));
            canvas.drawLine(x, y, x + size, y - size * 5, paint);
        } else {
            canvas.drawCircle(x, y, size, paint);
        }
    }

    // Deterministic integer hash mapped to [0, 1]
    private static float random(int index, int salt) {
        // Each step multiplies and XOR-shifts so that nearby indices give unrelated values. The
        // same index and salt always give the same result, which keeps each particle's path steady
        // from frame to frame.
        int value = index * 0x45d9f3b ^ salt;
        value = (value ^ (value >>> 16)) * 0x45d9f3b;
        value = (value ^ (value >>> 16)) * 0x45d9f3b;
        return ((value ^ (value >>> 16)) & 0x7fffffff) / (float)0x7fffffff;
    }
}

/*
 * Checks CustomEffects.validate on its own, with no engine: which defaults it fills in, how it
 * normalises a valid effect, and the exact message it throws for each value it cannot draw.
 * Harness.refused compares messages word for word, so rewording a message breaks these tests.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomEffectsTest {
    @Test public void fillsDefaultsAndNormalisesColours() throws Exception {
        // The name has spaces around it, the colour is lower case, and unknown is a key validate
        // does not know.
        JSONObject effect = CustomEffects.validate(new JSONObject().put("name", "  Sparks ").put("colors", new org.json.JSONArray().put("#ff00aa")).put("unknown", 1));
        assertTrue(effect.getString("id").startsWith("custom_"));
        assertEquals("Sparks", effect.getString("name"));
        assertEquals("#FF00AA", effect.getJSONArray("colors").getString(0));
        // Fields left out take defaults: shape dot, count 90, seed 173 and twinkle on.
        assertEquals("dot", effect.getString("shape"));
        assertEquals(90, effect.getInt("count"));
        assertEquals(173, effect.getLong("seed"));
        assertEquals(true, effect.getBoolean("twinkle"));
        // Keys outside the known ones are dropped rather than refused.
        assertEquals(false, effect.has("unknown"));
    }

    @Test public void refusesWhatItCannotDraw() throws Exception {
        // Name length is checked from 1 to 120 characters; empty and 121 both fail.
        Harness.refused("Effect name must be 1\u2013120 characters", () -> CustomEffects.validate(new JSONObject("{\"name\":\"\"}")));
        Harness.refused("Effect name must be 1\u2013120 characters", () -> CustomEffects.validate(new JSONObject("{\"name\":\"" + "x".repeat(121) + "\"}")));
        Harness.refused("shape must be dot, star, heart or streak", () -> CustomEffects.validate(new JSONObject("{\"shape\":\"cube\"}")));
        // Colours must number 1 to 12, so an empty list and a list of 13 fail; short #RGB form is
        // refused too.
        Harness.refused("Choose 1\u201312 colors", () -> CustomEffects.validate(new JSONObject("{\"colors\":[]}")));
        Harness.refused("Colors must be #RRGGBB", () -> CustomEffects.validate(new JSONObject("{\"colors\":[\"#fff\"]}")));
        Harness.refused("Choose 1\u201312 colors", () -> CustomEffects.validate(new JSONObject("{\"colors\":[\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\"]}")));
        // seed and count must be whole numbers; count also has an upper bound of 240, which 241
        // exceeds.
        Harness.refused("seed must be a safe integer", () -> CustomEffects.validate(new JSONObject("{\"seed\":1.5}")));
        Harness.refused("count must be an integer", () -> CustomEffects.validate(new JSONObject("{\"count\":2.5}")));
        Harness.refused("count must be 1.0\u2013240.0", () -> CustomEffects.validate(new JSONObject("{\"count\":241}")));
        // The flags take only JSON booleans, not the string "true" or the number 1.
        Harness.refused("twinkle must be a boolean", () -> CustomEffects.validate(new JSONObject("{\"twinkle\":\"true\"}")));
        Harness.refused("glow must be a boolean", () -> CustomEffects.validate(new JSONObject("{\"glow\":1}")));
    }
}

package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomEffectsTest {
    @Test public void fillsDefaultsAndNormalisesColours() throws Exception {
        JSONObject effect = CustomEffects.validate(new JSONObject().put("name", "  Sparks ").put("colors", new org.json.JSONArray().put("#ff00aa")).put("unknown", 1));
        assertTrue(effect.getString("id").startsWith("custom_"));
        assertEquals("Sparks", effect.getString("name"));
        assertEquals("#FF00AA", effect.getJSONArray("colors").getString(0));
        assertEquals("dot", effect.getString("shape"));
        assertEquals(90, effect.getInt("count"));
        assertEquals(173, effect.getLong("seed"));
        assertEquals(true, effect.getBoolean("twinkle"));
        assertEquals(false, effect.has("unknown"));
    }

    @Test public void refusesWhatItCannotDraw() throws Exception {
        refused("{\"name\":\"\"}", "Effect name must be 1\u2013120 characters");
        refused("{\"name\":\"" + "x".repeat(121) + "\"}", "Effect name must be 1\u2013120 characters");
        refused("{\"shape\":\"cube\"}", "shape must be dot, star, heart or streak");
        refused("{\"colors\":[]}", "Choose 1\u201312 colors");
        refused("{\"colors\":[\"#fff\"]}", "Colors must be #RRGGBB");
        refused("{\"colors\":[\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\",\"#000000\"]}", "Choose 1\u201312 colors");
        refused("{\"seed\":1.5}", "seed must be a safe integer");
        refused("{\"count\":2.5}", "count must be an integer");
        refused("{\"count\":241}", "count must be 1.0\u2013240.0");
        refused("{\"twinkle\":\"true\"}", "twinkle must be a boolean");
        refused("{\"glow\":1}", "glow must be a boolean");
    }

    private static void refused(String input, String message) throws Exception {
        try {
            CustomEffects.validate(new JSONObject(input));
            fail(message);
        } catch (IllegalArgumentException error) {
            assertEquals(message, error.getMessage());
        }
    }
}

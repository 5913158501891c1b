/*
 * Checks DataStore on its own: the rules for making API tokens, how a presented token is
 * authenticated or rejected, what a token listing hides, and which settings keys are kept and
 * persisted. Each test method gets a new store, since JUnit builds a new test instance per method.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private final DataStore store;

    public DataStoreTest() throws Exception { store = new DataStore(RuntimeEnvironment.getApplication()); }

    @Test public void makesTokensOnlyUnderItsRules() throws Exception {
        // No token can be made until a folder is granted, so this refusal comes before the other
        // checks.
        Harness.refused("Choose an Android media folder first", () -> store.createToken(new JSONObject()));
        store.updateSettings(new JSONObject().put("grantedTree", Harness.TREE));
        Harness.refused("scope must be media or device", () -> store.createToken(new JSONObject().put("scope", "admin")));
        Harness.refused("Confirm device access first", () -> store.createToken(new JSONObject().put("scope", "device")));
        // Expiry accepts only 7 days or null; 30 is refused.
        Harness.refused("Expiry must be 7 days or null", () -> store.createToken(new JSONObject().put("expiresInDays", 30)));
        JSONObject week = store.createToken(new JSONObject().put("scope", "device").put("deviceConsent", true).put("expiresInDays", 7));
        // 7 days is 7 × 24 × 60 × 60 × 1000 = 604800000 ms after creation.
        assertEquals(7L * 24 * 60 * 60 * 1000, week.getLong("expiresAt") - week.getLong("createdAt"));
        assertEquals(46, week.getString("token").length());
        // The reply carries the plain token but not its hash.
        assertFalse(week.has("hash"));
        // An explicit null means no expiry, and a missing scope defaults to media.
        JSONObject never = store.createToken(new JSONObject().put("expiresInDays", JSONObject.NULL));
        assertTrue(never.isNull("expiresAt"));
        assertEquals("media", never.getString("scope"));

        assertEquals("device", store.authenticate(week.getString("token")).getString("scope"));
        assertEquals(Harness.TREE, store.authenticate(never.getString("token")).getString("grantedTree"));
        // A changed token or a short one returns null rather than throwing.
        assertNull(store.authenticate(week.getString("token") + "x"));
        assertNull(store.authenticate("vk_short"));
        // Moving expiresAt one millisecond into the past through the raw store makes the same
        // token fail.
        JSONObject expired = store.find("tokens", week.getString("id")).put("expiresAt", System.currentTimeMillis() - 1);
        store.upsert("tokens", expired);
        assertNull(store.authenticate(week.getString("token")));
        JSONObject listed = store.publicTokens().getJSONObject(0);
        // Listings hide both the hash and the granted folder.
        assertFalse(listed.has("hash") || listed.has("grantedTree"));
    }

    @Test public void changesOnlyTheFourSettings() throws Exception {
        JSONObject settings = store.updateSettings(new JSONObject().put("language", "tr").put("outputFolder", "content://x")
            .put("outputTree", "content://t").put("grantedTree", "content://g").put("admin", true));
        assertEquals("tr", settings.getString("language"));
        assertEquals("content://g", settings.getString("grantedTree"));
        assertFalse(settings.has("admin"));
        // A second DataStore on the same application still sees the language, so settings are
        // persisted, not only held in memory.
        assertEquals("tr", new DataStore(RuntimeEnvironment.getApplication()).settings().getString("language"));
    }
}

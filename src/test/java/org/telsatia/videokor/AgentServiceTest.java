/*
 * Checks the foreground service the engine starts for background API access: it starts once a
 * token exists, shows a notification in the chosen language, and its stop action ends both the
 * service and the engine. The service is built by Robolectric from the very intent the engine
 * sent, and later intents are passed to onStartCommand by hand, as Android would deliver them,
 * with rising start ids.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
    private Harness phone;

    @Before public void start() throws Exception { phone = new Harness(); }

    @Test public void startsWithATokenAndStopsTheEngineFromItsNotification() throws Exception {
        // A granted folder is needed before a token can be made, and making the token is what asks
        // for the service.
        phone.engine.store.updateSettings(new JSONObject().put("grantedTree", Harness.TREE).put("language", "de"));
        phone.engine.dispatch("createToken", new JSONObject().put("scope", "media"));
        AgentService service = startedService();
        Harness.idle();
        assertTrue(phone.engine.apiInfo().getBoolean("backgroundService"));
        Notification notification = notification();
        assertEquals("Agent verf\u00fcgbar \u2022 lokale API", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stoppen", notification.actions[0].title);

        // The stop button's PendingIntent wraps an ordinary intent; passing it to onStartCommand
        // acts as a tap on the button.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 2);
        Harness.idle();
        // Stopping must end the service, mark the engine inactive, clear the notification and
        // leave the engine refusing exports with this message.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(phone.engine.apiInfo().getBoolean("active"));
        assertEquals(0, shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        Harness.refused("Agent service stopped; reopen the app to resume", () -> phone.engine.startExport(new JSONObject().put("projectId", "p")));
    }

    @Test public void showsTheChosenLanguageWithEnglishForTheRest() throws Exception {
        phone.engine.enableBackground();
        AgentService service = startedService();
        Harness.idle();
        assertEquals("\u0418\u0418-\u0430\u0433\u0435\u043d\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u2022 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0439 API",
            notification().extras.getString(Notification.EXTRA_TEXT));
        // Each settings change starts the service again; that intent is passed in so the
        // notification text is rebuilt.
        phone.engine.dispatch("updateSettings", new JSONObject().put("language", "uz"));
        service.onStartCommand(shadowOf(phone.app).getNextStartedService(), 0, 2);
        assertEquals("Agent mavjud \u2022 mahalliy API", notification().extras.getString(Notification.EXTRA_TEXT));
        phone.engine.dispatch("updateSettings", new JSONObject().put("language", "fr"));
        service.onStartCommand(shadowOf(phone.app).getNextStartedService(), 0, 3);
        // fr has no text of its own, so both the text and the action title fall back to English.
        assertEquals("Agent available \u2022 local API", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop", notification().actions[0].title);
    }

    /** Starts the service that the engine asked for, as Android would. */
    private AgentService startedService() {
        Intent intent = shadowOf(phone.app).getNextStartedService();
        assertEquals(AgentService.class.getName(), intent.getComponent().getClassName());
        // create followed by startCommand with start id 1 matches Android's first delivery; the
        // tests use 2 and 3 for later ones.
        ServiceController<AgentService> controller = Robolectric.buildService(AgentService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private Notification notification() {
        // The service's notification is taken as the first one posted.
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }
}

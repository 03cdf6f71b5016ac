/*
 * Tests the push side on Robolectric. Services are built with Robolectric.buildService and driven
 * by calling onTokenRefresh or onMessageReceived directly. The results are read from PushManager,
 * RegistrationStore, the shadow NotificationManager, broadcast intents and the fake server's pt
 * and pr events. FirebaseInstanceId here keeps one random token per process, so every expected
 * token is read back from it and never written as a literal.
 */
package com.eltenix.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.eltenix.ServerTestBase;
import com.eltenix.push.logic.DTDFcmInstanceIdService;
import com.eltenix.push.logic.DTDFcmMessagingService;
import com.eltenix.push.messaging.MetricsQueue;
import com.eltenix.push.messaging.RegistrationStore;
import com.eltenix.push.payload.NotificationData;
import com.eltenix.push.payload.event.DeviceIdSendEvent;
import com.eltenix.resources.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.javascript.UtilsHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push half: the token, the registration, and the received pushes. */
public class PushTest extends ServerTestBase {

    @Test
    public void refreshedTokenGoesToTheAppsCallbackIsSavedAndReachesTheWorker() {
        final String[] received = new String[1];
        PushManager.getInstance().setCallback(new PushCallback() {
            @Override
            public void onTokenReceived(String token) {
                received[0] = token;
            }

            @Override
            public void onError(String error) {
            }
        });
        startGame();
        // The refresh comes after startGame, so the token can go out in the next send.
        Robolectric.buildService(DTDFcmInstanceIdService.class).create().get().onTokenRefresh();
        sendNow();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, received[0]);
        // With a callback set, PushManager is expected to hand the token over and keep none. The
        // next test shows it keeping the token when no callback is set.
        assertNull(PushManager.getInstance().getToken());
        assertEquals(token, RegistrationStore.getRegistrationId(app));
        assertEquals(token, events("pt").get(0).optString("token"));
    }

    @Test
    public void queuedTokensBeforeTheSdkRunsKeepTheLatestAndPushManagerKeepsTheTokenWithoutCallback() {
        // An old token is queued before the SDK starts. After the refresh and start, one pt event
        // goes out, carrying the new token, so the later token wins.
        MetricsQueue.enqueue(app, new DeviceIdSendEvent("old-token"));
        Robolectric.buildService(DTDFcmInstanceIdService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PushManager.getInstance().getToken());
        startGame();
        sendNow();

        assertEquals(1, events("pt").size());
        assertEquals(token, events("pt").get(0).optString("token"));
    }

    @Test
    public void goingToTheBackgroundRegistersATokenTheServerHasNotGotOnce() {
        startGame();
        // Stopping the activity alone is expected to register the token the server lacks.
        activity.pause().stop();
        sendNow();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), events("pt").get(0).optString("token"));

        activity.restart().resume();
        // Once the server has the token, a second stop sends no further pt event.
        activity.pause().stop();
        UtilsHelper.dvdCustomEvent("afterSecondStop", "");
        sendNow();
        assertEquals(1, events("pt").size());
    }

    @Test
    public void receivedPushIsShownAndReported() throws Exception {
        startGame();
        // _k sets push id 7, _led the light colour and _interactive the buttons.
        receive("_k", "7", "title", "Sale", "alert", "50% off", "_led", "ff0000", "_interactive", "{\"buttons\":[{\"id\":\"b1\",\"text\":\"Open\",\"_u\":\"https://example.org\"}]}");
        ShadowNotificationManager notifications = shadowOf(manager());
        await(() -> notifications.size() == 1);
        sendNow();

        Notification notification = notifications.getNotification(7);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("_eltenix", notification.getChannelId());
        assertEquals("Notifications", manager().getNotificationChannel("_eltenix").getName());
        assertEquals(R.drawable.ic_eltenix_notification, notification.getSmallIcon().getResId());
        assertEquals("Open", notification.actions[0].title);
        // A six-digit _led value is expected to gain full alpha: ff0000 becomes 0xffff0000.
        assertEquals(0xffff0000, notification.ledARGB);
        assertEquals(7, events("pr").get(0).getInt("pushId"));

        // A second push with a different id (10) checks that notification 7 keeps its own click
        // intent, which still carries push 7.
        receive("_k", "10", "title", "Later", "alert", "more");
        await(() -> notifications.size() == 2);
        Intent click = shadowOf(notifications.getNotification(7).contentIntent).getSavedIntent();
        assertEquals(7, ((NotificationData) click.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE")).getPushId());
    }

    @Test
    public void hiddenPushShowsNothingAndIsHandedToTheApp() throws Exception {
        startGame();
        // With _h set, no notification is expected. The push data, including the extra x, is
        // broadcast to the app instead.
        receive("_k", "8", "_h", "true", "x", "1");
        await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        sendNow();

        assertEquals(0, shadowOf(manager()).size());
        Intent intent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.eltenix.android.push.CLICKED", intent.getAction());
        NotificationData handed = (NotificationData) intent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE");
        assertEquals("1", handed.getExtras().get("x"));
        assertEquals(8, events("pr").get(0).getInt("pushId"));
    }

    @Test
    public void pushWithoutTitleTakesTheAppNameAndABadLedLeavesTheLightsOff() {
        startGame();
        // Without a title the app name is shown. An unreadable _led gives colour 0, so the light
        // stays off.
        receive("_k", "9", "alert", "hi", "_led", "not-a-colour");
        ShadowNotificationManager notifications = shadowOf(manager());
        await(() -> notifications.size() == 1);

        Notification notification = notifications.getNotification(9);
        assertEquals("ElteNix", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, notification.ledARGB);
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Pairs alternate key and value. An odd count throws when pairs[i + 1] runs past the end, and
     * a repeated key keeps its last value.
     */
    private void receive(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(DTDFcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }
}

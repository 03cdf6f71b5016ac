/*
 * Process-wide holder of the app's push callback and of a token the app has not yet taken.
 * register compares the current Firebase token with the saved registration and, only on a change,
 * hands it to the app or keeps it, saves it, queues a send event for the worker and asks the
 * controller to start the push service. Incoming pushes are turned into received events that are
 * posted to the controller on the main thread, and pushes that show no notification become a click
 * broadcast inside the app. The callback must be set before register for the app to be told
 * directly; otherwise it has to read getToken.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eltenix.core.logic.SdkController;
import com.eltenix.push.messaging.MetricsQueue;
import com.eltenix.push.messaging.PlayServicesChecker;
import com.eltenix.push.messaging.RegistrationStore;
import com.eltenix.push.payload.NotificationData;
import com.eltenix.push.payload.event.DeviceIdSendEvent;
import com.eltenix.push.payload.event.PushReceivedEvent;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The push side of the SDK: the app's callback, the push token and the received pushes.
 */
public final class PushManager {
    /**
     * Created on first use; all state below lives as long as this one instance.
     */
    private static PushManager instance;

    private PushCallback callback;
    /**
     * Set only when register finds a new token while no callback is set; a callback set later can
     * read it through getToken.
     */
    private String token;

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public PushCallback getCallback() {
        return callback;
    }

    public void setCallback(PushCallback callback) {
        this.callback = callback;
    }

    /**
     * Keeps the token when the app has no callback to take it.
     */
    public void storeToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * With Play services, takes the current token; one that differs from the saved registration is
     * handed to the app, saved and queued for the worker.
     */
    public void register(Context context) {
        // Without Play services nothing is read, saved or queued.
        if (!PlayServicesChecker.checkPlayServices(context, callback)) {
            return;
        }
        // A null token returns with nothing saved, so a later register can still pick it up.
        String current = FirebaseInstanceId.getInstance().getToken();
        // An unchanged token returns early, so repeated calls do not hand out or queue the same
        // token again.
        if (current == null || current.equals(RegistrationStore.getRegistrationId(context))) {
            return;
        }
        if (callback != null) {
            callback.onTokenReceived(current);
        } else {
            storeToken(current);
        }
        // Saved only after the app was told, so an exception thrown by the callback leaves the
        // token unsaved and a later register tries again.
        RegistrationStore.saveRegistrationId(context, current);
        // Queuing goes through the persistent queue, keyed by the context, rather than straight to
        // the controller.
        MetricsQueue.enqueue(context, new DeviceIdSendEvent(current));
        SdkController.getInstance().initPushService();
    }

    /**
     * Reports every received push by its id, on the main thread like the SDK's other calls.
     */
    public void onMessage(NotificationData data) {
        // The event is built on the calling thread, so the push id is read there before the post.
        final PushReceivedEvent event = new PushReceivedEvent(data.getPushId());
        // A Handler on the main looper makes addEvent run on the main thread, whatever thread the
        // push arrived on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SdkController.getInstance().addEvent(event);
            }
        });
    }

    /**
     * Hands a push that shows nothing to the app, as a click on it would: a broadcast with the
     * payload and the button id, if any.
     */
    public void onHiddenMessage(Context context, NotificationData data, String buttonId) {
        Intent intent = new Intent();
        // setPackage limits the broadcast to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.setAction("com.eltenix.android.push.CLICKED");
        intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", data);
        // buttonId may be null, which puts a null extra that receivers must allow for.
        intent.putExtra("com.eltenix.android.BUTTON_ID", buttonId);
        context.sendBroadcast(intent);
    }
}

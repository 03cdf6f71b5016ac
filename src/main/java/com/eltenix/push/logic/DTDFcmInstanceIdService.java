/*
 * Handles a refreshed Firebase instance-ID token. The token goes to the registered PushCallback,
 * or to PushManager when no callback is set. It is then saved through RegistrationStore and queued
 * as a DeviceIdSendEvent for metrics, and initPushService runs.
 */
package com.eltenix.push.logic;

import com.eltenix.core.logic.SdkController;
import com.eltenix.push.PushCallback;
import com.eltenix.push.PushManager;
import com.eltenix.push.messaging.MetricsQueue;
import com.eltenix.push.messaging.RegistrationStore;
import com.eltenix.push.payload.event.DeviceIdSendEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/** FCM service that processes push tokens. */
public class DTDFcmInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        dispatchToken(token);
        persistToken(token);
    }

    private void dispatchToken(String token) {
        // With no callback registered yet, PushManager holds the token instead, so it is not
        // dropped.
        PushCallback callback = PushManager.getInstance().getCallback();
        if (callback != null) {
            callback.onTokenReceived(token);
        } else {
            PushManager.getInstance().storeToken(token);
        }
    }

    private void persistToken(String token) {
        RegistrationStore.saveRegistrationId(this, token);
        MetricsQueue.enqueue(this, new DeviceIdSendEvent(token));
        SdkController.getInstance().initPushService();
    }
}

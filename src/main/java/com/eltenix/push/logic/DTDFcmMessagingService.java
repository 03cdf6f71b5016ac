/*
 * Passes each incoming FCM message's data map to a new PushNotificationTask.
 */
package com.eltenix.push.logic;

import com.eltenix.push.messaging.PushNotificationTask;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** FCM service that receives pushes and shows them. */
public class DTDFcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The task gets this service as its context and only the key-value data; the message's
        // notification part is not passed on.
        new PushNotificationTask().execute(this, message.getData());
    }
}

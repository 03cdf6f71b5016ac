/*
 * Turns an incoming push payload into a system notification on a background thread.
 * showNotification converts the payload to a string map, wraps it in NotificationData and tells
 * PushManager about every message; hidden messages go to onHiddenMessage and are not shown.
 * Visible ones get a builder on the message's channel or the '_eltenix' fallback, are styled by
 * NotificationConfigurer with the saved push settings, and get a tap intent that is broadcast back
 * inside the app with the data attached.
 */
package com.eltenix.push.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.eltenix.resources.ResourceIds;
import com.eltenix.core.utils.StorageHelper;
import com.eltenix.core.utils.log.Logger;
import com.eltenix.push.PushManager;
import com.eltenix.push.logic.PushSettings;
import com.eltenix.push.logic.action.NotificationConfigurer;
import com.eltenix.push.payload.NotificationData;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationTask extends AsyncTask {

    private PendingIntent buildContentPendingIntent(Context context, Intent intent, int pushId) {
        // The push id is the request code, so each notification keeps its own message. A later
        // message with the same push id puts its extras in that one (FLAG_UPDATE_CURRENT).
        return PendingIntent.getBroadcast(context, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent buildClickIntent(Context context) {
        // The broadcast is limited to this app's package, so only its own receivers get the click.
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("com.eltenix.android.push.CLICKED");
        return intent;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> toMap(Object src) {
        HashMap<String, String> result = new HashMap<String, String>();

        if (src instanceof Bundle) {
            Bundle bundle = (Bundle) src;
            for (String key : bundle.keySet()) {
                result.put(key, String.valueOf(bundle.get(key)));
            }
        } else {
            result = new HashMap<String, String>((Map<String, String>) src);
        }
        return result;
    }

    protected Notification showNotification(Object... objects) {
        // Expects a Context at index 0 and a Bundle or string map at index 1.
        Context context = (Context) objects[0];
        Map<String, String> payload = toMap(objects[1]);
        NotificationData data = new NotificationData(payload);
        int pushId = data.getPushId();

        Logger.debug("DTDPushMessages", "Message: " + data);

        PushManager.getInstance().onMessage(data);

        if (data.isHidden()) {
            PushManager.getInstance().onHiddenMessage(context, data, null);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Push settings saved under 'PS' are handed to NotificationConfigurer below.
            PushSettings pushSettings = StorageHelper.loadObject(context, PushSettings.class, "PS", false);

            // Returns before anything is shown when the system gives no notification manager.
            if (notificationManager == null) {
                Log.e("ElteNix", "notificationManager is null");
                return null;
            }

            Intent clickIntent = buildClickIntent(context);
            Notification notification;
            if (clickIntent != null) {
                clickIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", data);

                String channelId = data.getChannelId();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // On API 26+ the fallback channel "_eltenix" is created once, and an existing
                    // one is reused as is.
                    if(notificationManager.getNotificationChannel("_eltenix") == null) {
                        NotificationChannel defaultNotificationChannel = new NotificationChannel(
                                "_eltenix",
                                context.getString(ResourceIds.StringIds.default_notification_channel_name),
                                NotificationManager.IMPORTANCE_DEFAULT
                        );

                        notificationManager.createNotificationChannel(defaultNotificationChannel);
                    }
                }

                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A missing channel id, or one not registered with the system, falls back to
                    // '_eltenix', which the block above has made sure exists.
                    if (channelId == null || notificationManager.getNotificationChannel(channelId) == null) {
                        builder = new Notification.Builder(context, "_eltenix");
                    } else {
                        builder = new Notification.Builder(context, channelId);
                    }
                } else {
                    //noinspection deprecation
                    builder = new Notification.Builder(context);
                }

                new NotificationConfigurer(context).configure(builder, data, pushSettings);

                builder.setContentIntent(buildContentPendingIntent(context, clickIntent, pushId));

                // getNotification is the way to build before API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }

                // Auto-cancel removes the notification when the user taps it.
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

                // Because the push id is also the notification id, a message with an id already on
                // screen replaces that notification.
                notificationManager.notify(pushId, notification);
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return showNotification(objects);
    }
}

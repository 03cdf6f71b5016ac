/*
 * Fills an Android Notification.Builder from one push's NotificationData and the app's
 * PushSettings. configure stores the builder, data and settings in fields, then runs a fixed
 * sequence of apply steps. Each step reads one group of payload values and sets the matching
 * builder property, skipping features the running API level lacks. Each configure call overwrites
 * the fields, so the helpers only ever see the latest call's arguments. Large icons and banners
 * given as http(s) URLs are downloaded on the calling thread, so configure blocks on the network.
 */
package com.eltenix.push.logic.action;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.eltenix.core.utils.log.Logger;
import com.eltenix.push.logic.PushSettings;
import com.eltenix.push.messaging.ResourceUtils;
import com.eltenix.push.payload.NotificationData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class NotificationConfigurer {
    private Notification.Builder builder;
    private Context context;
    private NotificationData data;
    private PushSettings config;

    public NotificationConfigurer(Context context) {
        this.context = context;
    }

    /**
     * Looks up a drawable by name through ResourceUtils; a null name is passed on as null.
     * BitmapFactory returns null when the id cannot be decoded into a bitmap.
     */
    private Bitmap loadIcon(String ico) {
        Bitmap bmpIcon;
        int resId;
        if (ico != null) {
            resId = ResourceUtils.getResourceId(context, "drawable", ico);
        } else {
            resId = ResourceUtils.getResourceId(context, "drawable", null);
        }
        bmpIcon = BitmapFactory.decodeResource(context.getResources(), resId);
        return bmpIcon;
    }

    private void applyGroup() {
        String id = data.getGroup();
        // Notification groups need API 20 (KITKAT_WATCH). Pushes without a "_group" key stay
        // ungrouped.
        if (id != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroup(id);
        }
    }

    private void applyAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
    }

    /**
     * Opens an HttpURLConnection and decodes the response stream synchronously. Any IOException,
     * such as a malformed URL or a failed connection, yields null.
     */
    private Bitmap downloadBitmap(String url) {
        Logger.debug("ElteNix", "Try to load '" + url + "'");

        try {
            URL targetUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) targetUrl.openConnection();

            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            return BitmapFactory.decodeStream(input);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void applyBadge() {
        int number = data.getBadgeNumber();
        // -1 means the payload has no "badge" key, and then the count is left untouched. From API
        // 26 the badge icon type is also set; it defaults to 0.
        if(number >= 0) {
            builder.setNumber(number);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setBadgeIconType(data.getBadgeIconType());
            }
        }
    }

    private void applyVibration() {
        // Android reads the array as alternating off/on durations in ms: no delay, 100 ms buzz, no
        // pause, 100 ms buzz. The single 0 gives no vibration.
        if (data.isVibrationEnabled()) builder.setVibrate(new long[]{0, 100, 0, 100});
        else builder.setVibrate(new long[]{0});
    }

    private void applyColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String colorString = data.getColor();
            if (colorString != null) {
                try {
                    // Parses the hex RGB string and forces an opaque alpha byte, so "ff8800"
                    // becomes 0xffff8800. A value that fails to parse, such as one with a leading
                    // '#', leaves the color unset.
                    int color = 0xff000000 | Integer.parseInt(colorString, 16);
                    builder.setColor(color);
                } catch (Exception ex) {
                }
            }
        }
    }

    private void applyPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String priority = data.getPriorityName();
            // Only "high", in any case, raises the priority. Anything else, including a missing
            // value, sets the default priority.
            if (priority != null && priority.equalsIgnoreCase("high")) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }
    }

    private void applyActions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
        List<ActionButton> buttons = data.getButtons();
        // Each button gets request code startID + index, so its PendingIntent differs from its
        // siblings'. The random base makes clashes with other notifications' buttons unlikely, and
        // an int overflow simply wraps.
        int startID = (new Random()).nextInt();
        int index = 0;
        for (ActionButton button : buttons) {
            Intent i = new Intent();
            i.setPackage(context.getPackageName());
            i.setAction("com.eltenix.android.push.CLICKED");
            // The receiver gets the whole serialized payload plus the id of the tapped button.
            i.putExtra("com.eltenix.android.MESSAGE_BUNDLE", data);
            i.putExtra("com.eltenix.android.BUTTON_ID", button.getId());
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent. FLAG_ONE_SHOT
            // lets it fire only once.
            PendingIntent pi = PendingIntent.getBroadcast(context, startID + index, i,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            int icon = ResourceUtils.getResourceId(context, "drawable", button.getIcon());
            String text = button.getText();
            // Below API 23 the icon-id form of addAction is used; from 23 a Notification.Action is
            // built instead. The inner JELLY_BEAN check always holds here because of the early
            // return above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    builder.addAction(icon, text, pi);
            } else {
                Notification.Action action = new Notification.Action.Builder(icon, text, pi).build();
                builder.addAction(action);
            }
            index++;
        }
    }

    private void applyLights() {
        int ledColor = data.getLedColor();
        int onMs = data.getLedOnMs();
        int offMs = data.getLedOffMs();
        // A ledColor of 0 comes from a missing or unparsable "_led" value, and then the lights are
        // left alone. The on/off times fall back to 1000 ms each.
        if (ledColor != 0) {
            builder.setLights(ledColor, onMs, offMs);
        }
    }

    private void applySmallIcon() {
        builder.setSmallIcon(data.resolveIconId(context, config.getSmallIconResId()));
    }

    private void applyLargeIcon() {
        Bitmap bmpIcon;
        String imageName = data.getLargeIcon();
        if (imageName == null) {
            if(config.getLargeIconResId() != 0) {
                int resId = config.getLargeIconResId();
                bmpIcon = BitmapFactory.decodeResource(context.getResources(), resId);
                builder.setLargeIcon(bmpIcon);
            }
            return;
        } else {
            if (imageName.contains("http://") || imageName.contains("https://")) {
                bmpIcon = downloadBitmap(imageName);
            } else {
                bmpIcon = loadIcon(imageName);
            }
        }
        if (bmpIcon == null) {
            bmpIcon = loadIcon(null);
        }
        builder.setLargeIcon(bmpIcon);
    }

    private void applySound() {
        // getSoundUri caches its result inside NotificationData. A push without "sound" leaves the
        // builder's sound unset.
        Uri soundUri = data.getSoundUri(context);
        if (soundUri != null) {
            builder.setSound(soundUri);
        }
    }

    private void applyContentText() {
        builder.setContentText(data.getAlert());
    }

    private void applyContentTitle() {
        builder.setContentTitle(data.getTitle(context));
    }

    private void applyBigStyle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;

        String bannerUrl = data.getBannerUrl();
        // When "_banner" is present, the downloaded picture is shown expanded with the alert as
        // its summary. Otherwise the alert is shown as expandable big text.
        if (bannerUrl != null) {
            Bitmap banner = downloadBitmap(bannerUrl);
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(banner).
                    setSummaryText(data.getAlert()));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(data.getAlert()));
        }
    }

    public void configure(Notification.Builder builder, NotificationData data, PushSettings config) {
        // These assignments must come first, because every apply helper below reads data, builder
        // and config from the fields.
        this.data = data;
        this.builder = builder;
        this.config = config;
        builder.setAutoCancel(true);

        applySmallIcon();
        applyLargeIcon();
        applyAutoCancel(true);
        applyContentTitle();
        applyContentText();
        applySound();
        applyBigStyle();
        applyLights();
        applyActions();
        applyPriority();
        applyColor();
        applyVibration();
        applyBadge();
        applyGroup();
    }
}

/*
 * Wraps a push's flat string-to-string payload map and turns its keys into typed notification
 * settings, each read from the map on demand. Most getters fall back to a default when a value is
 * missing or malformed. The sound URI, action type and extras map are computed once and cached in
 * fields. Because soundUri is transient, a deserialized copy resolves it again. RESERVED_KEYS
 * separates the SDK's control keys from the app's own extras returned by getExtras.
 */
package com.eltenix.push.payload;

import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.eltenix.push.logic.action.ActionButton;
import com.eltenix.push.logic.action.ActionType;
import com.eltenix.push.messaging.ResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains push payload data passed by pushes.
 */
public class NotificationData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These are the keys the SDK consumes, including the ActionType keys and the google.* fields
     * Firebase adds. Every other key counts as an app extra.
     */
    private static final HashSet<String> RESERVED_KEYS = new HashSet<>(
            Arrays.asList("_k", "title", "alert", "icon", "_largeIcon", "sound",
                    "tag", "color", "priority", "_interactive", "_led", "_onMs", "_offMs", "_banner",
                    "_h", "collapse_key", "_vibration", "_api", "_channel_id", "badge", "_badge_icon_type", ActionType.URL.getValue(),
                    ActionType.SHARE.getValue(), ActionType.DEEPLINK.getValue(), "google.sent_time", "google.message_id"));

    /**
     * The caller's map is stored by reference, not copied.
     */
    private Map<String, String> data;
    private Map<String, String> extras;
    private ActionType actionType;

    /**
     * Transient, so it is left out of serialization and rebuilt by getSoundUri after
     * deserialization.
     */
    private transient Uri soundUri;
    /**
     * Set by markDisplayed. Unlike soundUri, this flag is serialized with the payload.
     */
    private boolean displayed;

    /**
     * Construct an instance of NotificationData
     *
     * @param data push payload
     */
    public NotificationData(Map<String, String> data) {
        this.data = data;
    }

    public int getBadgeIconType() {
        if (data.get("_badge_icon_type") != null) return Integer.parseInt(data.get("_badge_icon_type"));
        else return 0;
    }

    /**
     * Resolves the icon resource id.
     *
     * @param context application context
     * @param defId   resource id by default
     */
    public int resolveIconId(Context context, int defId) {
        // An "icon" name is looked up as a drawable; otherwise defId is used. The id is then
        // checked with getResourceName, which throws for an unknown id, and that sets it to 0. An
        // id of 0 falls back to ResourceUtils' lookup with a null name.
        String icon = data.get("icon");
        int iconId;
        if (icon != null) {
            iconId = ResourceUtils.getResourceId(context, "drawable", icon);
        } else {
            iconId = defId;
        }
        try {
            String resourceName = context.getResources().getResourceName(iconId);
            if (resourceName == null) {
                iconId = 0;
            }
        } catch (Exception ex) {
            iconId = 0;
        }
        Log.d("TAG", "iconId " + iconId);
        if(iconId == 0) {
            iconId = ResourceUtils.getResourceId(context, "drawable", null);
        }

        return iconId;
    }

    /**
     * Returns push's title. If push doesn't have a title getTitle returns app's title.
     *
     * @param context application context
     */
    public String getTitle(Context context) {
        String title = data.get("title");
        if (title == null) {
            try {
                Resources resources = context.getResources();
                // Falls back to the app's "app_name" string resource. If that lookup fails, the
                // title stays null.
                CharSequence applicationLabel = resources.getText(resources.getIdentifier(
                        "app_name", "string", context.getPackageName()));
                title = applicationLabel.toString();
            } catch (Exception ignored) {
            }
        }
        return title;
    }

    /**
     * Returns push's id.
     */
    public int getPushId() {
        try {
            // A missing or non-numeric "_k" value gives 0.
            return Integer.parseInt(data.get("_k"));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns push's sound uri.
     *
     * @param context application context
     */
    public Uri getSoundUri(Context context) {
        // Only a resolved URI is cached. A push without "sound" returns null on every call.
        if (soundUri != null) {
            return soundUri;
        }
        String sound = data.get("sound");
        if (sound == null) {
            return null;
        }

        int resId = ResourceUtils.getResourceId(context, "raw", sound);
        if (resId == 0 || sound.equalsIgnoreCase("default")) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        } else {
            String packageName = context.getPackageName();
            soundUri = Uri.parse("android.resource://" + packageName + "/" + resId);
        }
        return soundUri;
    }

    /**
     * Returns push's message.
     */
    public String getAlert() {
        return data.get("alert");
    }

    /**
     * Returns push's large icon.
     */
    public String getLargeIcon() {
        return data.get("_largeIcon");
    }

    /**
     * Returns group key.
     */
    public String getGroup() {
        return data.get("_group");
    }

    /**
     * Returns notification color
     */
    public String getColor() {
        return data.get("color");
    }

    /**
     * Returns big picture url.
     */
    public String getBannerUrl() {
        return data.get("_banner");
    }

    /**
     * Returns push's action type {ActionType}.
     */
    public ActionType getActionType() {
        // Uses the same key order as ActionButton: "_u", then "_s", then "_d". The first match is
        // cached. A push with none of the keys returns null and is checked again on the next call.
        if (actionType != null) return actionType;
        if (data.get(ActionType.URL.getValue()) != null) actionType = ActionType.URL;
        else if (data.get(ActionType.SHARE.getValue()) != null) actionType = ActionType.SHARE;
        else if (data.get(ActionType.DEEPLINK.getValue()) != null) actionType = ActionType.DEEPLINK;
        return actionType;
    }

    /**
     * Returns push's action string (url, share, deeplink).
     */
    public String getActionString() {
        if (getActionType() == null) return null;
        // Reads the field directly, because the getActionType call above has just filled it.
        return data.get(actionType.getValue());
    }

    /**
     * Returns push's led color.
     */
    public int getLedColor() {
        try {
            String led = data.get("_led");
            if (led != null) {
                // Same opaque-alpha conversion as color: "00ff00" becomes 0xff00ff00. A missing or
                // malformed value returns 0, which applyLights treats as no LED.
                return 0xff000000 | Integer.parseInt(led, 16);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns push's led on time.
     */
    public int getLedOnMs() {
        try {
            // A missing or non-numeric value gives 1000 ms, as in getLedOffMs.
            return Integer.parseInt(data.get("_onMs"));
        } catch (Exception ignored) {
            return 1000;
        }
    }

    /**
     * Returns push's led off time.
     */
    public int getLedOffMs() {
        try {
            return Integer.parseInt(data.get("_offMs"));
        } catch (Exception ignored) {
            return 1000;
        }
    }

    /**
     * Returns push's priority.
     */
    public String getPriorityName() {
        return data.get("priority");
    }

    /**
     * @return Boolean - flag is push hidden
     */
    public boolean isHidden() {
        // parseBoolean is true only for "true" in any case, so a missing key means not hidden.
        return Boolean.parseBoolean(data.get("_h"));
    }

    /**
     * Returns push's key-value extras.
     */
    public Map<String, String> getExtras() {
        // Built by copying every non-reserved entry. An empty result does not count as cached, so
        // it is rebuilt on every later call.
        if (extras != null && extras.size() > 0) return extras;
        extras = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!RESERVED_KEYS.contains(entry.getKey()))
                extras.put(entry.getKey(), entry.getValue());
        }

        return extras;
    }

    /**
     * Returns push's interactive buttons.
     */
    public List<ActionButton> getButtons() {
        // "_interactive" holds a JSON object whose "buttons" array lists the button objects. The
        // JSON is parsed again on every call. An absent key or array gives an empty list, and a
        // parse error returns whatever buttons were added before it.
        String interactive = data.get("_interactive");

        List<ActionButton> buttons = new ArrayList<>();
        if (interactive != null) {
            try {
                JSONObject json = new JSONObject(interactive);
                JSONArray jsonArray = json.optJSONArray("buttons");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        buttons.add(new ActionButton(jsonArray.optJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buttons;
    }

    /**
     * @return Boolean - flag "_api" of push
     */
    public boolean isApiPush() {
        Object api = data.get("_api");
        // Only the exact lowercase string "true" counts, unlike isHidden's case-insensitive parse.
        return api != null && api.equals("true");
    }

    /**
     * @return Boolean - flag is vibration enabled
     */
    public boolean isVibrationEnabled() {
        // Vibration stays on unless "_vibration" is present and is not "true".
        if (data.get("_vibration") != null) return Boolean.parseBoolean(data.get("_vibration"));
        else return true;
    }

    /**
     * @return id of notification channel
     */
    public String getChannelId() {
        return data.get("_channel_id");
    }

    /**
     * @return number of badge; if return -1, the badge is not set
     */
    public int getBadgeNumber() {
        // -1 signals that the "badge" key is absent, and applyBadge then skips the badge.
        if (data.get("badge") != null) return Integer.parseInt(data.get("badge"));
        return -1;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    /**
     * Marks that pushes has been displayed.
     */
    public void markDisplayed() {
        // Nothing in this class clears the flag once it is set.
        displayed = true;
    }

    /**
     * Tells if push has already been displayed.
     */
    public boolean isDisplayed() {
        return displayed;
    }
}

/*
 * Parses one button object from a push's interactive JSON into a read-only holder of its id, icon
 * name, label, activation mode and action. The action is found by probing the button for the
 * ActionType keys in order: URL, then SHARE, then DEEPLINK. The value under the first key present
 * becomes actionString.
 */
package com.eltenix.push.logic.action;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionButton {

    private String id;
    private String icon;
    private String text;
    private ActionType actionType;
    /**
     * value of actionType tag
     */
    private String actionString;
    private String activationMode;

    public ActionButton(JSONObject button) {
        try {
            // optString turns a missing key into an empty string, so these four fields hold ""
            // rather than null when absent.
            id = button.optString("id");
            icon = button.optString("icon");
            text = button.optString("text");
            activationMode = button.optString("activationMode");
            // A button carrying both "_u" and "_d" is treated as URL. With none of the three keys,
            // actionType and actionString stay null.
            if (button.has(ActionType.URL.getValue())) actionType = ActionType.URL;
            else if (button.has(ActionType.SHARE.getValue())) actionType = ActionType.SHARE;
            else if (button.has(ActionType.DEEPLINK.getValue())) actionType = ActionType.DEEPLINK;
            if (actionType != null) actionString = button.getString(actionType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getActionString() {
        return actionString;
    }

    /**
     * The match ignores case, so "Background" counts. A missing mode is "", which gives false.
     */
    public boolean isBackgroundActivation() {
        return activationMode.equalsIgnoreCase("background");
    }

    @Override
    public String toString() {
        return "ActionButton{" +
                "id='" + id + '\'' +
                ", icon='" + icon + '\'' +
                ", text='" + text + '\'' +
                ", actionType=" + actionType +
                ", actionString='" + actionString + '\'' +
                ", activationMode=" + activationMode +
                '}';
    }
}

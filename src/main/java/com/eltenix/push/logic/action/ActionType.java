package com.eltenix.push.logic.action;

/**
 * Action types of pushes (url, share, deeplink).
 */
public enum ActionType {
	/**
	 * These codes are the payload keys for each action and also appear in NotificationData's
	 * reserved keys.
	 */
	URL("_u"), SHARE("_s"), DEEPLINK("_d");

	private String value;

	private ActionType(String value) {
		this.value = value;
	}

	/**
	 * Returns key for extras of push message.
	 */
	public String getValue() {
		return value;
	}
}

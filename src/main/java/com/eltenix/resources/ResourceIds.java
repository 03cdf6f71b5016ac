/*
 * Exposes an R string id under a nested class, as a static field.
 */
package com.eltenix.resources;

/**
 * The SDK's resource ids, as aapt gives them in R.
 */
public final class ResourceIds {

	public static final class StringIds {
		public static final int default_notification_channel_name = R.string.default_notification_channel_name;
	}
}

/*
 * Returns the device id, generating and saving it on first use and reading it back afterwards. The
 * method is synchronized on the class, so concurrent first calls in one process produce one id.
 */
package com.eltenix.core.identity.device;

import android.content.Context;

import com.eltenix.core.utils.StorageHelper;

import java.io.File;
import java.util.UUID;

/**
 * The device id: generated once and kept in the app's files, so it stays the same across starts.
 */
public final class DeviceIds {
	private static final String FILE_NAME = "eltenix_device_id";

	public static synchronized String getDeviceId(Context context) {
		String id = StorageHelper.readString(new File(context.getFilesDir(), FILE_NAME));
		// A missing file reads as null, so a new random UUID is made and written.
		if (id == null) {
			id = UUID.randomUUID().toString();
			StorageHelper.writeString(context, FILE_NAME, id);
		}
		return id;
	}
}

/*
 * Checks SDK start arguments: returns false without logging if the given initializer is already
 * ready; otherwise it logs the first failed check (API level, context, app key, secret key) and
 * returns whether none failed.
 */
package com.eltenix.core.logic.startup;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class InitValidator {

    public boolean validateInit(Context context, String appKey, String secretKey, SdkInitializer initializer) {
        if (initializer != null && initializer.isReady()) return false;

        String error = null;
        // Only the first failing check is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            error = "Device api < ICE_CREAM_SANDWICH, sdk take off";
        else if (context == null)
            error = "Context is null";
        else if (appKey == null || appKey.equals(""))
            error = "Application key is null or empty";
        else if (secretKey == null || secretKey.equals(""))
            error = "Secret key is null or empty";

        boolean hasError = error != null;
        if (hasError) Log.e("ElteNix", error);

        return !hasError;
    }
}

/*
 * Reports whether Google Play services are usable on this device: a non-success code, an Exception
 * or an Error makes it log, pass a message to the optional callback and return false.
 */
package com.eltenix.push.messaging;

import android.content.Context;

import com.eltenix.core.utils.log.Logger;
import com.eltenix.push.PushCallback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {

    public static boolean checkPlayServices(Context context, PushCallback callback) {
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                String error = "This device is not supported. Code: " + resultCode;
                Logger.info("ElteNix", error);
                if (callback != null)
                    callback.onError(error);
                return false;
            }
        } catch (Exception e) {
            Logger.error("ElteNix", "Google play services not available");
            if (callback != null)
                callback.onError(e.getMessage());
            return false;
        } catch (Error e){
            e.printStackTrace();
            if (callback != null)
                callback.onError(e.getMessage());
            return false;
        }

        return true;
    }
}

/*
 * Finds resources by name in the app's package, with the SDK's notification icon as the answer for
 * a missing name.
 */
package com.eltenix.push.messaging;

import android.content.Context;

import com.eltenix.resources.R;

public class ResourceUtils {

    /**
     * The id of the app's resource of that type and name, 0 when there is none. A null name gives
     * the SDK's placeholder notification icon.
     */
    public static int getResourceId(Context context, String type, String name) {
        if (name == null) {
            // A null name returns the SDK's own icon whatever type was asked for.
            return R.drawable.ic_eltenix_notification;
        }
        // getIdentifier returns 0 when no resource of that type and name exists in the app's
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

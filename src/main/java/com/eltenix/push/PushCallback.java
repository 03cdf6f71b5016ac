/*
 * App-side listener that receives either the push token or a registration error message.
 */
package com.eltenix.push;

/**
 * The app's listener for push registration.
 */
public interface PushCallback {
    void onTokenReceived(String token);

    void onError(String error);
}

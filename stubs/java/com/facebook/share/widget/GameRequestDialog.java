/*
 * Stand-in for the Facebook SDK's game request dialog (AAR-only, a sign-in/social service): no
 * Facebook UI; show() logs the request and reports it sent through the registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    /**
     * Shows no UI and reports success at once. Facebook's dialog reports the user's actual
     * outcome.
     */
    public void show(GameRequestContent content) {
        Log.i("GameRequestDialog", "Game request " + content);
        if (callback != null) {
            callback.onSuccess(new Result());
        }
    }

    public static final class Result {
    }
}

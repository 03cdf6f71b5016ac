/*
 * Tracks which of the app's activities are started and turns that into SDK sessions: construction
 * starts a session at once, an activity start while inBackground is set restarts the controller's
 * timers, and a stop that leaves no started activity pauses the controller. Activities sit in a
 * map keyed by hashCode, with true for created or started and false for stopped; destroyed ones
 * are removed.
 */
package com.eltenix.core.logic.startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SdkController;

import java.util.HashMap;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private boolean inBackground;
    private HashMap<Integer, Boolean> activities;

    public ForegroundTracker() {
        inBackground = true;
        activities = new HashMap<>();

        startSession();
    }

    private void startSession() {
        SdkController.getInstance().restartTimers();
        inBackground = false;
    }

    private void endSession() {
        SdkController.getInstance().pause();
        inBackground = true;
    }

    private boolean allActivitiesStopped() {
        // An empty map counts as all stopped.
        for (Boolean status : activities.values()) {
            if (status) return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int id = activity.hashCode();
        activities.remove(id);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        inBackground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        activities.put(activity.hashCode(), true);
        // The inBackground check keeps further activity starts from restarting the timers while a
        // session is already running.
        if (inBackground) startSession();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activities.put(activity.hashCode(), false);
        if (allActivitiesStopped())
            endSession();
    }
}

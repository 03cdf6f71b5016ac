/*
 * Holds tasks that arrive while SdkController reports inactive and runs them later: runOrDefer
 * runs a task at once when the controller is active or appends it, and flush runs the appended
 * tasks in insertion order and empties the list.
 */
package com.eltenix.core.logic.startup;

import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.logic.SdkController;

import java.util.ArrayList;
import java.util.Iterator;

public class DeferredEventQueue {
    private ArrayList<Runnable> pending;

    public DeferredEventQueue() {
        this.pending = new ArrayList<>();
    }

    public void flush() {
        Logger.debug("ElteNix", "Run deferred events");
        Iterator<Runnable> i = pending.iterator();
        while (i.hasNext()) {
            Runnable runnable = i.next();
            if (runnable != null) {
                runnable.run();
            }
            i.remove();
        }
    }

    public void runOrDefer(Runnable runnable) {
        // Null tasks are dropped here and never queued.
        if (runnable == null) return;

        if (SdkController.getInstance().isActive()) {
            runnable.run();
        } else {
            pending.add(runnable);
        }
    }
}

/*
 * Keeps a list of events saved under 'MetricsSender'. enqueue appends to the saved list, and
 * sendQueued passes each saved event to the controller and then saves an empty list; sendQueued
 * does nothing while the controller has no storage.
 */
package com.eltenix.push.messaging;

import android.content.Context;

import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.utils.StorageHelper;
import com.eltenix.core.logic.SdkController;

import java.util.ArrayList;

public class MetricsQueue {

    public static void sendQueued(Context context) {
        SdkController controller = SdkController.getInstance();
        if (controller.getStorage() == null) {
            return;
        }

        ArrayList<Event> events = StorageHelper.loadObject(context, ArrayList.class, "MetricsSender", false);

        if (events.size() > 0) {
            for (Event event : events) {
                controller.addEvent(event);
            }

            // The list is cleared only after every event was handed over, and the emptied list is
            // saved so the same events are not passed again on the next call.
            events.clear();
            StorageHelper.saveObject(context, events, "MetricsSender", false);
        }
    }

    public static void enqueue(Context context, Event event) {
        ArrayList<Event> events = StorageHelper.loadObject(context, ArrayList.class, "MetricsSender", false);

        // a new push token event replaces the queued ones and untyped events
        if (event.getKey().equals("pt")) {
            String type;
            ArrayList<Event> eventsToDelete = new ArrayList<>();

            for (Event e : events) {
                type = e.getKey();
                if (type == null || type.equals("pt"))
                    eventsToDelete.add(e);
            }

            events.removeAll(eventsToDelete);
        }

        events.add(event);

        StorageHelper.saveObject(context, events, "MetricsSender", false);
    }
}

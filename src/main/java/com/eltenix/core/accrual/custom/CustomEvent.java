/*
 * Collects custom event records grouped by event name, each record carrying its parameters plus
 * free-form attributes. Construction makes one non-timed record tagged with the current session id
 * read from SdkController storage. merge combines instances name by name, addParam stamps an
 * attribute onto every record, and toJson writes each name with its records. size reports the
 * record count summed over all names.
 */
package com.eltenix.core.accrual.custom;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SdkController;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {

    private static final long serialVersionUID = 1L;

    private String eventName;
    private HashMap<String, ArrayList<EventRecord>> entriesByName;

    public CustomEvent(String eventName, EventParams eventParams) {
        this(eventName, eventParams, false);
    }


    private CustomEvent(String eventName, EventParams params, boolean isTimedEvent) {
        super("Custom Event", "ce");

        this.eventName = eventName;

        EventRecord record = new EventRecord(params, isTimedEvent);
        // The session id is read once here, so each record keeps the session it was created in,
        // even after being merged into another instance.
        record.putAttribute("sessionId", SdkController.getInstance().getStorage().getOrCreateDataStorage().getSessionId());
        entriesByName = new HashMap<>();
        entriesByName.put(eventName, new ArrayList<EventRecord>());
        entriesByName.get(eventName).add(record);
    }


    @Override
    public boolean merge(CustomEvent other) {

        if (other != null) {
            for (Map.Entry<String, ArrayList<EventRecord>> entry : other.entriesByName.entrySet()) {

                if (this.entriesByName.get(entry.getKey()) == null) {

                    // An unseen name takes other's list object itself, so later merges into this
                    // instance also append to the list other holds.
                    this.entriesByName.put(entry.getKey(), entry.getValue());

                } else {

                    this.entriesByName.get(entry.getKey()).addAll(entry.getValue());
                }


            }

            // Reports true for any non-null other, even one whose map adds nothing.
            return true;
        }

        return false;
    }

    @Override
    public void addParam(String key, Object value) {

        // Applies to the records of every name, and a key already present, sessionId included, is
        // overwritten by HashMap.put.
        Iterator<ArrayList<EventRecord>> iterator = entriesByName.values().iterator();

        while (iterator.hasNext()) {
            ArrayList<EventRecord> records = iterator.next();
            for (EventRecord record : records) {
                record.putAttribute(key, value);
            }
        }

    }


    @Override
    public JSONObject toJson() {

        JSONObject object = new JSONObject();

        try {

            JSONArray outerArray = new JSONArray();

            for (Map.Entry<String, ArrayList<EventRecord>> entry : entriesByName.entrySet()) {

                JSONObject nameObject = new JSONObject();
                // Names are URL-encoded as UTF-8; the first exception ends the whole loop and is
                // only printed, so the result may lack "entries".
                nameObject.put("name", StringEncoder.urlEncode(entry.getKey(), "UTF-8"));
                JSONArray innerArray = new JSONArray();

                for (EventRecord record : entry.getValue()) {
                    JSONObject recordJson = record.toJson();
                    // The record's own fields come first, then its attributes are passed to the
                    // inherited addAttributes for the same JSON object.
                    addAttributes(recordJson, record.getAttributes());
                    innerArray.put(recordJson);
                }

                nameObject.put("entries", innerArray);
                outerArray.put(nameObject);
            }

            object.put("entries", outerArray);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;

    }


    @Override
    public int size() {
        // Counts records over all names, not distinct names.
        int size = 0;
        for (ArrayList<EventRecord> eventRecords : entriesByName.values()) {
            size += eventRecords.size();
        }

        return size;
    }


    public String getEventName() {
        return eventName;
    }
}

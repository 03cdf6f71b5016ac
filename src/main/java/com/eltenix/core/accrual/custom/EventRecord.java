/*
 * Stores one occurrence of a custom event, with its start time, optional end time and duration,
 * its parameters and extra attributes, and turns it into JSON. For timed records toJson also
 * writes a second parameter set whose keys are made to match the first, with missing values filled
 * by zero or an empty string. paramsToJson writes each EventParams as separate number, string and
 * date objects. Attributes are kept apart so the owning CustomEvent can add them to the record's
 * JSON.
 */
package com.eltenix.core.accrual.custom;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class EventRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * startTime comes from DeviceUtils.getUnixTime at construction, while endTime and duration
     * start at 0, and toJson omits each of them while it is 0.
     */
    private long startTime;
    private long endTime;
    private int recordId;
    private int duration;
    /**
     * Second parameter set, written under "t2"; toJson creates it for timed records.
     */
    private EventParams previousParams;
    private EventParams params;
    private boolean timed;

    private HashMap<String, Object> attributes;

    EventRecord(EventParams params, boolean isTimedEvent) {
        this.params = params;
        startTime = DeviceUtils.getUnixTime();

        timed = isTimedEvent;
        attributes = new HashMap<>();
    }

    /**
     * Empty maps are skipped, so an EventParams with nothing in it yields {}. Numbers go under
     * "double" whatever their boxed type, such as an Integer 3 from addInt.
     */
    private JSONObject paramsToJson(EventParams eventParams) {
        JSONObject obj = new JSONObject();

        HashMap<String, Number> numbersMap = eventParams.getNumbers();

        if (numbersMap.size() > 0) {
            JSONObject numbers = new JSONObject();

            try {
                for (Map.Entry<String, Number> item : numbersMap.entrySet()) {
                    numbers.put(item.getKey(), item.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("double", numbers);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> stringsMap = eventParams.getStrings();

        if (stringsMap.size() > 0) {
            JSONObject strings = new JSONObject();

            try {
                for (Map.Entry<String, String> item : stringsMap.entrySet()) {
                    strings.put(item.getKey(), item.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("string", strings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Long> datesMap = eventParams.getDates();

        if (datesMap.size() > 0) {
            JSONObject dates = new JSONObject();

            try {
                for (Map.Entry<String, Long> item : datesMap.entrySet()) {
                    dates.put(item.getKey(), item.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("date", dates);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return obj;
    }

    /**
     * Creates the map when the field is null, so callers always get a map to read or write.
     */
    HashMap<String, Object> getAttributes() {
        if (attributes == null) {
            attributes = new HashMap<>();
        }

        return attributes;
    }

    public void putAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }

        attributes.put(key, value);
    }


    JSONObject toJson() {
        JSONObject event = new JSONObject();

        try {
            // t1 is always written; t2 and d only when non-zero.
            event.put("t1", startTime);

            if (endTime != 0L) {
                event.put("t2", endTime);
            }

            if (duration != 0) {
                event.put("d", duration);
            }

            JSONObject paramsObj = new JSONObject();

            // Parameters are written only when params has at least one entry; otherwise no "p" key
            // appears, even if previousParams holds values.
            if (params != null && params.size() > 0) {
                paramsObj.put("t1", paramsToJson(params));

                if (timed) {

                    if (previousParams == null) {
                        // Building an EventParams here also reloads the shared static maxCount
                        // from the server config.
                        previousParams = new EventParams();
                    }

                    // give the second parameter set exactly the keys of the first one
                    for (String key : this.params.getNumbers().keySet()) {
                        // Example: params has number price=5 and string item="a" and
                        // previousParams starts empty; after these three loops previousParams
                        // holds price=0 and item="".
                        if (!previousParams.getNumbers().containsKey(key)) {
                            previousParams.getNumbers().put(key, 0);
                        }
                    }

                    for (String key : this.params.getStrings().keySet()) {
                        if (!previousParams.getStrings().containsKey(key)) {
                            previousParams.getStrings().put(key, "");
                        }
                    }

                    for (String key : this.params.getDates().keySet()) {
                        if (!previousParams.getDates().containsKey(key)) {
                            previousParams.getDates().put(key, 0L);
                        }
                    }

                    // The second pass drops previousParams keys that params lacks, so that t2
                    // lists only keys present in t1.
                    for (String key : previousParams.getNumbers().keySet()) {
                        if (!this.params.getNumbers().containsKey(key)) {
                            previousParams.getNumbers().remove(key);
                        }
                    }

                    for (String key : previousParams.getStrings().keySet()) {
                        if (!this.params.getStrings().containsKey(key)) {
                            previousParams.getStrings().remove(key);
                        }
                    }

                    for (String key : previousParams.getDates().keySet()) {
                        if (!this.params.getDates().containsKey(key)) {
                            previousParams.getDates().remove(key);
                        }
                    }

                }

                // Also reached for non-timed records, where previousParams is written only if it
                // is non-null and non-empty.
                if (previousParams != null && previousParams.size() > 0) {
                    paramsObj.put("t2", paramsToJson(previousParams));
                }

                if (paramsObj.length() > 0) {
                    event.put("p", paramsObj);
                }

            }

        } catch (JSONException e) {
            // A JSON error is printed and the partly filled event is still returned.
            e.printStackTrace();
        }

        return event;
    }


    @Override
    public String toString() {
        return "Record Id: " + recordId + " StartTime: " + startTime + " EndTime: " + endTime + " Duration: " + duration + " IsTimed: " + timed;
    }
}

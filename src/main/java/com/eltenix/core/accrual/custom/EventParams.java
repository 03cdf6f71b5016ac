/*
 * Holds event parameters in separate number, string and date maps with URL-encoded keys, and hands
 * those maps to EventRecord for serialization. The add methods share one limit over all three
 * maps, check it before each insertion, and refuse further parameters with a warning once it is
 * reached. Each construction reloads that limit from the server config.
 */
package com.eltenix.core.accrual.custom;

import com.eltenix.core.logic.SdkController;
import com.eltenix.core.logic.ServerConfig;
import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.io.Serializable;
import java.util.HashMap;

public final class EventParams implements Serializable {

    private static final long serialVersionUID = 1L;
    private final static String TAG = "b";
    /**
     * Static, so every instance uses the value set by the most recent constructor call, including
     * those EventRecord makes inside toJson.
     */
    private static int maxCount = 10;
    private HashMap<String, Number> numbers;
    private HashMap<String, String> strings;
    private HashMap<String, Long> dates;

    public EventParams() {
        numbers = new HashMap<>();
        strings = new HashMap<>();
        dates = new HashMap<>();

        ServerConfig config = SdkController.getInstance().getNetworkConfig();
        if (config == null) {
            // Without a server config the limit falls back to 10.
            maxCount = 10;
        } else {
            maxCount = config.getEventParamsCount();
        }

    }

    private void putNumber(String key, Number value) {
        if (key != null && value != null) {
            try {
                numbers.put(StringEncoder.urlEncode(key, "UTF-8"), value);
            } catch (Exception e) {
                Logger.error("ElteNix", "", e);
            }
        }
    }

    private void putString(String key, String value) {
        if (key != null && value != null) {
            try {
                // Key and value are both encoded; a null key or value is dropped silently, and an
                // encoding failure is logged and loses only that parameter.
                strings.put(StringEncoder.urlEncode(key, "UTF-8"), StringEncoder.urlEncode(value, "UTF-8"));
            } catch (Exception e) {
                Logger.error("ElteNix", "", e);
            }
        }
    }

    private boolean isWithinLimit() {
        // Checked before insertion: with maxCount 10 and 10 stored parameters, 10 < 10 is false
        // and the eleventh is refused. Replacing an existing key is refused too once the limit is
        // reached.
        return (size() < maxCount);
    }

    int size() {
        return this.numbers.size() + this.strings.size() + this.dates.size();
    }

    /**
     * Add event param with name and value
     *
     * @param name  - name
     * @param value - value
     */
    public void addFloat(String name, float value) {
        if (name == null) {
            return;
        }

        if (isWithinLimit()) {
            // The float is boxed to Float here, while addInt boxes to Integer; both land in the
            // same numbers map.
            putNumber(name, value);
        } else {
            Logger.warn("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxCount);
        }
    }

    /**
     * Add event param with name and value
     *
     * @param name  - name
     * @param value - value
     */
    public void addInt(String name, int value) {
        if (name == null) {
            return;
        }

        if (isWithinLimit()) {
            putNumber(name, value);
        } else {
            Logger.warn("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxCount);
        }
    }

    /**
     * Add event param with name and value
     *
     * @param name  - name
     * @param value - value
     */
    public void addString(String name, String value) {
        if (name == null) {
            return;
        }

        // A null value passes the limit check, but putString then ignores it without any warning.
        if (isWithinLimit()) {
            putString(name, value);
        } else {
            Logger.warn("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxCount);
        }
    }

    /**
     * Returns the live map, not a copy; insertions through it bypass both the limit and the key
     * encoding.
     */
    HashMap<String, Number> getNumbers() {
        return numbers;
    }

    HashMap<String, String> getStrings() {
        return strings;
    }

    /**
     * This class never adds to dates itself; EventRecord fills it through this getter.
     */
    HashMap<String, Long> getDates() {
        return dates;
    }
}

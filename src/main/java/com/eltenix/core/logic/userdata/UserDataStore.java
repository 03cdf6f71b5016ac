/*
 * Keeps one user's profile fields and the list of fields changed since the last report. setAll
 * validates each incoming pair, stores it and records its key; takeChanges turns the recorded keys
 * into a Payload of current values and drops them from the list. Both collections are concurrent,
 * so the loop in takeChanges reads a snapshot while setAll may append.
 */
package com.eltenix.core.logic.userdata;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.profile.Payload;
import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.logic.SdkController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserDataStore implements Serializable {
    private static final long serialVersionUID = 0L;

    // Predefined data snapshot keys
    private static final String[] KNOWN_KEYS = {"name", "email", "phone", "photo", "age", "gender", "cheater"};
    // Known data value types
    private static final Object[] DEFAULT_VALUES = {
            "",
            "",
            "",
            "",
            0, //Integer
            Gender.Unknown, //Gender
            false // Boolean
    };

    /**
     * Field values by key; Gender values are kept as their getValue() result, and a null value
     * removes the key.
     */
    private ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();
    /**
     * Keys in set order, one entry per accepted set, so a key set twice appears twice.
     */
    private CopyOnWriteArrayList<String> changedKeys = new CopyOnWriteArrayList<>();

    /**
     * The index refers to KNOWN_KEYS. A null value fails every known index because instanceof is
     * false for null; any other index passes.
     */
    private boolean isTypeValid(Object value, int knownKeyIndex) {
        switch (knownKeyIndex) {
            case 0: // name
            case 1: // email
            case 2: // phone
            case 3: // photo
                return value instanceof String;
            case 4: // age
                return value instanceof Integer;
            case 5: // gender
                return value instanceof Gender;
            case 6: // cheater
                return value instanceof Boolean;
            default:
                return true;
        }
    }

    private boolean isIgnoredKey(String forKey) {
        // Keys excluded by the controller's network config are skipped with a log line.
        if (SdkController.getInstance().getNetworkConfig().isProfileKeyExcluded(forKey)) {
            Logger.info("ElteNix", "Key '" + forKey + "' was ignored");
            return true;
        } else {
            return false;
        }
    }

    private boolean isKnownKeyTypeValid(String key, Object value) {
        boolean isValid = true;

        // Names match case-insensitively, so 'AGE' must also be an Integer, yet it is stored under
        // 'AGE'. Unknown keys pass with any value.
        for (int i = 0; i < KNOWN_KEYS.length; i++) {
            if (KNOWN_KEYS[i].equalsIgnoreCase(key) && !isTypeValid(value, i)) {
                Logger.info("ElteNix", "Key '" + key + "' must be a '" + DEFAULT_VALUES[i].getClass().getSimpleName() + "' type");
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    private boolean isKeyNonEmpty(String key) {
        boolean isValid = true;

        if (key.length() == 0) {
            isValid = false;
            Logger.info("ElteNix", "Key can't be empty");
        }

        return isValid;
    }

    void setAll(Map<String, Object> newValues) {
        boolean shouldOutput = false;
        for (Map.Entry<String, Object> i : newValues.entrySet()) {
            String key = i.getKey();
            Object value = i.getValue();

            // Checks run in this order, and the first failure skips the pair; a null value for a
            // known key such as 'age' fails the type check, so only unknown keys can be removed
            // with null.
            if (!isKeyNonEmpty(key) || !isKnownKeyTypeValid(key, value) || isIgnoredKey(key))
                continue;

            shouldOutput = true;

            if (value instanceof Gender) {
                values.put(key, ((Gender) value).getValue());
            } else if (value == null) {
                // The map holds no nulls; takeChanges sends a missing value as its placeholder.
                values.remove(key);
            } else {
                values.put(key, value);
            }
            changedKeys.add(key);
            Logger.debug("ElteNix", "\tSet '"
                    + key + "' with value '" + value + "'");
        }

        if (shouldOutput)
            Logger.info("ElteNix", "User data was set successfully");
    }

    public boolean hasChanges() {
        return changedKeys.size() > 0;
    }

    /**
     * Returns null when nothing changed.
     */
    public Payload takeChanges() {
        Payload payload = null;

        if (changedKeys.size() > 0) {
            HashMap<String, Object> changes = new HashMap<>();
            int taken = 0;
            // Example: setting 'age' twice and then 'name' leaves [age, age, name]; the map gets
            // two entries holding the latest values, taken ends at 3, and all three entries are
            // removed.
            for (String key : changedKeys) {
                // missing values are sent as a placeholder
                changes.put(key, values.get(key) == null ? "[eltenix_null]" : values.get(key));
                taken++;
            }

            payload = new Payload(changes);
            // Only the keys read above are removed; one that setAll adds meanwhile stays listed.
            while (taken-- > 0) {
                changedKeys.remove(0);
            }
        }

        return payload;
    }

}

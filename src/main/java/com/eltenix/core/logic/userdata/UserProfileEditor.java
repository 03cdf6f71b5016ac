package com.eltenix.core.logic.userdata;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.logic.SdkController;

import java.util.HashMap;
import java.util.Map;

/**
 * Every write is posted through SdkController.execute rather than applied on the caller's thread.
 */
public final class UserProfileEditor {

    private void runOnCore(Runnable action) {
        SdkController.getInstance().execute(action);
    }

    /**
     * With this method you can set age of current user
     *
     * @param age any int value
     */
    public void setAge(final int age) {
        // setField posts again through setFields, so the value is applied two execute hops after
        // this call.
        runOnCore(new Runnable() {
            @Override
            public void run() {
                setField("age", age);
            }
        });
    }

    /**
     * With this method you can set gender of current user
     *
     * @param gender instance of {@link Gender} enum
     */
    public void setGender(final Gender gender) {
        runOnCore(new Runnable() {
            @Override
            public void run() {
                setField("gender", gender);
            }
        });
    }

    /**
     * Method sets value for specified key (field name) in data snapshot.
     * Predefined data snapshot keys:
     * <p/>
     * name String
     * <p/>
     * email String
     * <p/>
     * phone String
     * <p/>
     * photo String
     * <p/>
     * age Integer
     * <p/>
     * gender {@link Gender}
     * <p/>
     * cheater Boolean
     *
     * @param key   key in data snapshot
     * @param value value in data snapshot
     */
    public void setField(String key, Object value) {
        // A single pair takes the same map path, so it gets the same key checks in setAll.
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        setFields(map);
    }

    /**
     * Method sets all pairs from map in data snapshot.
     * Predefined data snapshot keys:
     * <p/>
     * name String
     * <p/>
     * email String
     * <p/>
     * phone String
     * <p/>
     * photo String
     * <p/>
     * age Integer
     * <p/>
     * gender {@link Gender}
     * <p/>
     * cheater Boolean
     *
     * @param fields pairs of key - value for set in data snapshot
     */
    public void setFields(final Map<String, Object> fields) {
        runOnCore(new Runnable() {
            @Override
            public void run() {
                // The caller's map is handed over without a copy. Changing it before the task runs
                // changes what gets stored.
                SdkController.getInstance().getStorage().getOrCreateDataStorage().getUserData().setAll(fields);
            }
        });
    }
}

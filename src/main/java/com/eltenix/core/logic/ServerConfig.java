/*
 * Holds the settings the balancer returns: worker address, send interval, batch size, parameter
 * limit, timeouts and event exclusions. It is Serializable, so ServerBalancer can load a cached
 * copy through StorageHelper and reuse it when the balancer reports no change. The JSON
 * constructor fills it from a response, package setters let ServerBalancer override single fields,
 * and isEventAllowed and isProfileKeyExcluded apply the exclusions.
 */
package com.eltenix.core.logic;

import com.eltenix.core.accrual.custom.CustomEvent;
import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.data.metrics.game.resources.ResourceAccrual;
import com.eltenix.core.event.info.TutorialEvent;
import com.eltenix.core.event.info.SocialShareEvent;
import com.eltenix.core.event.info.SocialPostEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * Класс отвечает за конфигурацию SDK
 * 
 */
public class ServerConfig implements Serializable {

    /**
     * Класс для логов.
     */
    public static final String TAG = "e";
    /**
     * A cached copy is read back by Java serialization, which requires this id to match the class.
     */
    private static final long serialVersionUID = 5L;

    /**
     * Seconds; getTimeForRequestMs converts the value, so the default 120 gives 120000 ms for the
     * session check timer.
     */
    private long timeForRequest = 120;
    private int countForRequest = 10;
    private int eventParamsCount = 10;
    private String worker = "";
    private HashMap<String, ArrayList<Object>> excludes = new HashMap<>();
    private long sessionDelay = 10;
    private long serverTime;
    private boolean excludeAll;
    private boolean useCustomUDID;
    private String configVersion;
    /**
     * Both in seconds, but getAliveTimeout returns milliseconds (300 becomes 300000) while
     * getSessionTimeout returns plain seconds.
     */
    private long sessionTimeout = 600;
    private long aliveTimeout = 300;

    public ServerConfig() {
        excludes = new HashMap<>();
    }

    /**
     * Fields missing from the JSON become 0, an empty string or false rather than the field
     * defaults; only sessionTimeout and aliveTimeout fall back to 600 and 300. For example, {}
     * gives countForRequest 0 and timeForRequest 0.
     */
    public ServerConfig(JSONObject json) {
        if (json != null) {
            worker = json.optString("worker");
            countForRequest = json.optInt("countForRequest");
            timeForRequest = json.optLong("timeForRequest");
            eventParamsCount = json.optInt("eventParamsCount");
            sessionDelay = json.optLong("sessionDelay");
            serverTime = json.optLong("serverTime");

            // The string "all" excludes everything; isEventAllowed and isProfileKeyExcluded return
            // before reading excludes. An object maps event names to sub-key lists. A missing key,
            // or any other value, leaves the map empty.
            Object obj = json.opt("exclude");
            if (obj != null) {
                if (obj instanceof String && obj.equals("all")) {
                    excludeAll = true;
                } else if (obj instanceof JSONObject) {
                    excludes = new HashMap<>();
                    JSONObject excludeList = (JSONObject) obj;
                    Iterator<String> it = excludeList.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONArray arr =  excludeList.optJSONArray(key);

                        ArrayList<Object> list = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(arr.opt(i));
                        }

                        excludes.put(key, list);
                    }
                }
            } else {
                excludes = new HashMap<>();
            }

            configVersion = json.optString("configVersion");
            useCustomUDID = json.optBoolean("useCustomUDID");
            sessionTimeout = json.optLong("sessionTimeout", 600);
	        aliveTimeout = json.optLong("aliveTimeout", 300);
        }
    }

    long getTimeForRequestMs() {
        return timeForRequest * 1000;
    }

    void setTimeForRequest(int timeForRequest) {
        this.timeForRequest = timeForRequest;
    }

    void setWorker(String worker) {
        this.worker = worker;
    }

    void setCustomUDID(boolean customUDID) {
        this.useCustomUDID = customUDID;
    }

    /**
     * Decides by the event key: no list allows the event, an empty list blocks every event with
     * that key, and a non-empty list blocks only events whose sub-value equals an entry. The
     * sub-value is the custom event name, the tutorial step, the resource type or the social
     * network. For example, ["win"] blocks a custom event named "win" but allows "lose". Other
     * event types with a non-empty list are allowed, and a cast failure, such as a string entry
     * met by a tutorial step, is caught and the event is allowed.
     */
    boolean isEventAllowed(Event event) {
        if (excludeAll)
            return false;

        String name = event.getKey();
        ArrayList<Object> list = excludes.get(name);
        if (list == null)
            return true;
        if (list.size() == 0)
            return false;

        try {
            if (event instanceof CustomEvent) {
                String eventName = ((CustomEvent)event).getEventName();

                for (Object obj : list) {
                    if (obj.equals(eventName))
                        return false;
                }
            } else if (event instanceof TutorialEvent) {
                int step = ((TutorialEvent)event).getStep();

                for (Object obj : list) {
                    if (((Integer)obj == step))
                        return false;
                }
            } else if (event instanceof ResourceAccrual) {
                String type = ((ResourceAccrual)event).getResourceType();

                for (Object obj : list) {
                    if (obj.equals(type))
                        return false;
                }
            } else if (event instanceof SocialShareEvent) {
                String network = ((SocialShareEvent) event).getNetwork();

                // A null network cannot match an entry, so the event is allowed.
                if (network != null) {
                    for (Object obj : list) {
                        if (obj.equals(network))
                            return false;
                    }
                }
            } else if (event instanceof SocialPostEvent) {
                String network = ((SocialPostEvent) event).getNetwork();

                if (network != null) {
                    for (Object obj : list) {
                        if (obj.equals(network))
                            return false;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    public int getCountForRequest() {
        return countForRequest;
    }

    void setCountForRequest(int countForRequest) {
        this.countForRequest = countForRequest;
    }

    /**
     * Profile keys are listed under the profile's "pl" code; exclude-all excludes them all.
     */
    public boolean isProfileKeyExcluded(String key) {
        if (excludeAll)
            return true;
        ArrayList<Object> list = excludes.get("pl");
        return list != null && list.contains(key);
    }

    public int getEventParamsCount() {
        return eventParamsCount;
    }

    void setEventParamsCount(int eventParamsCount) {
        this.eventParamsCount = eventParamsCount;
    }

    public String getWorker() {
        return worker;
    }

    String getConfigVersion() {
        return configVersion;
    }

    void clearExcludes() {
        if (excludes != null)
            excludes.clear();
    }

    void resetConfigVersion() {
        // Only a non-null version is blanked; a config that never had a version keeps null.
        if (this.configVersion != null)
            this.configVersion = "";
    }

    boolean isCustomUDID() {
        return useCustomUDID;
    }

    long getSessionTimeout() {
        return sessionTimeout;
    }

    public long getAliveTimeout() {
        return aliveTimeout * 1000;
    }

    @Override
    public String toString() {
        return "\nNetworkStorage:" +
                "\nWorker: " + worker;
    }
}

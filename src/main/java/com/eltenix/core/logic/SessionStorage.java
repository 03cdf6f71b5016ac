/*
 * Serializable per-user record of the level, session times, ids, referral data, tutorial steps,
 * profile data and progression state, together with the queue of MetricStorage objects waiting to
 * be sent. Pending events enter through addPendingEvent, which keeps at most 100, and leave all at
 * once through drainPendingEvents; restoreEvents puts unsent ones back at the front. Several
 * accessors rebuild a null field before use, since field initialisers do not run when a copy is
 * deserialized.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.ReferralData;
import com.eltenix.core.data.metrics.game.progression.LevelMetric;
import com.eltenix.core.logic.userdata.UserDataStore;

import java.io.Serializable;
import java.util.ArrayList;

/** 
 * Хранилище событий пользователя и настроек
 * 
 */
public class SessionStorage implements Serializable {
    /**
     *  Класс для логов
     */
    public static final String TAG = "d";
    private static final long serialVersionUID = 2L;

    private boolean firstStart;
    private int level = 1;

    private long sessionStart;
    private long timeOffset;
    /**
     * Saved storages keep these field names: lastPushTime holds the current session's id (the time
     * it started), lastFlushTime the last active time and pushSettings the user's profile data.
     */
    private long lastPushTime;
    private long lastFlushTime;

    private boolean loggedOut = false;

    private String userId = "";
    private long eventCounter;
    private String sessionKey;
    private String appId;
    private String token;

    private ReferralData referralData;

    /**
     * Oldest first: index 0 is dropped when the limit of 100 is reached, and restored events are
     * inserted there.
     */
    private ArrayList<MetricStorage> pendingEvents = new ArrayList<>();
    private ArrayList<String> seenKeys = new ArrayList<>();
    private ArrayList<Integer> tutorialSteps = new ArrayList<>();

    private UserDataStore pushSettings = new UserDataStore();
    private LevelMetric progressionState = new LevelMetric();

    private void removeOldestEvent() {
        if (pendingEvents.size() != 0) pendingEvents.remove(0);
    }

    private void ensureProgressionState() {
        if (progressionState == null) {
            progressionState = new LevelMetric();
        }
    }

    public int getLevel() {
        return level;
    }

    void addTutorialStep(int step) {
        tutorialSteps.add(step);
    }

    void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    void setReferralData(ReferralData data) {
        this.referralData = data;
    }

    synchronized void addPendingEvent(MetricStorage storage) {
        // At 100 entries the oldest is removed before adding, so the 101st event pushes out the
        // first and the list stays at 100.
        if (pendingEvents.size() >= 100) {
            removeOldestEvent();
        }
        pendingEvents.add(storage);
    }

    /**
     * Skips storages of type "al" and inserts the rest ahead of newer events, keeping their order;
     * unlike addPendingEvent, it does not apply the 100 limit.
     */
    synchronized void restoreEvents(ArrayList<MetricStorage> events) {
        ArrayList<MetricStorage> filtered = new ArrayList<>();

        for (MetricStorage storage : events) {
            if (!storage.hasType("al"))
                filtered.add(storage);
        }

        this.pendingEvents.addAll(0, filtered);
    }

    void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    boolean addProgressionEvent(LevelMetric state) {
        ensureProgressionState();
        return progressionState.track(state);
    }

    /**
     * Returns false the first time a key is seen and records it; every later call with the same
     * key returns true.
     */
    boolean markKeyUsed(String key) {
        if (seenKeys.contains(key)) {
            return true;
        } else {
            seenKeys.add(key);
            return false;
        }
    }

    /**
     * Returns 1 or 0 rather than a boolean; null profile data counts as 0.
     */
    int hasUserDataChanges() {
        return pushSettings != null && pushSettings.hasChanges() ? 1 : 0;
    }

    void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Only the user id and event counter are reset; level, tutorial steps, pending events and all
     * other fields carry over to the new user.
     */
    void resetForUser(String userId) {
        this.userId = userId;
        eventCounter = 0;
    }

    boolean hasTutorialStep(int step) {
        // A null list, which a deserialized copy can hold, is replaced with an empty one and the
        // step is reported as not found.
        if (tutorialSteps == null) {
            tutorialSteps = new ArrayList<>();
            return false;
        }

        for (Integer s : tutorialSteps) {
            if (s == step)
                return true;
        }
        return false;
    }

    long getSessionStart() {
        return sessionStart;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    void setSessionId(long sessionId) {
        this.lastPushTime = sessionId;
    }

    void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getUserId() {
        return userId;
    }

    void setLastActiveTime(long lastActiveTime) {
        this.lastFlushTime = lastActiveTime;
    }

    String getSessionKey() {
        return sessionKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getToken() {
        return token;
    }

    ReferralData getReferralData() {
        return referralData;
    }

    public UserDataStore getUserData() {
        if (pushSettings == null) pushSettings = new UserDataStore();
        return pushSettings;
    }

    /**
     * Hands the current list to the caller and installs a new empty one under the same lock as
     * addPendingEvent, so events added during the send go to the new list and are not lost.
     */
    synchronized ArrayList<MetricStorage> drainPendingEvents() {
        ArrayList<MetricStorage> copy = pendingEvents;
        pendingEvents = new ArrayList<>();
        return copy;
    }

    int getPendingEventCount() {
        return pendingEvents.size();
    }

    int getProgressionCount() {
        ensureProgressionState();
        return progressionState.size();
    }

    void resetProgression() {
        ensureProgressionState();
        progressionState.clear();
    }

    LevelMetric getProgressionState() {
        ensureProgressionState();
        return progressionState.copy();
    }

    ArrayList<String> getProgressionNames() {
        ensureProgressionState();
        return progressionState.getNames();
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public long getSessionId() {
        return lastPushTime;
    }

    long getLastActiveTime() {
        return lastFlushTime;
    }

    boolean isFirstStart() {
        return firstStart;
    }

    @Override
    public String toString() {
        return "Level: " + level + " UserId: " + userId;
    }
}

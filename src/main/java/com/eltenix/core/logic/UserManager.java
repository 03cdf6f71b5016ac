/*
 * Keeps one SessionStorage and one MetricStorage per user id in two maps, with the empty id ""
 * standing for the anonymous user, and activeUserId choosing the pair that most methods act on
 * through getOrCreateDataStorage and getOrCreateMetricStorage. Tracked events pass through
 * trackMetricForLevel into the active MetricStorage. flushData swaps that storage for a fresh one,
 * queues the old one behind earlier pending storages in the SessionStorage, and hands them all to
 * ServerBalancer. setActiveUserId, renameUser and the migrate methods re-key storages, keep the
 * previous id as session key and client secret, and record a UserInfoEvent.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.Analytics;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.data.metrics.game.progression.LevelMetric;
import com.eltenix.core.data.metrics.aggregated.profile.Payload;
import com.eltenix.core.event.info.ApplicationInfoEvent;
import com.eltenix.core.event.info.DeviceInfoEvent;
import com.eltenix.core.event.info.PlayTimeMetric;
import com.eltenix.core.event.info.SessionStartEvent;
import com.eltenix.core.event.info.UserInfoEvent;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.Logger;
import com.eltenix.core.utils.network.BirthdayParser;
import com.eltenix.core.utils.network.JsonCallback;
import com.eltenix.core.utils.network.Requests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserManager implements Serializable {
	private static final long serialVersionUID = 5L;

	private HashMap<String, SessionStorage> dataStorages;
	private HashMap<String, MetricStorage> metricStorages;

	private String activeUserId;
	private String clientId;
	private String clientSecret;
	private int disableCount;
	private transient boolean paused;

	public UserManager() {
		dataStorages = new HashMap<String, SessionStorage>();
		metricStorages = new HashMap<String, MetricStorage>();
		disableCount = 0;
	}

	/**
	 * A lastTime of 0 means no earlier time, so it always counts as elapsed. Example: current
	 * 2000, last 1000, interval 900 gives 1000 >= 900, which is true.
	 */
	private boolean isIntervalElapsed(long currentTime, long lastTime, long interval) {
		return lastTime == 0 || currentTime - lastTime >= interval;
	}

	/**
	 * Returns false without storing anything while disableCount is non-zero. LevelMetric events
	 * are also added to the session's progression, and the MetricStorage then takes the updated
	 * progression state. All other events are stored together with the current progression names.
	 */
	private boolean trackMetricForLevel(Event event, int level) {
		if (!isTrackingEnabled()) {
			Logger.info("ElteNix", "Tracking was disabled for this device");
			return false;
		}
		SessionStorage dataStorage = getOrCreateDataStorage();
		MetricStorage metricStorage = getOrCreateMetricStorage();
		if (event instanceof LevelMetric) {
			dataStorage.addProgressionEvent((LevelMetric) event);
			return metricStorage.addLevelMetric(level, dataStorage.getProgressionState());
		}
		return metricStorage.addMetric(level, event, dataStorage.getProgressionNames());
	}

	/**
	 * Creates only the missing halves of the pair, so existing storages for the id are left
	 * untouched.
	 */
	private void ensureUserStorages(String userId) {
		if (dataStorages.get(userId) == null) {
			createDataStorage(userId);
		}
		if (metricStorages.get(userId) == null) {
			createMetricStorage(userId);
		}
	}

	/**
	 * Moves the anonymous pair under userId, creating it first if absent. The previous user id is
	 * copied into the session key and client secret before resetForUser and setClientId overwrite
	 * it, so the old identity is kept.
	 */
	private void migrateAnonymousUser(String userId) {
		SessionStorage anonymousDataStorage = dataStorages.get("");
		if (anonymousDataStorage == null) {
			anonymousDataStorage = new SessionStorage();
			dataStorages.put("", anonymousDataStorage);
		}

		MetricStorage anonymousMetricStorage = metricStorages.get("");
		if (anonymousMetricStorage == null) {
			anonymousMetricStorage = new MetricStorage(anonymousDataStorage.getLevel());
			metricStorages.put("", anonymousMetricStorage);
		}

		anonymousDataStorage.setSessionKey(anonymousDataStorage.getUserId());
		anonymousMetricStorage.setClientSecret(anonymousDataStorage.getUserId());

		anonymousDataStorage.resetForUser(userId);
		anonymousMetricStorage.setClientId(userId);

		dataStorages.remove("");
		metricStorages.remove("");
		dataStorages.put(userId, anonymousDataStorage);
		metricStorages.put(userId, anonymousMetricStorage);
	}

	/**
	 * The map key stays the raw id, even when empty, while the storage's own user id is resolved
	 * through the fallback chain.
	 */
	private void createDataStorage(String userId) {
		SessionStorage dataStorage = new SessionStorage();
		dataStorage.resetForUser(resolveUserId(userId));
		dataStorages.put(userId, dataStorage);
	}

	private void createMetricStorage(String userId) {
		MetricStorage metricStorage = new MetricStorage();
		metricStorage.setClientId(resolveUserId(userId));
		metricStorages.put(userId, metricStorage);
	}

	/**
	 * Fallback order is the given id, then the advertising id, then the device id. Each step
	 * applies only when the previous result is null or empty.
	 */
	private String resolveUserId(String userId) {
		if (userId == null || userId.length() == 0) {
			userId = DeviceUtils.getAdvertisingId();
		}
		if (userId == null || userId.length() == 0) {
			userId = DeviceUtils.getDeviceId(SdkController.getInstance().getContext());
		}
		return userId;
	}

	/**
	 * Fills gender and birth year from the JSON response. org.json optString returns "" for a
	 * missing key, so an absent or unrecognised gender becomes Gender.Unknown. A birth year is set
	 * only when the parser returns a positive value.
	 */
	private void applyProfileFromServer() {
		Requests.getInstance().request(new JsonCallback() {
			@Override
			public void onResponse(final JSONObject response) {
				final String genderStr = response.optString("gender");
				final String birthdayStr = response.optString("birthday");
				if (genderStr != null) {
					final Gender gender = genderStr.equals("male") ? Gender.Male : genderStr.equals("female") ? Gender.Female : Gender.Unknown;
					Analytics.getInstance().setGender(gender);
				}
				if (birthdayStr != null) {
					BirthdayParser parser = new BirthdayParser();
					final int birthYear = parser.parse(birthdayStr);
					if (birthYear > 0) {
						Analytics.getInstance().setBirthYear(birthYear);
					}
				}
			}
		});
	}

	/**
	 * Does nothing without a Context. The anonymous user reports the advertising id, or the device
	 * id when that is null, with a session start of 0. A named user reports its own id and stored
	 * session start. Every event uses the current level, and a pending flush is triggered
	 * afterwards.
	 */
	private void trackDeviceInfo() {
		Context context = SdkController.getInstance().getContext();
		if (context != null) {
			trackMetricForLevel(new ApplicationInfoEvent(context), getCurrentLevel());
			trackMetricForLevel(new DeviceInfoEvent(context), getCurrentLevel());
			if ("".equals(activeUserId)) {
				String advertisingId = DeviceUtils.advertisingId == null ? DeviceUtils.getDeviceId(context) : DeviceUtils.advertisingId;
				trackMetricForLevel(new UserInfoEvent(context, advertisingId, 0L), getCurrentLevel());
			} else {
				SessionStorage dataStorage = dataStorages.get(activeUserId);
				if (dataStorage == null) {
					dataStorage = new SessionStorage();
					dataStorages.put(activeUserId, dataStorage);
				}
				long sessionStartTime = dataStorage.getSessionStart();
				trackMetricForLevel(new UserInfoEvent(context, activeUserId, sessionStartTime), getCurrentLevel());
			}
			SdkController.getInstance().flushIfPending();
		}
	}

	/**
	 * The fresh storage is put in the map before the merge, so later tracking goes to it. The old
	 * storage is returned for sending, relabelled with the resolved user id. If its previous
	 * client id differs from that id, the previous id becomes its client secret.
	 */
	private MetricStorage moveToNewMetricStorage() {
		SessionStorage dataStorage = getOrCreateDataStorage();
		MetricStorage oldMetricStorage = getOrCreateMetricStorage();

		MetricStorage clonedStorage = new MetricStorage(getCurrentLevel());
		metricStorages.put(activeUserId, clonedStorage);
		clonedStorage.merge(getCurrentLevel(), oldMetricStorage);
		clonedStorage.setClientId(dataStorage.getUserId());
		clonedStorage.setClientSecret(dataStorage.getSessionKey());
		String oldClientId = oldMetricStorage.getClientId();

		String userId = resolveUserId(activeUserId);
		oldMetricStorage.setClientId(userId);
		if (oldClientId != null && !oldClientId.equals(userId)) {
			oldMetricStorage.setClientSecret(oldClientId);
		}
		return oldMetricStorage;
	}

	private MetricStorage getOrCreateMetricStorage() {
		MetricStorage metricStorage = metricStorages.get(activeUserId);
		if (metricStorage == null) {
			metricStorage = new MetricStorage();
			metricStorages.put(activeUserId, metricStorage);
		}
		return metricStorage;
	}

	/**
	 * Applies only to the anonymous user. If its stored id differs from the current device id
	 * (ignoring case), it is re-keyed to the device id and the old id is kept as the secret.
	 * Nothing happens while DeviceUtils.advertisingId is null.
	 */
	public void migrateDefaultUser() {
		if (!"".equals(activeUserId)) {
			return;
		}
		SessionStorage dataStorage = getOrCreateDataStorage();
		MetricStorage metricStorage = getOrCreateMetricStorage();
		String userId = dataStorage.getUserId();
		String deviceId = DeviceUtils.advertisingId;
		if (deviceId != null && userId != null && !userId.equalsIgnoreCase(deviceId)) {
			dataStorage.resetForUser(deviceId);
			metricStorage.setClientId(deviceId);
			dataStorage.setSessionKey(userId);
			metricStorage.setClientSecret(userId);
			Context context = SdkController.getInstance().getContext();
			if (context != null) {
				// The level comes from this anonymous storage, not from getCurrentLevel.
				trackMetricForLevel(new UserInfoEvent(context, deviceId, dataStorage.getSessionStart()), dataStorage.getLevel());
			}
			SdkController.getInstance().flushIfPending();
		}
	}

	/**
	 * Balance is recorded only while the session's first-start flag is set. trackLevelUp sets the
	 * flag and a level change in setLevel clears it.
	 */
	void setBalance(int level, int balance, String currency) {
		SessionStorage dataStorage = getOrCreateDataStorage();
		MetricStorage metricStorage = getOrCreateMetricStorage();
		if (dataStorage != null && dataStorage.isFirstStart()) {
			metricStorage.setBalance(level, balance, currency);
		}
	}

	void trackLevelUp(int level, HashMap<String, Integer> levelValues, boolean syncLevelOnly) {
		SessionStorage dataStorage = getOrCreateDataStorage();
		// Setting the first-start flag here re-enables setBalance, addEarned and addBought for the
		// new level.
		dataStorage.setFirstStart(true);
		dataStorage.setLevel(level);
		MetricStorage metricStorage = getOrCreateMetricStorage();
		metricStorage.trackLevelUp(level, levelValues, syncLevelOnly);
	}

	/**
	 * Runs only with pending data. The current storage is swapped out, gets the profile Payload,
	 * and is queued behind earlier pending storages. All of them are drained and sent together.
	 */
	public void flushData(Context ctx, ServerConfig network) {
		if (getPendingMetricCount() > 0) {
			SessionStorage dataStorage = getOrCreateDataStorage();
			MetricStorage currentMetricStorage = moveToNewMetricStorage();
			// A null Payload means there are no profile changes, and the storage is sent without a
			// profile.
			Payload profile = getOrCreateDataStorage().getUserData().takeChanges();
			if (profile != null) {
				currentMetricStorage.addPayload(getCurrentLevel(), profile, dataStorage.getProgressionNames());
			}
			dataStorage.addPendingEvent(currentMetricStorage);
			ArrayList<MetricStorage> resultMetricStorages = dataStorage.drainPendingEvents();
			ServerBalancer.sendMetrics(ctx, network, resultMetricStorages);
		}
	}

	public void setActiveUserId(String userId) {
		// Passing the same id (case-insensitive) or null while a user is active does not switch
		// users. It only re-checks the anonymous migration and re-sends device info and the
		// profile request.
		if (activeUserId != null && (activeUserId.equalsIgnoreCase(userId) || userId == null)) {
			migrateDefaultUser();
			initialize();
			return;
		}
		// A null id before any user is active selects the anonymous user, as putMetricStorage does.
		if (userId == null) {
			userId = "";
		}
		activeUserId = userId;
		SessionStorage anonymousDataStorage = dataStorages.get("");
		// Anonymous data is carried over only when the target id has no storage yet. Otherwise the
		// anonymous pair stays in place and the target keeps its own data.
		if (anonymousDataStorage != null && dataStorages.get(userId) == null) {
			migrateAnonymousUser(userId);
		}
		ensureUserStorages(userId);
		Logger.info("ElteNix", "Set active userId to " + userId);
		SessionStorage dataStorage = dataStorages.get(activeUserId);
		if (dataStorage == null) {
			dataStorage = new SessionStorage();
			dataStorages.put(activeUserId, dataStorage);
		}
		// Only named users get a session start time. The anonymous user keeps 0, which
		// trackDeviceInfo reports.
		if (dataStorage.getSessionStart() == 0 && !activeUserId.equals("")) {
			dataStorage.setSessionStart(DeviceUtils.getUnixTime());
		}
		migrateDefaultUser();
		trackDeviceInfo();
	}

	/**
	 * A blank client id is filled from the resolved user id. For a named user a blank secret gets
	 * resolveUserId(null), which is the advertising id or else the device id.
	 */
	public void putMetricStorage(String userId, MetricStorage metricStorage) {
		if (userId == null) {
			userId = "";
		}
		if (metricStorage.getClientId() == null || metricStorage.getClientId().length() == 0) {
			metricStorage.setClientId(resolveUserId(userId));
		}
		String sessionKey = metricStorage.getClientSecret();
		if (userId.length() > 0 && (sessionKey == null || sessionKey.length() == 0)) {
			metricStorage.setClientSecret(resolveUserId(null));
		}
		metricStorages.put(userId, metricStorage);
	}

	/**
	 * Fills blanks the same way putMetricStorage does, using the user id and session key of a
	 * SessionStorage.
	 */
	public void putDataStorage(String userId, SessionStorage dataStorage) {
		if (userId == null) {
			userId = "";
		}
		if (dataStorage.getUserId() == null || dataStorage.getUserId().length() == 0) {
			dataStorage.resetForUser(resolveUserId(userId));
		}
		String secret = dataStorage.getSessionKey();
		if (userId.length() > 0 && (secret == null || secret.length() == 0)) {
			dataStorage.setSessionKey(resolveUserId(null));
		}
		dataStorages.put(userId, dataStorage);
	}

	/**
	 * Each storage is moved only if it exists under oldUserId. Its old id becomes the session key
	 * or client secret before the new id is set. activeUserId follows the rename. A UserInfoEvent
	 * is tracked and flushed only when a data storage was moved and a Context exists.
	 */
	void renameUser(String oldUserId, String newUserId) {
		SessionStorage dataStorage = dataStorages.get(oldUserId);
		MetricStorage metricStorage = metricStorages.get(oldUserId);
		if (dataStorage != null) {
			dataStorages.remove(oldUserId);
			dataStorages.put(newUserId, dataStorage);
			dataStorage.setSessionKey(dataStorage.getUserId());
			dataStorage.resetForUser(newUserId);
			if (dataStorage.getSessionStart() == 0) {
				dataStorage.setSessionStart(DeviceUtils.getUnixTime());
			}
		}
		if (metricStorage != null) {
			metricStorages.remove(oldUserId);
			metricStorages.put(newUserId, metricStorage);
			metricStorage.setClientSecret(metricStorage.getClientId());
			metricStorage.setClientId(newUserId);
		}
		if (oldUserId.equals(activeUserId)) {
			activeUserId = newUserId;
		}
		if (dataStorage != null) {
			Context context = SdkController.getInstance().getContext();
			if (context != null) {
				// The level is read from the active user's storage, which is the renamed one only
				// when oldUserId was active.
				trackMetricForLevel(new UserInfoEvent(context, newUserId, dataStorage.getSessionStart()), getOrCreateDataStorage().getLevel());
				SdkController.getInstance().flushIfPending();
				Logger.info("ElteNix", "User '" + oldUserId + "' renamed to '" + newUserId + "'");
			}
		}
	}

	/**
	 * The storages are handed to the active session's restoreEvents and are not put into this
	 * class's metricStorages map.
	 */
	void addMetricStorages(ArrayList<MetricStorage> metricStorages) {
		SessionStorage dataStorage = getOrCreateDataStorage();
		dataStorage.restoreEvents(metricStorages);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	boolean hasTutorialStep(int step) {
		SessionStorage dataStorage = getOrCreateDataStorage();
		return dataStorage.hasTutorialStep(step);
	}

	boolean trackMetric(Event metric) {
		return trackMetricForLevel(metric, getCurrentLevel());
	}

	public void initialize() {
		trackDeviceInfo();
		applyProfileFromServer();
	}

	void addTutorialStep(int step) {
		SessionStorage dataStorage = getOrCreateDataStorage();
		dataStorage.addTutorialStep(step);
	}

	void addEarned(int level, int amount, String currency) {
		SessionStorage dataStorage = getOrCreateDataStorage();
		MetricStorage metricStorage = getOrCreateMetricStorage();
		if (dataStorage != null && dataStorage.isFirstStart()) {
			metricStorage.addEarned(level, amount, currency);
		}
	}

	/**
	 * Asks each session storage in turn and stops at the first one whose markKeyUsed returns true.
	 * Storages after it are not called.
	 */
	boolean isDuplicateTransaction(String transactionId) {
		for (SessionStorage dataStorage : dataStorages.values()) {
			if (dataStorage.markKeyUsed(transactionId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new session starts when the session timeout has passed since the current one started. The
	 * last active time is updated either way.
	 */
	void updateSession() {
		SessionStorage dataStorage = getOrCreateDataStorage();
		ServerConfig networkConfig = SdkController.getInstance().getNetworkConfig();
		long sessionId = dataStorage.getSessionId();
		long currentTime = DeviceUtils.getUnixTime();
		long sessionTimeout = networkConfig.getSessionTimeout();
		// sessionId holds the start time of the session. Example: timeout 1800, sessionId 1000,
		// now 2900 gives 1900 >= 1800, so a SessionStartEvent is tracked and sessionId becomes
		// 2900. A sessionId of 0 always starts a session.
		if (isIntervalElapsed(currentTime, sessionId, sessionTimeout)) {
			trackMetric(new SessionStartEvent(currentTime));
			Analytics.flushEvents();
			dataStorage.setSessionId(currentTime);
		}
		dataStorage.setLastActiveTime(currentTime);
	}

	void setLevel(int level) {
		ensureUserStorages(activeUserId);
		SessionStorage dataStorage = getOrCreateDataStorage();
		MetricStorage metricStorage = getOrCreateMetricStorage();
		// Changing the level clears the metric storage's level data and the first-start flag, so
		// balance and currency calls are ignored until trackLevelUp runs. Setting the same level
		// keeps both.
		if (getCurrentLevel() != level) {
			getOrCreateMetricStorage().clearLevel();
			dataStorage.setFirstStart(false);
		}
		dataStorage.setLevel(level);
		metricStorage.trackLevelUp(level, null, false);
		Logger.info("ElteNix", "Set level " + level + " on user '" + activeUserId + "'");
	}

	void addBought(int level, int amount, String currency) {
		SessionStorage dataStorage = getOrCreateDataStorage();
		MetricStorage metricStorage = getOrCreateMetricStorage();
		if (dataStorage != null && dataStorage.isFirstStart()) {
			metricStorage.addBought(level, amount, currency);
		}
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Reports the time since the app was last active. Example: last 1000, now 1600 gives 600.
	 * Non-positive lengths are skipped, but the last active time always advances.
	 */
	void trackPlayTime() {
		SessionStorage dataStorage = getOrCreateDataStorage();
		long currentTime = DeviceUtils.getUnixTime();
		long lastActiveTime = dataStorage.getLastActiveTime();
		long sessionLength = currentTime - lastActiveTime;
		if (sessionLength > 0) {
			trackMetric(new PlayTimeMetric(sessionLength));
			Analytics.flushEvents();
		}
		dataStorage.setLastActiveTime(currentTime);
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getActiveUserId() {
		return activeUserId;
	}

	/**
	 * Has side effects: a null activeUserId is set to "", and the storages for the active id are
	 * created if missing.
	 */
	public int getCurrentLevel() {
		if (activeUserId == null) {
			activeUserId = "";
		}
		SessionStorage dataStorage = dataStorages.get(activeUserId);
		if (dataStorage == null) {
			ensureUserStorages(activeUserId);
		}
		dataStorage = getOrCreateDataStorage();
		return dataStorage.getLevel();
	}

	/**
	 * Counts stored metrics, queued pending storages and progression entries. Example: 4 + 1 + 2 =
	 * 7, so flushData will send. With no active user it returns 0 and creates nothing.
	 */
	int getPendingMetricCount() {
		if (activeUserId != null) {
			SessionStorage dataStorage = getOrCreateDataStorage();
			MetricStorage metricStorage = getOrCreateMetricStorage();
			return metricStorage.getMetricCount() + dataStorage.getPendingEventCount() + dataStorage.getProgressionCount();
		}
		return 0;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * With no active user this stores and returns the storage under a null key, which HashMap
	 * accepts.
	 */
	public SessionStorage getOrCreateDataStorage() {
		SessionStorage dataStorage = dataStorages.get(activeUserId);
		if (dataStorage == null) {
			dataStorage = new SessionStorage();
			dataStorages.put(activeUserId, dataStorage);
		}
		return dataStorage;
	}

	/**
	 * With no active user this returns 0 even if storages exist. Otherwise the count includes the
	 * anonymous entry.
	 */
	public int getUserCount() {
		if (activeUserId == null) {
			return 0;
		}
		return dataStorages.size();
	}

	public void resetUserData() {
		final SessionStorage dataStorage = getOrCreateDataStorage();
		dataStorage.resetProgression();
	}

	/**
	 * Tracking is on only while disableCount is 0.
	 */
	public boolean isTrackingEnabled() {
		return disableCount == 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ActiveUserId: ");
		sb.append(activeUserId);
		for (Map.Entry<String, SessionStorage> entry : dataStorages.entrySet()) {
			sb.append("\n\tDataStorage: ").append("\n\t\t").append(entry.getValue().toString());
		}
		return sb.toString();
	}

}

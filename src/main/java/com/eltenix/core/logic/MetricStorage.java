/*
 * Holds one user's pending metrics grouped by level number, with the client id and secret that the
 * request is sent under. Events come in through addMetric and the helpers. addMetric checks them
 * against the network config from SdkController.getInstance() before filing them in the level's
 * UserMetrics. trackLevelUp and merge move the current level, clearLevel acts on it, and toJson
 * builds the request body from every level that has something to send.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.profile.Payload;
import com.eltenix.core.data.metrics.game.progression.LevelMetric;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metrics of one user waiting to be sent, one UserMetrics per level, and the client ids that
 * they go under. One storage is one request to the worker.
 */
public class MetricStorage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Level number to that level's metrics; an entry is made the first time something is filed for
	 * that level.
	 */
	private HashMap<Integer, UserMetrics> levels = new HashMap<>();
	/**
	 * The current level. addMetric ignores it and files by its level argument.
	 */
	private int level;
	/**
	 * Not part of toJson; kept alongside the body for whoever sends it.
	 */
	private String clientId;
	private String clientSecret;

	public MetricStorage() {
		// Starts at level 1.
		this(1);
	}

	public MetricStorage(int level) {
		this.level = level;
	}

	private UserMetrics getLevelMetrics(int level) {
		UserMetrics metrics = levels.get(level);
		if (metrics == null) {
			// Made with no level up and no balances, so filing a metric for a level never leveled
			// up sends no level up.
			metrics = new UserMetrics(level, false, null);
			levels.put(level, metrics);
		}
		return metrics;
	}

	/**
	 * Events that the server config excludes are dropped. The others carry the ids of the
	 * progressions open at the time.
	 */
	boolean addMetric(int level, Event event, ArrayList<String> progressionNames) {
		// The excludes check runs before a level entry is looked up, so a dropped event creates no
		// empty level.
		if (!SdkController.getInstance().getNetworkConfig().isEventAllowed(event)) {
			Logger.info("ElteNix", "Event '" + event.getKey() + "' is excluded by the server config");
			return false;
		}
		// A null or empty list adds nothing. The list is copied, so later starts and ends don't
		// change this event.
		if (progressionNames != null && progressionNames.size() > 0) {
			event.addParam("inProgress", new ArrayList<>(progressionNames));
		}
		// Returns what the level's UserMetrics reports for the add.
		return getLevelMetrics(level).addMetric(event);
	}

	/**
	 * Only finished progressions are sent.
	 */
	boolean addLevelMetric(int level, LevelMetric metric) {
		// Short-circuits: a metric with no finished progression is neither checked nor filed, and
		// false is returned.
		return metric.size() > 0 && addMetric(level, metric, null);
	}

	void addPayload(int level, Payload payload, ArrayList<String> progressionNames) {
		// Whether the payload was filed is not passed back.
		addMetric(level, payload, progressionNames);
	}

	/**
	 * The level's balance of that currency: the last value given.
	 */
	void setBalance(int level, int balance, String currency) {
		getLevelMetrics(level).setLevelValue(currency, balance);
	}

	void addEarned(int level, int amount, String currency) {
		// Stored as "earned:" plus the currency, which LevelData.toJson splits back into the
		// "earned" object.
		getLevelMetrics(level).setLevelAggregate("earned:" + currency, amount);
	}

	void addBought(int level, int amount, String currency) {
		getLevelMetrics(level).setLevelAggregate("bought:" + currency, amount);
	}

	/**
	 * Makes the level current. A level up (levelUp true) starts the level's data anew with the
	 * given balances and is sent; otherwise a level already held only takes the time.
	 */
	public void trackLevelUp(int level, HashMap<String, Integer> values, boolean levelUp) {
		this.level = level;
		UserMetrics old = levels.get(level);
		// The level is already held and this is no level up, so only the time and level change;
		// the balances passed in are not used in this case.
		if (old != null && !levelUp) {
			old.updateLevelData(String.valueOf(DeviceUtils.getUnixTime()), level);
			return;
		}
		// The new level data replaces the old balances and figures, while the level's pending
		// events and aggregates are carried over so none are lost.
		UserMetrics metrics = new UserMetrics(level, levelUp, values);
		if (old != null) {
			metrics.getSimpleMetrics().addAll(old.getSimpleMetrics());
			metrics.getAggregatedMetrics().putAll(old.getAggregatedMetrics());
		}
		levels.put(level, metrics);
	}

	/**
	 * Seeds this storage with the old one's data of the level, marked as sent.
	 */
	void merge(int level, MetricStorage old) {
		this.level = level;
		// Takes the old storage's entry for that level; the old storage's events are not copied.
		UserMetrics metrics = old.levels.get(level);
		if (metrics != null) {
			UserMetrics seeded = metrics.copyLevelDataOnly();
			// flush runs on the seeded copy, so the old storage's data is left as it was.
			seeded.flush();
			levels.put(level, seeded);
		}
	}

	/**
	 * Drops the unsent figures of the current level.
	 */
	void clearLevel() {
		UserMetrics metrics = levels.get(level);
		// Does nothing when the current level has no entry.
		if (metrics != null) {
			metrics.flush();
		}
	}

	public int getMetricCount() {
		int count = 0;
		for (UserMetrics metrics : levels.values()) {
			// Sums the counts that every level's UserMetrics reports.
			count += metrics.countMetrics();
		}
		return count;
	}

	boolean hasType(String code) {
		for (UserMetrics metrics : levels.values()) {
			// True as soon as any level holds a metric under the code.
			if (metrics.hasMetric(code)) {
				return true;
			}
		}
		return false;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * The request body: by level, the level's data ("lu", when there is any to send) and the
	 * metrics by code, simple ones in a list and an aggregate as one object.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<Integer, UserMetrics> entry : levels.entrySet()) {
				UserMetrics metrics = entry.getValue();
				// Levels that count nothing are left out of the body.
				if (metrics.countMetrics() == 0) {
					continue;
				}
				JSONObject level = new JSONObject();
				if (metrics.getLevelData().getTotal() > 0) {
					// "lu" is written only when the level data has something to send.
					level.put("lu", metrics.getLevelData().toJson());
				}
				for (Event event : metrics.getSimpleMetrics()) {
					// Simple events are grouped into one array per code: two "ce" events give
					// "ce":[{...},{...}].
					JSONArray list = level.optJSONArray(event.getKey());
					if (list == null) {
						list = new JSONArray();
						level.put(event.getKey(), list);
					}
					list.put(event.toJson());
				}
				for (Map.Entry<String, AggregatedMetric> aggregate : metrics.getAggregatedMetrics().entrySet()) {
					// Each aggregate is written as one object under its map key.
					level.put(aggregate.getKey(), aggregate.getValue().toJson());
				}
				// Keyed by the level number as a string: {"4":{"lu":{...},"ce":[...]}}.
				json.put(String.valueOf(entry.getKey()), level);
			}
		} catch (JSONException e) {
			// A JSONException is logged, and the levels built so far are returned.
			Logger.error("ElteNix", "", e);
		}
		return json;
	}
}

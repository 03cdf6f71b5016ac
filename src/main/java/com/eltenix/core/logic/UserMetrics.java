/*
 * Holds one user's metrics as a list of simple events, a map of aggregated metrics keyed by event
 * key, and a LevelData. addMetric merges aggregates that share a key and keeps only the newest
 * entry for a few simple keys. countMetrics sizes the whole set. clone and copyLevelDataOnly build
 * copies through the private constructor.
 */
package com.eltenix.core.logic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

public class UserMetrics implements Serializable {
	private static final long serialVersionUID = 5L;
	private ArrayList<Event> simpleMetrics;
	private HashMap<String, AggregatedMetric> aggregatedMetrics;
	private LevelData levelData;

	private UserMetrics() {
		/* Used by clone() and copyLevelDataOnly() */
	}

	/**
	 * The LevelData is loaded from values right away. Both collections start empty.
	 */
	UserMetrics(int userLevel, boolean levelsUseTotal, HashMap<String, Integer> values) {
		levelData = new LevelData(userLevel, levelsUseTotal);
		levelData.load(values);
		simpleMetrics = new ArrayList<Event>();
		aggregatedMetrics = new HashMap<String, AggregatedMetric>();
	}

	private void removeSimpleMetrics(String key) {
		Iterator<Event> it = simpleMetrics.iterator();
		while (it.hasNext()) {
			if (it.next().getKey().equals(key)) {
				it.remove();
			}
		}
	}

	LevelData getLevelData() {
		return levelData;
	}

	void updateLevelData(String time, int level) {
		levelData.update(time, level);
	}

	/**
	 * Aggregates with an existing key are merged into the stored one, and merge's result is
	 * returned. New keys return true. Simple events always return true, because ArrayList.add
	 * does. Key matching here is case-sensitive, unlike hasMetric.
	 */
	boolean addMetric(Event event) {
		if (event instanceof AggregatedMetric) {
			String eventName = event.getKey();
			AggregatedMetric aggregatedMetric = (AggregatedMetric) event;
			if (aggregatedMetrics.containsKey(eventName)) {
				return aggregatedMetrics.get(eventName).merge(aggregatedMetric);
			} else {
				aggregatedMetrics.put(eventName, aggregatedMetric);
				return true;
			}
		} else {
			if (simpleMetrics == null) {
				simpleMetrics = new ArrayList<Event>();
			}
			String metricName = event.getKey();
			// These metrics keep only their latest entry
			if (metricName.equals("pt") || metricName.equals("ui") || metricName.equals("di") || metricName.equals("ai")) {
				// Example: adding "ui" twice leaves only the second "ui" event in the list.
				if (simpleMetrics.size() > 0) {
					removeSimpleMetrics(metricName);
				}
			}
			return simpleMetrics.add(event);
		}
	}
	
	boolean hasMetric(String name) {
		for (Event se : simpleMetrics) {
			if (se.getKey().equalsIgnoreCase(name)) {
				return true;
			}
		}
		for (String key : aggregatedMetrics.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	ArrayList<Event> getSimpleMetrics() {
		return simpleMetrics;
	}

	void setLevelValue(String metricName, int value) {
		levelData.setValue(metricName, value);
	}

	HashMap<String, AggregatedMetric> getAggregatedMetrics() {
		return aggregatedMetrics;
	}

	void setLevelAggregate(String name, int value) {
		levelData.setAggregate(name, value);
	}

	@Override
	protected Object clone() {
		UserMetrics cloned = new UserMetrics();
		// The clone shares this LevelData, so level updates through either object show in both.
		// The list and map are new containers that hold the same event objects.
		cloned.levelData = levelData;
		cloned.simpleMetrics = new ArrayList<Event>();
		cloned.simpleMetrics.addAll(simpleMetrics);
		cloned.aggregatedMetrics = new HashMap<String, AggregatedMetric>();
		cloned.aggregatedMetrics.putAll(aggregatedMetrics);
		return cloned;
	}

	/**
	 * Each aggregate counts as size() entries, and level data adds one when its total is
	 * positive. Example: 3 simple events, aggregates with counts 2 and 4, and total 5 gives 3 + 6
	 * + 1 = 10.
	 */
	int countMetrics() {
		int result = simpleMetrics.size();
		for (AggregatedMetric aggregate : aggregatedMetrics.values()) {
			result += aggregate.size();
		}
		if (levelData.getTotal() > 0) {
			++result;
		}
		return result;
	}

	UserMetrics copyLevelDataOnly() {
		UserMetrics cloned = new UserMetrics();
		// The LevelData comes from copy(), and the collections start empty, so the result carries
		// no events.
		cloned.levelData = levelData.copy();
		cloned.simpleMetrics = new ArrayList<Event>();
		cloned.aggregatedMetrics = new HashMap<String, AggregatedMetric>();
		return cloned;
	}

	/**
	 * Saves level data only. The events are not saved here.
	 */
	void flush() {
		if (levelData != null) {
			levelData.save();
		}
	}

	@Override
	public String toString() {
		return "UserMetrics{" + "levelData=" + levelData + ", simpleMetrics=" + simpleMetrics + ", aggregatedMetrics=" + aggregatedMetrics + "}";
	}
}

/*
 * Per-level record of balances and of earned and bought totals, plus whether a level up is still
 * unsent. MetricStorage writes it as the level's "lu" object when getTotal is above zero. Balances
 * persist across save(), while the figures and the level-up flag are cleared by it.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One level's figures: the currency balances, given with the level up or last by a resource
 * accrual, and the currency earned and bought at this level ("earned:gold" and so on). A level up
 * is sent once, and so are the figures: save() marks them sent.
 */
final class LevelData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The level number, changed only by update.
	 */
	private int level;
	private boolean levelUp;
	/**
	 * Unix time as a string, set at creation and by update.
	 */
	private String time;
	/**
	 * One value per currency; a new value replaces the old. save() leaves balances alone, so they
	 * go out again with every later "lu".
	 */
	private HashMap<String, Integer> balance = new HashMap<>();
	/**
	 * Keyed "kind:currency", for example "earned:gold".
	 */
	private HashMap<String, Integer> figures = new HashMap<>();

	LevelData(int level, boolean levelUp) {
		this.level = level;
		this.levelUp = levelUp;
		this.time = String.valueOf(DeviceUtils.getUnixTime());
	}

	/**
	 * Takes the balances; null gives none.
	 */
	void load(HashMap<String, Integer> values) {
		if (values != null) {
			for (Map.Entry<String, Integer> value : values.entrySet()) {
				setValue(value.getKey(), value.getValue());
			}
		}
	}

	/**
	 * The player is (again) at this level since the given time.
	 */
	void update(String time, int level) {
		this.time = time;
		this.level = level;
	}

	/**
	 * Replaces the currency's balance.
	 */
	void setValue(String name, int value) {
		balance.put(name, value);
	}

	/**
	 * Adds to a figure: earned 150 and earned 50 of gold give "earned:gold" 200.
	 */
	void setAggregate(String name, int value) {
		Integer old = figures.get(name);
		figures.put(name, old == null ? value : old + value);
	}

	/**
	 * What is there to send: the figures, and one for an unsent level up.
	 */
	int getTotal() {
		// An unsent level up with "earned:gold" and "bought:gems" gives 3. Balances don't count,
		// so balances alone give 0.
		return figures.size() + (levelUp ? 1 : 0);
	}

	LevelData copy() {
		// New maps, so changes to the copy and to the original don't reach each other.
		LevelData copy = new LevelData(level, levelUp);
		copy.time = time;
		copy.balance = new HashMap<>(balance);
		copy.figures = new HashMap<>(figures);
		return copy;
	}

	/**
	 * Marks the level up and the figures as sent.
	 */
	void save() {
		levelUp = false;
		figures.clear();
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("level", level);
		json.put("time", time);
		json.put("levelUp", levelUp);
		json.put("balance", new JSONObject(balance));
		for (Map.Entry<String, Integer> figure : figures.entrySet()) {
			// Splits at the first colon: "earned:gold" with 200 is written as
			// {"earned":{"gold":200}}.
			String[] name = figure.getKey().split(":", 2);
			// Null when the kind is not yet present, so each kind's object is made once and shared
			// by all its currencies.
			JSONObject kind = json.optJSONObject(name[0]);
			if (kind == null) {
				kind = new JSONObject();
				json.put(name[0], kind);
			}
			kind.put(name[1], figure.getValue());
		}
		return json;
	}
}

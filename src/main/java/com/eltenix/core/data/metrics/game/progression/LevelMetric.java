/*
 * Tracks progressions by id with a start and end time. A LevelMetric plays two parts: the user's
 * state, holding many entries, and a one-entry incoming metric built by the three-argument
 * constructor. track() merges an incoming metric into the state. copy() moves the finished entries
 * out to be sent, and getNames() lists the open ids that other events carry as "inProgress".
 */
package com.eltenix.core.data.metrics.game.progression;

import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.event.params.ProgressionEventParams;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Progressions by id. The user's state holds the open ones; a closing one is merged into its open
 * entry, and the finished entry is what goes to the worker.
 */
public final class LevelMetric extends Event {
	private static final long serialVersionUID = 1L;

	/**
	 * started is set when the entry is made; finished stays 0 until a close sets it.
	 */
	private static final class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		private ProgressionStatus status;
		private final ProgressionEventParams params;
		private final long started;
		private long finished;

		Entry(ProgressionStatus status, ProgressionEventParams params) {
			this.status = status;
			this.params = params;
			this.started = DeviceUtils.getUnixTime();
		}
	}

	/**
	 * Insertion order keeps ids in the order they were first put, and toJson lists them in that
	 * order. Replacing an existing id keeps its place.
	 */
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

	public LevelMetric() {
		super("Progression", "pg");
	}

	public LevelMetric(String id, ProgressionEventParams params, ProgressionStatus status) {
		this();
		entries.put(id, new Entry(status, params));
	}

	/**
	 * An opened progression replaces an open one of the same id. A closing one is merged into its
	 * open entry, which is then finished; closing one that was never opened is ignored.
	 */
	public boolean track(LevelMetric metric) {
		boolean tracked = false;
		for (Map.Entry<String, Entry> incoming : metric.entries.entrySet()) {
			String id = incoming.getKey();
			Entry entry = incoming.getValue();
			Entry open = entries.get(id);
			// An opening replaces any entry of that id, so a second start loses the first start's
			// time and params.
			if (entry.status == ProgressionStatus.Opened) {
				entries.put(id, entry);
				tracked = true;
			} else if (open != null && open.status == ProgressionStatus.Opened) {
				open.params.merge(entry.params);
				open.status = ProgressionStatus.Closing;
				open.finished = entry.started;
				tracked = true;
			} else {
				Logger.info("ElteNix", "Progression event '" + id + "' was not started");
			}
		}
		// True if at least one incoming entry changed the state.
		return tracked;
	}

	/**
	 * The finished progressions, which are the ones to send.
	 */
	public int size() {
		// Open entries don't count, so a state with only open progressions has size 0.
		int size = 0;
		for (Entry entry : entries.values()) {
			if (entry.status == ProgressionStatus.Closing) {
				size++;
			}
		}
		return size;
	}

	public void clear() {
		// Open progressions are dropped too.
		entries.clear();
	}

	/**
	 * The part of the state to send: the finished progressions, which move to the copy and leave
	 * this state, so each is handed on once. The open ones stay here.
	 */
	public LevelMetric copy() {
		LevelMetric copy = new LevelMetric();
		// Removing through the iterator avoids a ConcurrentModificationException while the map is
		// walked.
		Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Entry> entry = it.next();
			if (entry.getValue().status == ProgressionStatus.Closing) {
				// The Entry objects themselves are moved, not copied.
				copy.entries.put(entry.getKey(), entry.getValue());
				it.remove();
			}
		}
		return copy;
	}

	/**
	 * The ids of the open progressions.
	 */
	public ArrayList<String> getNames() {
		ArrayList<String> names = new ArrayList<>();
		for (Map.Entry<String, Entry> entry : entries.entrySet()) {
			if (entry.getValue().status == ProgressionStatus.Opened) {
				names.add(entry.getKey());
			}
		}
		return names;
	}

	/**
	 * Each progression with its name, start and end times, and its params.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, Entry> entry : entries.entrySet()) {
				Entry progression = entry.getValue();
				// The entry's params form the base object; name, t1 and t2 are written over any
				// params with the same keys.
				JSONObject item = progression.params.toJson();
				// The id is URL-encoded as UTF-8.
				item.put("name", StringEncoder.urlEncode(entry.getKey(), "UTF-8"));
				item.put("t1", progression.started);
				// For an entry still open this is 0.
				item.put("t2", progression.finished);
				array.put(item);
			}
			json.put("entries", array);
		} catch (Exception e) {
			// Any exception is printed, and whatever was built is returned.
			e.printStackTrace();
		}
		return json;
	}
}

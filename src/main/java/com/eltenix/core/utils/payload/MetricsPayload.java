/*
 * Holds one send to the worker: its ids, its config and a list of metric storages. A caller fills
 * it through the setters, may call seal to take a private copy of the list and prepare to drop
 * empty storages, then drains it with getFirstStorage until that returns null. prepare and
 * getFirstStorage change whatever list is held, so before seal they change the list the caller
 * passed in.
 */
package com.eltenix.core.utils.payload;

import com.eltenix.core.logic.MetricStorage;
import com.eltenix.core.logic.ServerConfig;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One send to the worker: the ids it goes under, the config that names the worker and the storages,
 * which go out one per request.
 */
public class MetricsPayload {
	private String uid;
	private String prevUid;
	private ServerConfig config;
	/**
	 * Starts empty, so prepare and getFirstStorage also work when setEvents is never called.
	 */
	private ArrayList<MetricStorage> events = new ArrayList<>();

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setPrevUid(String prevUid) {
		this.prevUid = prevUid;
	}

	public void setConfig(ServerConfig config) {
		this.config = config;
	}

	public void setEvents(ArrayList<MetricStorage> events) {
		// The list is kept, not copied, until seal is called.
		this.events = events;
	}

	/**
	 * Drops the storages that hold nothing to send.
	 */
	public void prepare() {
		Iterator<MetricStorage> it = events.iterator();
		while (it.hasNext()) {
			MetricStorage storage = it.next();
			// Null entries are dropped as well, so getFirstStorage never hands out a null storage
			// except as the end marker.
			if (storage == null || storage.getMetricCount() == 0) {
				it.remove();
			}
		}
	}

	/**
	 * Gives the payload its own list, so taking storages off does not change the caller's list.
	 */
	public void seal() {
		// Only the list is copied; the storages in it are still shared with the caller.
		events = new ArrayList<>(events);
	}

	/**
	 * Takes the next storage off the list; null when none is left.
	 */
	public MetricStorage getFirstStorage() {
		// Storages come out in list order, and each one taken is gone from the list for later
		// calls and for getEvents.
		return events.isEmpty() ? null : events.remove(0);
	}

	/**
	 * The storages not yet taken off.
	 */
	public ArrayList<MetricStorage> getEvents() {
		// The live list is returned, not a copy, so changes to it affect the storages
		// getFirstStorage hands out later.
		return events;
	}

	public String getUid() {
		return uid;
	}

	public String getPrevUid() {
		return prevUid;
	}

	public ServerConfig getConfig() {
		return config;
	}
}

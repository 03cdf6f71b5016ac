/*
 * An event with code "al" and no params but its timestamp.
 */
package com.eltenix.core.data.metrics.info;

import com.eltenix.core.data.metrics.Event;

/**
 * Tells the worker that the app is still running; the flush timer adds one each interval.
 */
public final class AliveEvent extends Event {
	private static final long serialVersionUID = 1L;

	public AliveEvent() {
		super("Alive", "al");
	}
}

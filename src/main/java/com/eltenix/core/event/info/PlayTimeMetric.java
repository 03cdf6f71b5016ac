/*
 * An event with code "gt" whose "length" param holds the given seconds.
 */
package com.eltenix.core.event.info;

import com.eltenix.core.data.metrics.Event;

/**
 * The seconds played since the session started or resumed.
 */
public final class PlayTimeMetric extends Event {
	private static final long serialVersionUID = 1L;

	public PlayTimeMetric(long seconds) {
		super("Play Time", "gt");
		addParam("length", seconds);
	}
}

/*
 * Session-start event named "SessionStart" with code "ss"; its constructor adds no parameters.
 */
package com.eltenix.core.event.info;

import com.eltenix.core.data.metrics.Event;

public class SessionStartEvent extends Event {
	private static final long serialVersionUID = 1L;
	
	public SessionStartEvent(long sessionId) {
		super("SessionStart", "ss");
	}
}

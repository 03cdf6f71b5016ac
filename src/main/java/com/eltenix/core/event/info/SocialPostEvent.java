/*
 * Event named "Social post" with code "sp" that exposes a network field through a getter. Its
 * constructor is protected.
 */
package com.eltenix.core.event.info;

import com.eltenix.core.data.metrics.Event;

public final class SocialPostEvent extends Event {
	private static final long serialVersionUID = -2079591002431573458L;
	
	private String network;

	protected SocialPostEvent() {
		super("Social post", "sp");
	}

	public String getNetwork() {
		return network;
	}
}

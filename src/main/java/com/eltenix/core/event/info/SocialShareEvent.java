/*
 * Event subclass holding a network field read through getNetwork. It declares no constructor of
 * its own.
 */
package com.eltenix.core.event.info;

import com.eltenix.core.data.metrics.Event;

public final class SocialShareEvent extends Event {
	private static final long serialVersionUID = 2933114927260304069L;
	
	private String network;

	public String getNetwork() {
		return network;
	}
}

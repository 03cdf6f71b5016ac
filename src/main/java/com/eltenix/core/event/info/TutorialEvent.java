/*
 * Tutorial event (code "tr") that records its step number both as a field and as the "step"
 * parameter, then calls markReady.
 */
package com.eltenix.core.event.info;

import com.eltenix.core.data.metrics.Event;

public final class TutorialEvent extends Event {
	private static final long serialVersionUID = 3534202138558134410L;
	
	private int step;
	
	public TutorialEvent(int step) {
		super("Tutorial", "tr");
		this.step = step;
		addParam("step", step);
		markReady();
	}
	
	public int getStep() {
		return step;
	}
}

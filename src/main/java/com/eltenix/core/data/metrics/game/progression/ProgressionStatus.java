/*
 * The two states of a LevelMetric entry: still open, or finished and waiting to be sent.
 */
package com.eltenix.core.data.metrics.game.progression;

/**
 * A progression is opened by startProgression and closed by endProgression.
 */
public enum ProgressionStatus {
	Opened, Closing
}

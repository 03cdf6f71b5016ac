/*
 * Tells whether a currency accrual was earned or purchased.
 */
package com.eltenix.core.data.types;

/**
 * How the player got currency: earned in the game or purchased.
 */
public enum AccrualType {
	Earned, Purchased
}

/*
 * An event with code "ra" recording an item, its category, amount and price, and the currency
 * paid.
 */
package com.eltenix.core.data.metrics.game.resources;

import com.eltenix.core.data.metrics.Event;

/**
 * An item the player got for a price in a game currency.
 */
public final class ResourceAccrual extends Event {
	private static final long serialVersionUID = 1L;

	private final String item;

	public ResourceAccrual(String item, String category, int amount, int price, String currency) {
		super("Resource Accrual", "ra");
		// Kept apart from the params so the excludes check can read it through getResourceType.
		this.item = item;
		addParam("item", item);
		addParam("category", category);
		addParam("amount", amount);
		addParam("price", price);
		addParam("currency", currency);
	}

	/**
	 * The item: the sub-key that the config's excludes name for this event.
	 */
	public String getResourceType() {
		return item;
	}
}

/*
 * An event with code "rf" that turns a map of referral keys into string params.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.data.types.ReferralKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the user came from: each referral key is a param, in lower case ("source", "campaign").
 */
public final class ReferralData extends Event {
	private static final long serialVersionUID = 1L;

	public ReferralData(HashMap<ReferralKey, String> data) {
		super("Referral", "rf");
		// A null map gives an event with only its timestamp.
		if (data != null) {
			for (Map.Entry<ReferralKey, String> entry : data.entrySet()) {
				// The enum name is lower-cased: Campaign becomes "campaign".
				addParam(entry.getKey().name().toLowerCase(), entry.getValue());
			}
		}
	}
}

/*
 * Decimal rounding helper for doubles.
 */
package com.eltenix.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtil {

	/**
	 * Rounds half up to the given number of decimal places: 5.2458 with 2 places gives 5.25.
	 */
	public static double round(double value, int places) {
		// BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 with 2
		// places gives 2.68 rather than 2.67.
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
}

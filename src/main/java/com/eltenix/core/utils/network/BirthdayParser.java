/*
 * Finds the first four-digit year in free-form birthday text with one precompiled pattern.
 */
package com.eltenix.core.utils.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the year out of a birthday as the profile gives it ("1990-05-01", "05/01/1990" or "1990").
 */
public class BirthdayParser {
	/**
	 * The lookarounds require the four digits not to touch other digits, so "05/01/1990" gives
	 * 1990 while "123456" gives no match.
	 */
	private static final Pattern YEAR = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");

	/**
	 * Returns the year, or 0 when the text holds none.
	 */
	public int parse(String birthday) {
		Matcher matcher = YEAR.matcher(birthday);
		// The first match wins: "1990-2000" gives 1990.
		return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
	}
}

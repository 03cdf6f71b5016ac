/*
 * Static entry points the app calls to report users, levels, currencies, purchases, progressions
 * and custom events. Every call goes straight to SdkController.getInstance(), so the controller
 * holds all the state. The class keeps only its version string and an eager singleton, which is
 * needed only for the two profile setters that are instance methods.
 */
package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.accrual.custom.EventParams;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.types.AccrualType;
import com.eltenix.core.event.params.ProgressionEventParams;
import com.eltenix.core.logic.SdkController;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The SDK's API for the app: each call goes to the SdkController method of the same purpose.
 */
public final class Analytics {
	/**
	 * Returned by getSdkVersion and sent as sdkVersion in the balancer request.
	 */
	private static final String SDK_VERSION = "1.0";
	/**
	 * Eager singleton; nothing but setGender and setBirthYear needs an instance.
	 */
	private static final Analytics instance = new Analytics();

	public static Analytics getInstance() {
		return instance;
	}

	public static void init(Context context, String appKey, String secretKey) {
		SdkController.getInstance().init(context, appKey, secretKey);
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	public static void setUserId(String userId) {
		SdkController.getInstance().setUserId(userId);
	}

	public static String getUserId() {
		return SdkController.getInstance().getUserId();
	}

	/**
	 * Renames the user oldUserId to newUserId.
	 */
	public static void addAlias(String oldUserId, String newUserId) {
		SdkController.getInstance().addAlias(oldUserId, newUserId);
	}

	public static void setLevel(int level) {
		SdkController.getInstance().setLevel(level);
	}

	public static void levelUp(int level, HashMap<String, Integer> balance) {
		SdkController.getInstance().levelUp(level, balance);
	}

	public static void addTutorialStep(int step) {
		SdkController.getInstance().addTutorialStep(step);
	}

	public static void addCustomEvent(String eventName) {
		// The one-argument form passes null params.
		SdkController.getInstance().addCustomEvent(eventName, null);
	}

	public static void addCustomEvent(String eventName, EventParams params) {
		SdkController.getInstance().addCustomEvent(eventName, params);
	}

	public static void addCurrencyAccrual(String currency, int amount, AccrualType type) {
		// SdkController takes the amount before the currency, so the arguments are reordered here.
		SdkController.getInstance().addCurrencyAccrual(amount, currency, type);
	}

	public static void addResourceAccrual(String item, String category, int amount, int price, String currency) {
		// Forwards the five values in the same order.
		SdkController.getInstance().addResourceAccrual(item, category, amount, price, currency);
	}

	/**
	 * A real payment of the item; the receipt is its order id, and a repeated one is dropped.
	 */
	public static void addTransaction(String item, float price, String currency, String receipt) {
		// SdkController takes the receipt first and the item last, so the arguments are reordered
		// here.
		SdkController.getInstance().addTransaction(receipt, price, currency, item);
	}

	public static void startProgression(String id, ProgressionEventParams params) {
		// Opens a progression; the same id is later closed by endProgression.
		SdkController.getInstance().startProgression(id, params);
	}

	public static void endProgression(String id, ProgressionEventParams params) {
		SdkController.getInstance().endProgression(id, params);
	}

	/**
	 * Sends what is pending.
	 */
	public static void flushEvents() {
		// Forwards to flushIfPending.
		SdkController.getInstance().flushIfPending();
	}

	public void setGender(Gender gender) {
		// Goes through the controller's profile editor and not through a metric call.
		SdkController.getInstance().getProfileEditor().setGender(gender);
	}

	/**
	 * The profile keeps the age: this year less the birth year.
	 */
	public void setBirthYear(int year) {
		// The current year comes from the device calendar: a birth year 30 years earlier gives age
		// 30, and a future year gives a negative age.
		SdkController.getInstance().getProfileEditor().setAge(Calendar.getInstance().get(Calendar.YEAR) - year);
	}
}

/*
 * Each name, lower-cased, becomes a ReferralData param key.
 */
package com.eltenix.core.data.types;

/**
 * The keys of the referral data that the app passes to SdkController.setReferralData.
 */
public enum ReferralKey {
	Source, Medium, Campaign, Content, Term
}

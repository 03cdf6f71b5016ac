/*
 * Builds a "User Info" event from the context's locale, carrier name, network operator number and
 * the JVM's http.agent property, plus an optional cross-user id and registration value. Empty or
 * zero values are left out. The locale is the exception: it falls back to an empty string.
 */
package com.eltenix.core.event.info;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.utils.PhoneUtils;

public final class UserInfoEvent extends Event {
	private static final long serialVersionUID = 3534202138558134410L;

	public UserInfoEvent(Context context, String crossUid, long registered) {
		super("User Info", "ui");

		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		Locale loc = conf.locale;

		addParam("locale", loc == null ? "" : loc.toString());

		String carrier = PhoneUtils.getCarrierName(context);
		if (!carrier.equals("")) {
			addParam("carrier", carrier);
		}

		int net = PhoneUtils.getNetworkOperator(context);
		if (net != 0) {
			addParam("networkOperator", net);
		}
		
		addParam("userAgent", System.getProperty("http.agent"));
		
		if (crossUid != null && !crossUid.equals("")) {
			addParam("crossUid", crossUid);
		}
		
		// Zero and negative values are both left out; only a positive value is sent.
		if (registered > 0) {
			addParam("registered", registered);
		}
	}
}

/*
 * Builds an "ApplicationInfo" event (code "ai") describing the host app: SDK version, package
 * name, version code and name, and installation source. The installation source is added only when
 * the lookup returns a non-null value.
 */
package com.eltenix.core.event.info;

import android.content.Context;

import com.eltenix.core.Analytics;
import com.eltenix.core.data.metrics.Event;
import com.eltenix.core.utils.AppUtils;

public final class ApplicationInfoEvent extends Event {
	private static final long serialVersionUID = 3534202138558134410L;

	public ApplicationInfoEvent(Context context) {
		super("ApplicationInfo", "ai");
		addParam("sdkVersion", Analytics.getSdkVersion());
		addParam("bundleId", context.getPackageName());
		addParam("codeVersion", AppUtils.getVersionCode(context));
		addParam("appVersion", AppUtils.getVersionName(context));
		String installationSource = AppUtils.getInstallationSource(context);
		if (installationSource != null) {
			addParam("installationSource", installationSource);
		}
	}
}

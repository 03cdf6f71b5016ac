/*
 * Fetches the user's profile from the worker. It reads the worker base URL from the controller's
 * network config, resolves the device ids asynchronously, then sends a signed request with the API
 * key and the resolved id, and parses the body as JSON for the caller. Control passes through two
 * callbacks, the id resolution and the request task's listener, before the JsonCallback runs, and
 * any failure along the way ends the chain without calling it.
 */
package com.eltenix.core.utils.network;

import com.eltenix.core.logic.SdkController;
import com.eltenix.core.net.Request;
import com.eltenix.core.net.RequestTask;
import com.eltenix.core.net.Response;
import com.eltenix.core.net.ResponseListener;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IdResultCallback;
import com.eltenix.core.utils.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the worker named by the server config for the user's profile.
 */
public final class Requests {
	private static Requests instance;

	/**
	 * Created on first use and kept for the rest of the process.
	 */
	public static Requests getInstance() {
		if (instance == null) {
			instance = new Requests();
		}
		return instance;
	}

	/**
	 * The callback gets the profile on the main thread; nothing is asked without a worker, and
	 * nothing is answered unless the worker answers 200 with JSON.
	 */
	public void request(final JsonCallback callback) {
		final SdkController controller = SdkController.getInstance();
		// The worker is read once per call, so a config change after this point does not redirect
		// a request already under way.
		final String worker = controller.getNetworkConfig().getWorker();
		if (worker == null || worker.length() == 0) {
			return;
		}
		DeviceUtils.resolveDeviceIds(controller.getContext(), new IdResultCallback() {
			@Override
			public void onIdsResolved(String id, String previousId) {
				// The path is appended straight to the worker value, so a worker "w" gives
				// "w/profile".
				Request request = new Request(worker + "/profile");
				request.addParam("id", controller.getApiKey());
				request.addParam("uid", id);
				request.setSigned(true);
				new RequestTask(new ResponseListener() {
					@Override
					public void onResponse(Response response) {
						// Any code other than 200 ends silently, so the caller's callback may
						// never run.
						if (response.getCode() != 200) {
							return;
						}
						try {
							// A body that is not a JSON object is logged, not rethrown, and the
							// callback is skipped again.
							callback.onResponse(new JSONObject(response.getBody()));
						} catch (JSONException e) {
							Logger.error("ElteNix", "Wrong profile answer", e);
						}
					}
				}).execute(request);
			}
		});
	}
}

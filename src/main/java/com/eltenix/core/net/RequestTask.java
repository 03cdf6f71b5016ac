/*
 * Runs a Request on an AsyncTask background thread and hands the resulting Response to a listener
 * when it completes. doInBackground unpacks the first argument, and runRequest checks the INTERNET
 * permission before executing the request with HttpURLConnection. onPostExecute then passes the
 * result to deliverResult. A missing permission or any failure becomes a Response with code 0 and
 * an empty body rather than a thrown exception.
 */
package com.eltenix.core.net;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.eltenix.core.logic.SdkController;
import com.eltenix.core.utils.log.Logger;

public class RequestTask extends AsyncTask {

	public static final String TAG = "a";
	private ResponseListener listener;

	public RequestTask(ResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the first request is used. A null request yields a null response, which reaches the
	 * listener as null.
	 */
	protected Response runRequest(Request... reqs) {
		Request req = reqs[0];
		Response response = null;

		// The check uses the SDK controller's context; without the permission, no connection is
		// attempted.
		if (SdkController.getInstance().getContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			Logger.error("ElteNix", "Permission denied (missing INTERNET permission?)");
			response = new Response(0, "");
		} else if (req != null) {
			response = executeRequest(req);
		}

		return response;
	}

	private Response executeRequest(Request req) {
		Response response = null;

		HttpURLConnection connection = null;

		try {
			URL url = new URL(req.getUrl());
			connection = (HttpURLConnection) url.openConnection();
			// This bounds only connecting; no read timeout is set here.
			connection.setConnectTimeout(10000); // 10 seconds

			Logger.debug("ElteNix", "URL: " + url.toString());

			if (req.getMethod() == HttpMethod.POST && req.getBody() != null) {
				Logger.debug("ElteNix", "POST: " + new String(req.getBody()));
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				os.write(req.getCompressedBody()); // gzipped post body
				os.flush();
				os.close();
			}

			Logger.debug("ElteNix", "Code: " + connection.getResponseCode());

			// An error status such as 404 makes getInputStream throw, so it also ends up as a
			// code-0 response.
			String rawResponse = readStream(connection.getInputStream());

			Logger.debug("ElteNix", "Response: " + rawResponse);

			response = new Response(connection.getResponseCode(), rawResponse);
			if (req.isCached()) {
				response.setLocation(connection.getHeaderField("Location"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("ElteNix", e.toString());
			response = new Response(0, ""); // unexpected exception
		} finally {
			// The connection is released on both success and failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Reads until read returns no more bytes, then decodes with the platform default charset,
	 * which is UTF-8 on Android.
	 */
	private static String readStream(InputStream stream) throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bytes;
		while ((bytes = stream.read(buffer)) > 0) {
			byteBuffer.write(buffer, 0, bytes);
		}

		return new String(byteBuffer.toByteArray());
	}

	/**
	 * Runs on the main thread through onPostExecute; the listener may be null, in which case the
	 * result is dropped.
	 */
	protected void deliverResult(Response data) {
		super.onPostExecute(data);
		if (listener != null) {
			listener.onResponse(data);
		}
	}

	@Override
	protected Object doInBackground(Object[] objects) {		
		// execute(request) on the raw AsyncTask passes an Object[], so the request is taken out of it.
		return runRequest((Request) objects[0]);
	}

	@Override
	protected void onPostExecute(Object o) {
		deliverResult((Response) o);
	}

}

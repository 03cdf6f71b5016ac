/*
 * Describes one HTTP request. It holds a base URL, query parameters kept in a TreeMap so they come
 * out sorted by key, an optional body, and a signing flag. Setting a body switches the method to
 * POST. getUrl builds the query string and, when signing is on and the controller has a secondary
 * key, appends an s parameter computed by RequestSigner from the params, body and key.
 * getCompressedBody gzips the body for sending.
 */
package com.eltenix.core.net;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import com.eltenix.core.logic.SdkController;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.Logger;

public class Request {
	public static final String TAG = "d";
	
	private String baseUrl;
	private TreeMap<String, Object> params;
	private byte[] body;
	private boolean signed = false;
	private boolean cached = false;
	private HttpMethod method = HttpMethod.GET;

	public Request(String baseUrl) {
		this.baseUrl = baseUrl;
		params = new TreeMap<String, Object>();
	}

	public void addParam(String key, Object value) {
		// Null keys and null values are dropped silently instead of being stored.
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	
	public void setBody(byte[] body) {
		method = HttpMethod.POST;
		this.body = body;
	}
	
	public byte[] getBody() {
		return body;
	}
	
	/**
	 * If compression fails, the error is logged and the uncompressed body is returned. The result
	 * alone does not show whether it was gzipped.
	 */
	public byte[] getCompressedBody() {
		byte[] newBody = body;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
	
			gzos.write(body);
	
			gzos.flush();
			gzos.close();
	
			newBody = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			Logger.error("ElteNix", "", e);
		}
		return newBody;
	}
	
	public HttpMethod getMethod() {
		return method;
	}

	public String getUrl() {
		StringBuilder url = new StringBuilder();

		if (params.size() > 0) {
			url.append("?");
			try {
				for (Map.Entry<String, Object> e : params.entrySet()) {
					url.append(e.getKey());
					url.append("=");
					url.append(e.getValue() == null ? "" : StringEncoder.urlEncode(e
							.getValue().toString(), "UTF-8"));
					url.append("&");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// signed requests end with the signature parameter, otherwise the trailing '&' is dropped
		if (signed && SdkController.getInstance().getSecondaryKey() != null) {
			String secret = SdkController.getInstance().getSecondaryKey();
			if (url.length() == 0) {
				url.append("?");
			}
			url.append("s");
			url.append("=");
			url.append(RequestSigner.sign(params, body, secret));
		} else if (url.length() > 0) {
			url.deleteCharAt(url.length() - 1);
		}

		// For example, params {b=2, a=1}, unsigned, give baseUrl + "/?a=1&b=2". Signed, they give
		// baseUrl + "/?a=1&b=2&s=<signature>". With no params and no signing, the base URL is
		// returned unchanged.
		return url.length() == 0 ? baseUrl : baseUrl + "/" + url.toString();
	}
	
	public boolean isCached() {
		return cached;
	}
}

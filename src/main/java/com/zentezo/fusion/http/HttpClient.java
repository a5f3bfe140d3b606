/*
 * Static HTTP helper built on Apache HttpClient: one GET and two POST methods share a lazily
 * created pooled client, return the body text only for a 200 reply, and record the reply headers
 * (and, in one POST overload, the status code) in static fields. Because those fields are shared,
 * getResponseHead and getState report whichever request finished last across all threads. Each
 * request is aborted in a finally block once it is done.
 */
package com.zentezo.fusion.http;

import com.zentezo.fusion.utils.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpClient {
	private static DefaultHttpClient client;
	/**
	 * Replaced by every request that gets a reply; left unchanged when execution throws.
	 */
	private static Header[] responseHeaders = null; // 最近一次请求中，http协议返回的各种参数
	/**
	 * Set only by the HttpEntity sendPost overload and reset to 0 when it fails; stays 0 before
	 * its first call.
	 */
	private static int statusCode = 0;

	/**
	 * 返回共享的HttpClient实例，创建失败时返回新的默认实例
	 */
	private static synchronized DefaultHttpClient getClient() {
		// 如果实例未生成
		if (client == null) {
			// Built once under the class lock: HTTP/1.1, Expect: 100-continue, a 10 s wait for a
			// pooled connection and 90 s connect and read timeouts, with http on port 80 and https
			// on 443.
			try {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
				HttpProtocolParams.setUseExpectContinue(params, true);
				ConnManagerParams.setTimeout(params, 10000L);
				HttpConnectionParams.setConnectionTimeout(params, 90000);
				HttpConnectionParams.setSoTimeout(params, 90000);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// http scheme
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				// https scheme
				schemeRegistry.register(new Scheme("https", sf, 443));

				ThreadSafeClientConnManager clientConnectionManager = new ThreadSafeClientConnManager(
						params, schemeRegistry);

				// Cached only on success; the fallback below is not stored, so a later call tries
				// the setup again.
				client = new DefaultHttpClient(clientConnectionManager, params);
			} catch (Exception e) {
				e.printStackTrace();
				return new DefaultHttpClient();
			}

		}
		return client;
	}

	/**
	 * 把用户自己defined的Header，转换成httpclient可以用的Header数组
	 */
	private static Header[] toHeaders(Map map) {
		// Keys and values must be Strings, or the casts throw ClassCastException; an empty map
		// gives an empty array.
		BasicHeader[] result = new BasicHeader[map.size()];
		Set keys = map.keySet();
		Iterator iterator = keys.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			BasicHeader header = new BasicHeader(key, (String) map.get(key));
			result[i] = header;
			i++;
		}
		return result;
	}

	/**
	 * 增加基本的Header，可以在这里增加，像user-Agent
	 */
	public static Map addBaseHeader() {
		// A new map on each call, so callers may add or change entries freely.
		Map headerMap = new HashMap();
		headerMap.put("Content-Type", "text/xml; charset=UTF-8");
		headerMap.put("Host", "gateway.example:8080");
		headerMap.put("Connection", "Keep-Alive");
		headerMap.put("User-Agent", "Java/1.5.0_06");
		headerMap.put("Accept",
				"text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
		return headerMap;

	}

	/**
	 * 返回最近一次请求中，http协议返回的各种参数
	 */
	public static Header[] getResponseHead() {
		return responseHeaders;

	}

	/**
	 * 返回状态码
	 */
	public static int getState() {
		return statusCode;

	}

	/**
	 * Returns "" for a non-200 reply or a failed request; the body is decoded with the charset the
	 * reply declares.
	 */
	public static String sendGet(String url, Map headerMap) {

		String response = "";
		HttpResponse httpResponse = null;

		DefaultHttpClient requestClient = getClient();

		HttpGet request = new HttpGet(url);

		if (headerMap != null) {
			Header[] header = toHeaders(headerMap);
			// setHeaders replaces any headers already on the request with the given ones.
			request.setHeaders(header);
		}
		try {

			httpResponse = requestClient.execute(request);

			responseHeaders = httpResponse.getAllHeaders();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				response = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			// Abort runs on every path, releasing the connection even when the body was never
			// read, as on a non-200 reply.
			request.abort();
		}
		DebugLog.logDebug("response-------", response);
		return response;
	}

	/**
	 * Sends bodyMap as a URL-encoded form. Returns "" for a non-200 reply and null when the
	 * request throws; a non-String key or value throws ClassCastException before anything is sent.
	 */
	public static String sendPost(String url, Map headerMap, Map bodyMap)
			throws UnsupportedEncodingException {

		String response = "";
		HttpResponse httpResponse = null;

		DefaultHttpClient requestClient = getClient();

		HttpPost request = new HttpPost(url);
		DebugLog.logDebug("url========", url);


		List nvps = new ArrayList();
		if (bodyMap != null) {
			Iterator iterator = bodyMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = (String) bodyMap.get(key);
				nvps.add(new BasicNameValuePair(key, value));
			}
		}
		// A null bodyMap sends an empty form; values are encoded as UTF-8, as the base headers declare.
		request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

		if (headerMap != null) {
			Header[] header = toHeaders(headerMap);
			request.setHeaders(header);
		}
		try {

			httpResponse = requestClient.execute(request);

			DebugLog.logDebug(
					"------0000000000--------",
					String.valueOf(httpResponse
							.getStatusLine().getStatusCode()));

			// Headers are recorded for any reply, even a non-200 one; this overload never touches
			// statusCode.
			responseHeaders = httpResponse.getAllHeaders();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DebugLog.logDebug("-----coming -------",
						String.valueOf(httpResponse
								.getStatusLine().getStatusCode()));
				response = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
			response = null;
		} finally {

			request.abort();
		}
		DebugLog.logDebug("-----coming -------", "response == " + response);
		return response;
	}

	/**
	 * Sends a caller-built entity. Returns "" for a non-200 reply and null on failure, and records
	 * the status code for getState.
	 */
	public static String sendPost(String url, Map headerMap, HttpEntity body) {

		String response = "";
		HttpResponse httpResponse = null;
		DefaultHttpClient requestClient = getClient();

		HttpPost request = new HttpPost(url);
		request.setEntity(body);
		DebugLog.logInfo("url========", url);

		if (headerMap != null) {
			Header[] header = toHeaders(headerMap);
			request.setHeaders(header);
		}
		try {

			httpResponse = requestClient.execute(request);

			DebugLog.logDebug(
					"------0000000000--------",
					String.valueOf(httpResponse
							.getStatusLine().getStatusCode()));

			responseHeaders = httpResponse.getAllHeaders();
			// Stored before the 200 check so getState also reports other codes, for example 404
			// together with an empty-string result.
			statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				DebugLog.logDebug("-----coming -------",
						String.valueOf(httpResponse
								.getStatusLine().getStatusCode()));
				// UTF-8 here is only the fallback for replies that declare no charset.
				response = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
			// Reset so that after a failed request getState returns 0, which no HTTP status uses.
			statusCode = 0;
		} finally {

			request.abort();
		}
		DebugLog.logDebug("-----coming -------", "response == " + response);
		return response;
	}
}

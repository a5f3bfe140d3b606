/*
 * Turns the entity's params into a URL-encoded form and POSTs it to entity.url with fixed connect
 * and read timeouts. On HTTP 200 it stores the body, its byte count and the response headers on
 * the entity, and only then sets state to SUCCESS. The body is gunzipped when Content-Encoding is
 * gzip. onError marks the entity FAIL and logs the exception text.
 */
package mail139.umcsdk.net;

import app.upload.UploadEntity;
import app.upload.UploadLogger;
import app.upload.UploadTask;
import app.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Sends a request entity as a form POST and keeps the answer and its headers in the entity.
 */
public class RequestTask extends UploadTask {
	/**
	 * Used as both the connect timeout and the read timeout, so each phase of a stalled request
	 * gives up after 15 000 ms.
	 */
	private static final int TIMEOUT_MS = 15000;

	public RequestTask(UploadEntity entity) {
		super(entity);
	}

	@Override
	protected void doUpload() throws IOException {
		StringBuilder form = new StringBuilder();
		// Pairs follow the map's iteration order, with '&' only between them: {appid=a b,
		// userid=7} iterated in that order gives appid=a+b&userid=7, because URLEncoder turns a
		// space into '+'.
		for (Map.Entry<String, String> param : entity.params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// String.valueOf sends a null value as the text "null" rather than throwing; a null
			// key would still throw inside encode.
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(entity.url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Method and headers are set before getOutputStream, which starts the request and
			// fixes them.
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Any status but 200, even another 2xx, ends the task here, before the entity is
			// touched.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			byte[] body = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? StreamUtils.readGzip(in)
					: StreamUtils.readAll(in);
			in.close();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// HttpURLConnection lists the status line under a null key, so it is skipped and
				// the entity's headers get no null key.
				if (header.getKey() != null) {
					entity.headers.put(header.getKey(), header.getValue());
				}
			}
			// A null body from the stream helpers is stored as size 0 and null data rather than
			// failing.
			entity.size = body == null ? 0 : body.length;
			entity.receiverData = body == null ? null : new String(body, "UTF-8");
			entity.state = "SUCCESS";
			UploadLogger.log(entity, "RequestTask", "HTTP " + status, "received");
		} finally {
			// Runs on both the success and the exception path.
			connection.disconnect();
		}
	}

	@Override
	protected void onError(IOException e) {
		entity.state = "FAIL";
		UploadLogger.log(entity, "RequestTask", e.toString(), "failed");
	}
}

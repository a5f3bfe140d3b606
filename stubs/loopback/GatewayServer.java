// Stand-in for the fusion gateway and the analytics upload (part of LoopbackServer): the config
// update (updateApi.service and the download of the config it publishes), proxy.service, which
// checks the signed headers it receives, getUserInfo.service, and the analytics upload, which keeps
// what it receives.
package loopback;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import com.zentezo.fusion.utils.AesCipher;
import com.zentezo.fusion.utils.Md5Hex;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayServer implements HttpHandler {
	static final String CONFIG_URL = "http://gateway.example:8080/uas/config/SDKConfig.xml";
	private final UmcServer umc;
	private final List<String> uploads = new CopyOnWriteArrayList<String>();
	private volatile byte[] config;
	private volatile String configMd5;

	GatewayServer(UmcServer umc) {
		this.umc = umc;
	}

	/** Publishes a newer config; md5 is what updateApi announces for it (normally its real MD5). */
	public void publishConfig(byte[] xml, String md5) {
		config = xml;
		configMd5 = md5;
	}

	/** The analytics records received. */
	public List<String> uploads() {
		return uploads;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = LoopbackServer.body(exchange);
		try {
			if (path.endsWith("/updateApi.service")) {
				LoopbackServer.answer(exchange, 200, update(new JSONObject(new String(body, "UTF-8"))).toString());
			} else if (path.endsWith("/SDKConfig.xml") && config != null) {
				exchange.sendResponseHeaders(200, config.length);
				exchange.getResponseBody().write(config);
				exchange.close();
			} else if (path.endsWith("/proxy.service")) {
				LoopbackServer.answer(exchange, 200, proxy(exchange, body).toString());
			} else if (path.endsWith("/getUserInfo.service")) {
				LoopbackServer.answer(exchange, 200, userInfo(new JSONObject(new String(body, "UTF-8"))).toString());
			} else if (path.startsWith("/analytics/")) {
				uploads.add(new String(body, "UTF-8"));
				LoopbackServer.answer(exchange, 200, "{\"resultCode\":\"0\"}");
			} else {
				LoopbackServer.answer(exchange, 404, "");
			}
		} catch (JSONException e) {
			LoopbackServer.answer(exchange, 400, "");
		}
	}

	private static JSONObject result(String code, String desc) throws JSONException {
		return new JSONObject().put("resultCode", code).put("desc", desc);
	}

	private JSONObject update(JSONObject request) throws JSONException {
		String appId = request.getString("appId");
		String signed = appId + ":" + request.getString("sdkVersion") + ":" + request.getString("imei") + ":"
				+ request.getString("imsi") + ":" + request.get("timestamp");
		String expected = Md5Hex.md5Hex(AesCipher.encryptAes(AesCipher.makeSdkKey(appId), signed).replaceAll("\\s*", ""));
		if (!expected.equals(request.getString("signature"))) {
			return result("401", "bad signature").put("newMd5", "").put("downUrl", "");
		}
		if (config == null) {
			return result("1", "no update").put("newMd5", "").put("downUrl", "");
		}
		String downUrl = AesCipher.encryptAes(AesCipher.makeSdkKey("SDK_SECRET_PLACEHOLDER"), CONFIG_URL);
		return result("0", "update").put("newMd5", configMd5).put("downUrl", downUrl);
	}

	private JSONObject proxy(HttpExchange exchange, byte[] body) throws JSONException {
		Headers h = exchange.getRequestHeaders();
		String appId = h.getFirst("x-open-appid");
		String appKey = umc.appKey(appId);
		String invokeToken = Md5Hex.md5Hex(appId + ":" + appKey + ":" + h.getFirst("x-open-timestamp") + ":"
				+ h.getFirst("x-open-imei") + ":" + h.getFirst("x-open-imsi"));
		String[] signed = { "x-open-action", "x-open-appid", "x-open-url", "x-open-uuid", "x-open-channel",
				"x-open-invoketoken", "x-open-accesstoken", "x-open-imei", "x-open-imsi", "x-open-timestamp",
				"x-open-apiversion", "x-open-sdkversion", "x-open-devsignature", "x-open-pkgsignature",
				"x-open-apksignature" };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < signed.length; i++) {
			String value = h.getFirst(signed[i]);
			// the client signs a missing action, app id or url as "null", the other fields as ""
			text.append(value != null ? value : i < 3 ? "null" : "");
		}
		if (appKey == null || !invokeToken.equals(h.getFirst("x-open-invoketoken"))) {
			return result("402", "bad invoke token");
		}
		if (!Md5Hex.md5Hex(text.toString()).equals(h.getFirst("x-open-signature"))) {
			return result("401", "bad signature");
		}
		JSONObject answer = result("0", "ok").put("method", exchange.getRequestMethod())
				.put("action", h.getFirst("x-open-action"));
		return body.length > 0 ? answer.put("body", new String(body)) : answer;
	}

	private JSONObject userInfo(JSONObject request) throws JSONException {
		String appId = request.getString("appId");
		String uuid = request.getString("uuid");
		String token = request.getString("accessToken");
		String appKey = umc.appKey(appId);
		String signature = Md5Hex.md5Hex(appId + ":" + appKey + ":" + uuid + ":" + token + ":1");
		if (appKey == null || !signature.equals(request.getString("signature"))) {
			return result("401", "bad signature");
		}
		if (!uuid.equals(umc.tokenOwner(token))) {
			return result("403", "access token not valid for this user");
		}
		return result("0", "ok").put("uuid", uuid).put("mobilenumber", umc.tokenPhone(token));
	}
}

// Stand-in for the UMC sign-in server (part of LoopbackServer): SMS codes, login by WAP or by SMS
// code, app verification, logoff, and the two login pages that redirect back to the app. It keeps
// what it learns: subscribers (IMSI to mobile number, from the login SMS or the operator's records
// given to addSubscriber), apps (addApp), codes sent and users logged in.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.zentezo.fusion.utils.AesCipher;

import org.json.JSONException;
import org.json.JSONObject;

public final class UmcServer implements HttpHandler {
	/** The number the login SMS goes to and the server's answers come from. */
	public static final String SMS_NUMBER = "106581021";
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> subscribers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> apps = new ConcurrentHashMap<String, String>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Map<String, String> outbox = new ConcurrentHashMap<String, String>();
	private volatile int busy;

	/** The operator's record of a SIM: its IMSI and mobile number. */
	public void addSubscriber(String imsi, String msisdn) {
		subscribers.put(imsi, msisdn);
	}

	/** An app registered with the sign-in service. */
	public void addApp(String appId, String appKey) {
		apps.put(appId, appKey);
	}

	/** The next n logins are answered 212 (busy). */
	public void busyFor(int n) {
		busy = n;
	}

	/** The last SMS the server sent to a mobile number, or null. */
	public String lastSmsTo(String msisdn) {
		return outbox.get(msisdn);
	}

	/**
	 * A login SMS from a phone: its text is the SIM's IMSI. The server learns the subscriber and
	 * answers with the mobile number and a login code.
	 */
	public String receiveSms(String fromMsisdn, String text) {
		subscribers.put(text.trim(), fromMsisdn);
		return "您的手机号" + fromMsisdn + "，登录验证码" + newCode(fromMsisdn);
	}

	private String newCode(String msisdn) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(msisdn, code);
		return code;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (path.endsWith("login_fuse.html")) {
				loginPage(exchange, LoopbackServer.form(query));
			} else if (path.endsWith("login4app.html")) {
				authorizePage(exchange, LoopbackServer.form(query));
			} else {
				Map<String, String> form = LoopbackServer.form(new String(LoopbackServer.body(exchange), "UTF-8"));
				LoopbackServer.answer(exchange, 200, api(query, form).toString());
			}
		} catch (JSONException e) {
			LoopbackServer.answer(exchange, 500, "");
		}
	}

	private static JSONObject result(String code, String desc) throws JSONException {
		return new JSONObject().put("resultcode", code).put("desc", desc);
	}

	private JSONObject api(String method, Map<String, String> form) throws JSONException {
		if ("getSmsCode.do".equals(method)) {
			String msisdn = form.get("msisdn");
			if (msisdn == null || !msisdn.matches("1\\d{10}")) {
				return result("103", "invalid msisdn");
			}
			outbox.put(msisdn, "验证码" + newCode(msisdn));
			return result("000", "sms code sent");
		}
		if ("login.do".equals(method)) {
			if (busy > 0) {
				busy--;
				return result("212", "busy, try again");
			}
			String msisdn = subscribers.get(String.valueOf(form.get("imsi")));
			boolean wap = "1".equals(form.get("logintype")) && "000".equals(form.get("authcode"));
			boolean sms = "2".equals(form.get("logintype")) && msisdn != null
					&& form.get("authcode") != null && form.get("authcode").equals(codes.remove(msisdn));
			if (msisdn == null || !(wap || sms)) {
				return result("104", "login refused");
			}
			return login(msisdn).put("resultcode", "000").put("desc", "login success");
		}
		if ("verify.do".equals(method)) {
			String key = apps.get(String.valueOf(form.get("appid")));
			if (key == null || !key.equals(form.get("appkey"))) {
				return result("105", "app not verified");
			}
			return result("000", "verified").put("rnd", form.get("rnd"))
					.put("relaystate", UUID.randomUUID().toString().substring(0, 8))
					.put("authlist", "userinfo").put("appchname", "app " + form.get("appid"));
		}
		if ("query.do".equals(method)) {
			if (users.remove(String.valueOf(form.get("userid"))) == null) {
				return result("106", "unknown user");
			}
			return result("000", "logged off").put("rnd", UUID.randomUUID().toString().substring(0, 8));
		}
		return result("404", "unknown method " + method);
	}

	/** A user id for the mobile number, valid 24 hours. */
	private JSONObject login(String msisdn) throws JSONException {
		String userId = "U" + Integer.toHexString(msisdn.hashCode()) + random.nextInt(1000);
		users.put(userId, msisdn);
		return new JSONObject().put("rnd", UUID.randomUUID().toString().substring(0, 8))
				.put("identid", userId).put("mobilenumber", msisdn).put("expiretime", "24")
				.put("logintime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
	}

	/** The login page: the SIM's subscriber signs in and the page redirects back to the app. */
	private void loginPage(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		String msisdn = subscribers.get(String.valueOf(query.get("imsi")));
		String back = query.get("redirectUri");
		if (msisdn == null) {
			LoopbackServer.redirect(exchange, back + "?error=unknown_subscriber");
			return;
		}
		JSONObject user = login(msisdn);
		LoopbackServer.redirect(exchange, back + "?identid=" + user.getString("identid") + "&mobilenumber="
				+ msisdn + "&expiretime=24&logintime=" + user.getString("logintime"));
	}

	/**
	 * The authorization page: the account named (or the SIM's subscriber) grants the app an access
	 * token, sent back encrypted for the app.
	 */
	private void authorizePage(HttpExchange exchange, Map<String, String> query) throws IOException {
		String appId = query.get("appId");
		String msisdn = query.get("account") != null ? query.get("account")
				: subscribers.get(String.valueOf(query.get("imsi")));
		String back = query.get("redirectUri");
		if (msisdn == null || !apps.containsKey(String.valueOf(appId))) {
			LoopbackServer.redirect(exchange, back + "?error=not_authorized");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		String uuid = "UU" + Integer.toHexString(msisdn.hashCode());
		tokens.put(token, uuid);
		tokenPhones.put(token, msisdn);
		String sealed = AesCipher.encryptAes(AesCipher.makeOmpKey(appId).replaceAll("\\s*", ""),
				token + ":" + msisdn).replaceAll("\\s*", "");
		LoopbackServer.redirect(exchange, back + "?accesstoken=" + sealed + "&uuid=" + uuid
				+ "&overdue=86400&clientseq=" + query.get("clientSeq"));
	}

	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokenPhones = new ConcurrentHashMap<String, String>();

	/** The user id an access token was granted to, or null. */
	String tokenOwner(String token) {
		return tokens.get(token);
	}

	/** The mobile number an access token was granted for, or null. */
	String tokenPhone(String token) {
		return tokenPhones.get(token);
	}

	/** The key of a registered app, or null. */
	String appKey(String appId) {
		return appId == null ? null : apps.get(appId);
	}
}

/*
 * Builds the JSON objects the SDK hands back to callers: error results with placeholder token
 * fields, lists of logged-in users, and flat result maps. User records arrive as '#'-separated
 * strings. Their first two fields are decrypted and the username is masked before they go into a
 * JSONArray. Each builder catches JSONException and returns whatever it had filled in so far.
 */
package mail139.umcsdk.auth;

import android.util.Log;

import java.util.List;
import java.util.Map;

import mail139.umcsdk.core.CryptoHelper;
import mail139.umcsdk.core.Logger;
import mail139.umcsdk.core.SdkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthResultJson {
	
	/**
	 * 通用结果
	 */
	public static JSONObject errorResult(String code, String desc){
		// result is -1, and the token fields hold the four-letter text "null", not JSON null.
		return buildResult(-1, code, "null", "null", "null", desc);
	}
	
	/**
	 * 获取授权结果
	 */
	private static JSONObject buildResult(int result, String errorCode,
			String accessToken, String uniqueid, String expiresIn, String desc) {
		JSONObject json = new JSONObject();
		try {
			json.put("result", result);
			json.put("errorCode", errorCode);
			json.put("accessToken", accessToken);
			json.put("uniqueid", uniqueid);
			json.put("expiresIn", expiresIn);
			json.put("desc", desc);

		} catch (JSONException e) {
			Log.e("AuthnResult", "JSONException", e);
		}
		return json;
	}
	
	/**
	 * 查询已授权用户信息
	 */
	public static JSONObject buildUserInfo(List<String> list){
		JSONObject json = new JSONObject();
		try {
			String code = "000";
			String desc = "";
			// A null or empty list still returns an object, with code 900 and an empty userinfo
			// array.
			if(list == null || list.size() == 0){
				code = "900";
				desc = "没有登录用户信息";
			}
			json.put("resultcode", code);
			json.put("resultdesc", desc);
			JSONArray array = new JSONArray();
			for (int i = 0; list != null && i < list.size(); i++) {
				Logger.logInfo("AuthnResult", "userInfo:"+list.get(i));
				JSONObject user = new JSONObject();
				// Each record needs at least five '#' fields: encrypted phone, encrypted user id,
				// login type, login time and expiry date. Fewer throws
				// ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
				String d[] = list.get(i).split("#");
				user.put("username", SdkUtil.maskPhone(CryptoHelper.decrypt("12345678",d[0])));
				user.put("userid", CryptoHelper.decrypt("12345678", d[1]));
				user.put("logintype", d[2]);
				user.put("logintime", d[3]);
				user.put("expiredate", d[4]);
				// Only the list's last entry is marked new; for three users, isnew comes out 0, 0,
				// 1.
				if(i == list.size()-1){
					user.put("isnew", 1);
				}else{
					user.put("isnew", 0);
				}
				array.put(i, user);
			}			
			json.put("userinfo", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("AuthnResult", "json = "+json.toString());
		return json;
	}
	
	/**
	 * 查询用户信息
	 */
	public static JSONObject buildUserInfoSimple(List<String> list){
		JSONObject json = new JSONObject();
		try {
			json.put("resultcode", "000");
			json.put("resultdesc", "");
			JSONArray array = new JSONArray();
			// Unlike buildUserInfo, a null list throws NullPointerException, and an empty one
			// gives resultcode 000 with an empty array; no isnew flag is written.
			for (int i = 0; i < list.size(); i++) {
				Logger.logInfo("AuthnResult", "userInfo:"+list.get(i));
				JSONObject user = new JSONObject();
				String d[] = list.get(i).split("#");
				user.put("username", SdkUtil.maskPhone(CryptoHelper.decrypt("12345678",d[0])));
				user.put("userid", CryptoHelper.decrypt("12345678", d[1]));
				user.put("logintype", d[2]);
				user.put("logintime", d[3]);
				user.put("expiredate", d[4]);
				array.put(i, user);
			}			
			json.put("userinfo", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("AuthnResult", "json = "+json.toString());
		return json;
	}
	public static JSONObject buildResultMap(Object resultcode,Object resultdesc,Map<String, String> result){
		JSONObject json = new JSONObject();
		try {
			json.put("resultcode", resultcode);
			json.put("resultdesc", resultdesc);
			if(result != null && result.size() > 0){
				for (String key : result.keySet()) {
					// Only the mobilenumber value is masked, and the rest are copied as given. A
					// null or empty map yields just resultcode and resultdesc.
					if("mobilenumber".equals(key)){
						json.put(key, SdkUtil.maskPhone(result.get(key)));
					}else{
						json.put(key, result.get(key));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.logError("AuthnResult", "resultcode = "+resultcode);
		return json;
	}
}

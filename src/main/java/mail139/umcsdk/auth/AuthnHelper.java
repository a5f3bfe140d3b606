/*
 * Entry point of the login SDK. It offers an interactive web login, a no-interaction login over
 * WAP or SMS, a query of what a user can authorise, revocation of a user credential and a lookup
 * of stored accounts. Every result reaches the caller as a JSONObject through TokenListener, built
 * by AuthResultJson. Both login paths first ask AccountStorage for still-valid accounts of the
 * current IMSI and return those without any network call. Successful new logins are saved with
 * type "1" for interactive and "2" for no-interaction. Network work goes through
 * RequestDispatcher, and the main-looper Handler posts dialog openings and the SMS retry onto the
 * UI thread.
 */
package mail139.umcsdk.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.crypto.Md5Utils;
import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.callback.LoginListener;
import mail139.umcsdk.callback.OauthrizeCallback;
import mail139.umcsdk.core.AccountStorage;
import mail139.umcsdk.core.CryptoHelper;
import mail139.umcsdk.core.Logger;
import mail139.umcsdk.core.PhoneInfo;
import mail139.umcsdk.core.RequestDispatcher;
import mail139.umcsdk.core.SdkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {

    private String appId;
    /**
     * Passed as the redirect URI both to AuthDialog and to the login requests. AuthDialog treats
     * any page whose URL starts with this value as the end of login.
     */
    private String baseUrl = "http://dev.example";
    private Context context;
    private Handler handler;

    public AuthnHelper(Context context) {
        Logger.logInfo("", "umc version :" + "0.1.0");
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    private String getLoginType(Context context) {

        return SdkUtil.getLoginType(context);
    }


    /**
     * Picks, among services answering the SSO intent, the one with the highest float
     * "service_version" in its meta-data; a service without meta-data counts as 0. For example,
     * versions 0, 1.5 and 1.2 select 1.5, and a tie keeps the earlier entry because the comparison
     * is strict.
     */
    public ResolveInfo getLatestService(Context context) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(new Intent("com.cmcc.sso.service.SsoService"), PackageManager.GET_META_DATA);
        ResolveInfo info = null;
        float version = 0f;
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo resolveinfo = list.get(i);
            final float serviceVersion = resolveinfo.serviceInfo.metaData == null ? 0f : resolveinfo.serviceInfo.metaData.getFloat("service_version");
            if (serviceVersion > version) {
                version = serviceVersion;
                info = resolveinfo;
            }
        }
        // When no service has a version above 0, the first one found is used. An empty query
        // result returns null.
        if (info == null && list.size() > 0) {
            info = list.get(0);
        }
        return info;
    }

    /******************************************************************
     * 用户主动登录
     ******************************************************************/
    public final static String LOGIN_TYPE_NONE = "-1";     //未知类型
    /**
     * Login type codes. FreeLogin chooses its path by comparing SdkUtil.getLoginType against these
     * values with equals; requestLogin compares with ==.
     */
    public final static String LOGIN_TYPE_WAP = "3";       // wap登录
    public final static String LOGIN_TYPE_SMS = "4";       // 短信登录
    public final static String LOGIN_TYPE_OATUH = "5";     // 用户登录授权

    public void activeLogin(final String appId, final String appKey, final TokenListener listener) {

        String imsi = PhoneInfo.getInstance(this.context).getImsi();
        AccountStorage store = AccountStorage.getInstance(this.context);

        List<String> accountList = store.findValidAccounts(imsi, "1");

        // A non-empty list of valid type-"1" accounts for this IMSI is returned at once, so the
        // dialog opens only when none is stored.
        if (accountList != null && accountList.size() > 0) {
            listener.onGetTokenComplete(AuthResultJson.buildUserInfoSimple(accountList));
            return;
        }

        AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> resultMap) {
                Logger.logError("AuthnHelper", "用户主动登录" + resultDesc + ", success=" + success + ", errorCode=" + resultCode);
                if (listener != null) {
                    if (success) {
                        // 本地持久化存储
                        String userid = resultMap.get("userid");
                        String expiretime = resultMap.get("expiretime");
                        String mobilenumber = resultMap.get("mobilenumber");
                        String logintime = resultMap.get("logintime");
                        AccountStorage store = AccountStorage.getInstance(AuthnHelper.this.context);
                        // Stores the mobile number, user id, type "1", the device's current time
                        // in milliseconds and the expiry from the redirect, so a later activeLogin
                        // can return this account from storage.
                        store.saveAccount(mobilenumber, userid, "1", String.valueOf(System.currentTimeMillis()), expiretime);
                        listener.onGetTokenComplete(AuthResultJson.buildResultMap(resultCode, resultDesc, resultMap));
                    } else {
                        JSONObject jsonObject = AuthResultJson.buildResultMap(resultCode, resultDesc, null);
                        listener.onGetTokenComplete(jsonObject);
                    }
                }
            }
        };

        // The client sequence changes hourly. If a dialog is already open, getAuthDialog returns
        // it unchanged and this callback is never attached to it.
        if (appId != null) {
            String clientSeq = getClientSeqByBase64(appId, appKey);
            Dialog mDialog = AuthDialog.getAuthDialog(context, appId, appKey, clientSeq, baseUrl, callback);
            mDialog.show();
        } else {
            // A null appId goes through the same callback, so the listener gets a failure JSON
            // with code "103" instead of an exception.
            callback.onResult(false, "103", "appId is null", null);
        }
    }

    /**************************************************************************
     * 用户免登陆调用
     *************************************************************************/
    public void FreeLogin(final String appId, final String appKey, final TokenListener listener) {
        // Works like the cache shortcut in activeLogin, but looks for accounts stored with type
        // "2" by the no-interaction path.
        String imsi = PhoneInfo.getInstance(this.context).getImsi();
        AccountStorage store = AccountStorage.getInstance(this.context);

        List<String> accountList = store.findValidAccounts(imsi, "2");

        if (accountList != null && accountList.size() > 0) {
            listener.onGetTokenComplete(AuthResultJson.buildUserInfoSimple(accountList));
            return;
        }
        String loginType = getLoginType(this.context);
        // Relays results unchanged. The SMS attempt reports through this relay rather than
        // smsFallback, so a failed SMS login cannot trigger another SMS attempt.
        final TokenListener forward = new TokenListener() {

            @Override
            public void onGetTokenComplete(JSONObject resultJson) {
                listener.onGetTokenComplete(resultJson);
            }
        };
        // Used only after the WAP attempt. A "resultcode" of "000" passes straight through; any
        // other code posts an SMS login to the main thread. A JSON without "resultcode" throws
        // JSONException, which is only printed, so the caller then receives nothing.
        TokenListener smsFallback = new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject resultJson) {
                try {
                    String status = resultJson.getString("resultcode");
                    // 通过WAP免登陆未获取token则进行短信免登陆
                    if ("000".equals(status)) {
                        listener.onGetTokenComplete(resultJson);
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                requestLogin(appId, appKey, baseUrl, AuthnHelper.LOGIN_TYPE_SMS, forward);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Routing: an unknown type gives "888" with a network message, WAP tries WAP then SMS, SMS
        // goes straight to SMS, and any other value gives "888" with a failure message.
        if (loginType.equals(LOGIN_TYPE_NONE)) {
            listener.onGetTokenComplete(AuthResultJson.errorResult("888", "网络连接异常"));
        } else if (loginType.equals(LOGIN_TYPE_WAP)) {
            requestLogin(appId, appKey, baseUrl, loginType, smsFallback);
        } else if (loginType.equals(LOGIN_TYPE_SMS)) {
            requestLogin(appId, appKey, baseUrl, loginType, forward);
        } else {
            listener.onGetTokenComplete(AuthResultJson.errorResult("888", "免登陆失败"));
        }
    }

    /*********************************************************************************
     * 免登陆请求获取token
     *********************************************************************************/
    private void requestLogin(final String appId, final String appKey, final String redirectUrl, final String logintype, final TokenListener listener) {

        // Same handling as activeLogin's callback, except that accounts are saved with type "2".
        final AuthCallback loginCallback = new AuthCallback() {
            @Override
            public void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> resultMap) {
                Logger.logError("AuthnHelper", "用户免登录" + resultDesc + ", success=" + success + ", errorCode=" + resultCode);
                if (listener != null) {
                    if (success) {
                        // 本地持久化存储
                        String userid = resultMap.get("userid");
                        String expiretime = resultMap.get("expiretime");
                        String mobilenumber = resultMap.get("mobilenumber");
                        String logintime = resultMap.get("logintime");
                        AccountStorage store = AccountStorage.getInstance(AuthnHelper.this.context);
                        store.saveAccount(mobilenumber, userid, "2", String.valueOf(System.currentTimeMillis()), expiretime);
                        // 返回结果
                        listener.onGetTokenComplete(AuthResultJson.buildResultMap(resultCode, resultDesc, resultMap));
                    } else {
                        JSONObject jsonObject = AuthResultJson.buildResultMap(resultCode, resultDesc, null);
                        listener.onGetTokenComplete(jsonObject);
                    }
                }
            }
        };
        // 回调判断

        final String imsi = PhoneInfo.getInstance(this.context).getImsi();
        final String imei = PhoneInfo.getInstance(this.context).getImei();
        // WAP sends one login request with first argument "1" and the fixed code "000". SMS needs
        // two steps: fetch an SMS code, then log in with first argument "2" and that code.
        if (logintype == LOGIN_TYPE_WAP) {
            RequestDispatcher.login("1", "000", imsi, imei, appId, appKey, redirectUrl, loginCallback);
        } else if (logintype == LOGIN_TYPE_SMS) {
            int checkAccountFlag = SdkUtil.getSimState(this.context);
            // A SIM state of 1 ends the attempt with "805" before any SMS request is made.
            if (checkAccountFlag == 1) {
                loginCallback.onResult(false, "805", "sim卡不可用", null);
            } else {
                RequestDispatcher.freeLogin(this.context, new LoginListener() {
                    @Override
                    public void onSuccess(boolean success, String resultCode, String mobileNumber, String smsCode) {
                        Logger.logDebug("AuthnHelper", "mobileNumber:" + mobileNumber);
                        Logger.logDebug("AuthnHelper", "smsCode:" + smsCode);
                        RequestDispatcher.login("2", smsCode, imsi, imei, appId, appKey, redirectUrl, loginCallback);
                    }

                    @Override
                    public void onFailure(String resultCode) {
                        Logger.logError("AuthnHelper", "resultCode:" + resultCode);
                        // Any failure to obtain the SMS code is reported as "804", whatever the
                        // dispatcher's own result code was.
                        loginCallback.onResult(false, "804", "get sms code faided", null);
                    }
                });
            }
        }
    }

    /*******************************************************************************************
     * 获取用户可授权信息
     *******************************************************************************************/
    public void getUserOauthrize(final String appId, final String appKey, String redirecturl, final String rnd, final String applyId, final TokenListener listener) {
        // After RequestDispatcher.verify succeeds, a UserOauthrizeDialog is opened on the main
        // thread, carrying the verify results together with the caller's rnd and applyId. Its
        // variant depends on whether a stored account exists.
        final OauthrizeCallback oauthrizeCallback = new OauthrizeCallback() {
            @Override
            public void onResult(boolean success, String resultCode, String resultDesc, String resultRnd, String relaystate, String authlist, String appchname, String expandparams) {
                Logger.logError("AuthnHelper", "终端获取用户可授权信息列表数据：" + "rnd=" + resultRnd + ", success=" + success + ", relaystate=" + relaystate);
                if (listener != null) {
                    if (success) {                    //查询校验成功
                        AccountStorage accountStorage = AccountStorage.getInstance(context);
                        String account = accountStorage.getLatestAccount();
                        // With no latest account, or an empty one, the dialog opens as variant "1"
                        // with no mobile number or token.
                        if (account == null || account.equals("")) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UserOauthrizeDialog userOauthrizeDialog = new UserOauthrizeDialog(context, appId, "1", appKey, redirecturl, relaystate, applyId, rnd, authlist, appchname, null, null, listener);
                                    userOauthrizeDialog.show();
                                }
                            });

                        } else {
                            // The stored account is read as two encrypted parts joined by "#", the
                            // mobile number then the token, both decrypted with the same fixed
                            // key. A value without "#" makes array[1] throw
                            // ArrayIndexOutOfBoundsException.
                            String[] array = account.split("#");
                            final String mobilenumber = CryptoHelper.decrypt("12345678", array[0]);
                            final String token = CryptoHelper.decrypt("12345678", array[1]);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UserOauthrizeDialog userOauthrizeDialog = new UserOauthrizeDialog(context, appId, "2", appKey, redirecturl, relaystate, applyId, rnd, authlist, appchname, mobilenumber, token, listener);
                                    userOauthrizeDialog.show();
                                }
                            });

                        }
                    } else {
                        // 返回错误信息
                        JSONObject jsonObject = AuthResultJson.buildResultMap(resultCode, resultDesc, null);
                        listener.onGetTokenComplete(jsonObject);
                    }
                }
            }
        };

        // appId is checked before redirecturl, and both failures use code "102". The appId field
        // is updated only for a non-null appId. redirecturl is not sent to verify; it only reaches
        // the dialog.
        if (appId != null) {
            this.appId = appId;
            if (redirecturl != null) {
                RequestDispatcher.verify(appId, appKey, rnd, applyId, oauthrizeCallback);
            } else {
                oauthrizeCallback.onResult(false, "102", "redirecturl is null", null, null, null, null, null);
            }
        } else {
            oauthrizeCallback.onResult(false, "102", "appid is null", null, null, null, null, null);
        }
    }

    /*********************************************************************************************
     * 注销用户凭证
     ********************************************************************************************/
    public void LogOffOauthrize(final String appId, final String userId, final TokenListener listener) {

        AuthCallback queryCallback = new AuthCallback() {
            @Override
            public void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> resultMap) {
                // 回调判断
                Logger.logError("AuthnHelper", "用户注销凭证" + resultDesc + ", success=" + success + ", errorCode=" + resultCode);
                if (listener != null) {
                    // The stored account keyed by userId is deleted only after the server query
                    // succeeds. A failure leaves local storage untouched.
                    if (success) {
                        // 删除本地存储的账号
                        AccountStorage store = AccountStorage.getInstance(AuthnHelper.this.context);
                        store.removeAccount(userId);
                        listener.onGetTokenComplete(AuthResultJson.buildResultMap(resultCode, resultDesc, resultMap));
                    } else {
                        // 返回错误信息
                        JSONObject jsonObject = AuthResultJson.buildResultMap(resultCode, resultDesc, null);
                        listener.onGetTokenComplete(jsonObject);
                    }
                }
            }
        };
        // A null userId is reported as "103" without any network request.
        if (userId == null) {
            queryCallback.onResult(false, "103", "userId is null", null);
        } else {
            RequestDispatcher.query(appId, userId, queryCallback);
        }
    }

    /********************************************************************************************
     * 查询保存过的账号及token
     *******************************************************************************************/
    public JSONObject getLoggedAccounts(String appId, String appKey) {

        String imsi = PhoneInfo.getInstance(this.context).getImsi();
        String imei = PhoneInfo.getInstance(this.context).getImei();
        // Lists every stored account for the current IMSI through findAccounts, whereas the login
        // paths ask findValidAccounts for a single type.
        return AuthResultJson.buildUserInfo(AccountStorage.getInstance(this.context).findAccounts(imsi));
    }

    /**
     * Builds "D;I;012345;" from the device-time hour D ("yyyyMMddHH") and IMSI I. It then appends
     * the upper-case MD5 of appId+D+I+"012345"+appKey and encodes the result as Base64 without
     * line breaks, so the value stays the same within an hour.
     */
    public String getClientSeqByBase64(String appId, String appKey) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
        String date = dateFormat.format(new Date());
        String imsi = PhoneInfo.getInstance(this.context).getImsi();
        String clientSeq = date + ";" + imsi + ";" + "012345;";
        String signature = appId + date + imsi + "012345" + appKey;
        String signatureMd5 = Md5Utils.md5Upper(signature);
        clientSeq = clientSeq + signatureMd5;
        return Base64.encodeToString(clientSeq.getBytes(), Base64.NO_WRAP);
    }

}

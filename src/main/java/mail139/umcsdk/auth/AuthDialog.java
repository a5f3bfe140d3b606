/*
 * Shows a full-screen, translucent dialog holding a WebView that loads the fused login page,
 * passing the app id, encoded client sequence, redirect target, IMSI and IMEI in its query string.
 * The WebView client checks every navigation. Once a URL begins with the redirect prefix, its
 * query parameters are parsed into a map and handed to the AuthCallback, and the dialog dismisses
 * itself. Only one dialog exists at a time: the factory reuses a static instance, and dismiss
 * clears it, destroys the WebView and wipes all cookies. Back presses, load errors and failed
 * parses report failure codes through the same callback.
 */
package mail139.umcsdk.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.core.Logger;
import mail139.umcsdk.core.NetworkUtil;
import mail139.umcsdk.core.PhoneInfo;
import mail139.umcsdk.core.UrlConfig;

public class AuthDialog extends Dialog {
    private static String TAG = "AuthnDialog";
    /**
     * Static and overwritten by every constructor call, so the prefix the WebView client checks is
     * whatever the most recently built dialog was given.
     */
    private static String REDIRECT_URI = "https://203.0.113.20:18443/uas/testIdmp.shtml";
    private static final String AUTHN_HOST = UrlConfig.fuseLoginUrl;
    private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
    /**
     * The single live dialog. getAuthDialog sets it and dismiss clears it, so a dialog with new
     * arguments can only be built after the previous one has been dismissed.
     */
    private static AuthDialog instance = null;
    private AuthCallback mListener;
    private ProgressDialog mProgress;
    private WebView mWebView;
    private RelativeLayout mContainer;
    private Context mContext;
    private String mUrl;

    private AuthDialog(Context context, String appId, String appKey,
                       String clientSeq, String redirectURI,
                       AuthCallback listener) {

        super(context, theme);
        mContext = context;
        REDIRECT_URI = redirectURI;
        String imsi = PhoneInfo.getInstance(mContext).getImsi();
        String imei = PhoneInfo.getInstance(mContext).getImei();
        mListener = listener;
        // AUTHN_HOST already ends with "?", so the first parameter joins it directly. Only
        // clientSeq and the redirect URI are URL-encoded; appId, IMSI and IMEI are appended as
        // they are, and appKey plays no part in the URL.
        mUrl = AUTHN_HOST
                + "clientId=" + appId + "&clientSeq=" + Uri.encode(clientSeq)
                + "&display=mobile&redirectUri=" + Uri.encode(redirectURI)
                + "&clientState=123&imsi=" + imsi + "&imei=" + imei;
    }

    public static AuthDialog getAuthDialog(Context context, String appId,
                                           String appKey, String clientSeq,
                                           String redirectURI,
                                           AuthCallback listener) {
        // When a dialog already exists, the new context, ids, redirect URI and listener are all
        // ignored and the existing dialog is returned.
        if (instance == null) {
            instance = new AuthDialog(context, appId, appKey, clientSeq, redirectURI, listener);
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /*
         * 加载提示框
         */
        mProgress = new ProgressDialog(mContext);
        mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgress.setMessage("Loading...");
        /*
         * 监听返回销毁
         */
        mProgress.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back on the progress dialog, which covers this dialog while a page loads, is
                // forwarded to onBackPressed so cancellation is still reported and the login
                // closes. Returning false leaves the key to the progress dialog's own handling as
                // well.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                }
                return false;
            }
        });

        /*
         * 去掉Dialog的标题栏
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        /*
         * 布局父类
         */
        mContainer = new RelativeLayout(mContext);
        mContainer.setBackgroundColor(Color.TRANSPARENT);
        // Must run after mContainer is created, because initWebView adds the WebView to it; the
        // container is attached to the window only afterwards.
        initWebView();
        addContentView(mContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    private void initWebView() {
        // Reads the static instance, so this assumes the dialog was obtained through getAuthDialog
        // rather than built some other way.
        Logger.logError(TAG, "initWebView :" + instance.toString());
        mWebView = new WebView(mContext);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        mWebView.setWebViewClient(new AuthnWebViewClient());
        /*
         * 设置WebView的参数
         */
        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        // JavaScript is on for the login page and password saving is off. The no-cache mode below
        // makes every opening fetch the page from the network instead of reusing a stored copy.
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        //设置无缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        // Paired with disablePlatformNotifications in dismiss.
        WebView.enablePlatformNotifications();
        mWebView.loadUrl(mUrl);
        /*
         * 设置WebView的属性
         */
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

        mContainer.addView(mWebView, layoutParams);
        mContainer.setGravity(Gravity.CENTER);

    }

    @Override
    public void onBackPressed() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        // Cancellation is reported as failure code "102121". The listener is called without a null
        // check, so every dialog needs a non-null callback.
        mListener.onResult(false, "102121", "auth_code", null);
        dismiss();
    }

    /**
     * Success only requires at least one recognised parameter in the redirect. A redirect carrying
     * none of them is reported as "102199".
     */
    private void handleUrl(String url) {
        Map<String, String> map = decodeUrl(url);
        if (map != null && map.size() > 0) {
            mListener.onResult(true, "000", "success", map);
        } else {
            mListener.onResult(false, "102199", "auth_code", null);
        }
    }

    @Override
    public void dismiss() {
        // Teardown order: the progress dialog closes, the WebView is destroyed, every cookie in
        // the app's shared CookieManager is removed (not just this page's), platform notifications
        // are switched off, and the singleton is cleared so the next getAuthDialog builds a fresh
        // dialog.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
        CookieManager.getInstance().removeAllCookie();
        WebView.disablePlatformNotifications();
        instance = null;
        super.dismiss();
    }

    /**
     * Only the text between the first and second "?" is read. For example, a query
     * "identid=7&mobilenumber=555&x=1" yields {userid=7, mobilenumber=555}, and x is ignored.
     * Values are stored exactly as they appear, without percent-decoding.
     */
    private Map<String, String> decodeUrl(String url) {
        String[] parts = url.split("\\?");
        Map<String, String> map = new HashMap<String, String>();
        // a redirect without a query string carries no login parameters
        if (parts.length < 2) {
            return map;
        }
        String[] nvps = parts[1].split("&");
        for (String nvp : nvps) {
            // Matching uses contains on the whole pair, so any pair mentioning a name matches, and
            // the first branch that matches wins. The value is everything after the first "="; a
            // pair with no "=" gives indexOf -1, so the whole pair is stored.
            if (nvp.contains("identid")) {
                map.put("userid", nvp.substring(nvp.indexOf("=") + 1));
            } else if (nvp.contains("mobilenumber")) {
                map.put("mobilenumber", nvp.substring(nvp.indexOf("=") + 1));
            } else if (nvp.contains("expiretime")) {
                map.put("expiretime", nvp.substring(nvp.indexOf("=") + 1));
            } else if (nvp.contains("logintime")) {
                map.put("logintime", nvp.substring(nvp.indexOf("=") + 1));
            }
        }
        return map;
    }

    private class AuthnWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "OverrideUrlLoading url" + url);
            boolean ret = false;
            // A redirect-prefixed URL is parsed and returns true so the WebView never loads it.
            // Every other URL gets the default handling.
            if (url.startsWith(REDIRECT_URI)) {
                handleUrl(url);
                view.stopLoading();
                dismiss();
                ret = true;
            } else {
                ret = super.shouldOverrideUrlLoading(view, url);
            }
            return ret;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted url" + url);
            // The same check is repeated here because loads that bypass shouldOverrideUrlLoading,
            // such as the initial loadUrl, still pass through onPageStarted. Ordinary pages show
            // the progress dialog, which onPageFinished hides.
            if (url.startsWith(REDIRECT_URI)) {
                //重定向截取获取的url started
                handleUrl(url);
                //重定向截取获取的url end
                view.stopLoading();
                dismiss();
            } else {
                mProgress.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished url:" + url);
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e(TAG, "onReceivedError errorCode:" + errorCode);
            // No network is reported as "102101". Otherwise the WebView's own error code is passed
            // on as a string, and the dialog then closes.
            if (!NetworkUtil.isNetworkAvailable(mContext)) {
                mListener.onResult(false, "102101", "auth_code", null);
            } else {
                mListener.onResult(false, String.valueOf(errorCode), "auth_code", null);
            }
            dismiss();
        }

        /**
         * A certificate failure cancels the load rather than proceeding. This method reports
         * nothing to the listener itself.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // 证书校验失败时不继续加载
            handler.cancel();
        }
    }
}

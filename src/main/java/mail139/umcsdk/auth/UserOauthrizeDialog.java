/*
 * Shows a full-screen translucent dialog whose WebView loads the login page with app, device and
 * auth parameters in its query, then turns the page's redirect into a token result. The
 * constructor builds the URL, onCreate sets up the progress dialog and WebView and starts loading,
 * and AuthnWebViewClient checks each URL against the redirect prefix. When the redirect arrives,
 * decodeUrl pulls the token fields from its query and the listener gets a result map. dismiss then
 * tears down the WebView and cookies. Back presses and load errors end the flow with fixed error
 * codes.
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
import android.util.Base64;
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

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import mail139.umcsdk.core.NetworkUtil;
import mail139.umcsdk.core.PhoneInfo;
import mail139.umcsdk.core.UrlConfig;

import org.json.JSONObject;

public class UserOauthrizeDialog extends Dialog {

	private static String TAG = "AuthnDialog";

	/**
	 * Static, so the value set by the most recent constructor is what every dialog's client
	 * compares URLs against.
	 */
	private static String REDIRECT_URI = "https://203.0.113.1:18443/uas/testIdmp.shtml";

	private static final String AUTHN_HOST = UrlConfig.wapLoginUrl;

	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;

	private WebView mWebView;

	private ProgressDialog mProgress;

	private RelativeLayout mContainer;

	private TokenListener mListener;

	private String mAuthlist;

	private String mUrl;

	private Context mContext;

	public UserOauthrizeDialog(Context context, String appId, String authType, String appKey, String redirectUrl,
			String relayState, String clientSeq, String apiId, String authlist, String appchname, String account,
			String identid, TokenListener listener) {
		super(context, theme);
		mContext = context;
		REDIRECT_URI = redirectUrl;
		// authlist is first Base64 encoded without line wraps, then URL-encoded again when it is
		// put into the query.
		mAuthlist = Base64.encodeToString(authlist.getBytes(), Base64.NO_WRAP);
		// IMSI and IMEI are read once at construction and appended to the query without encoding.
		String imsi = PhoneInfo.getInstance(mContext).getImsi();
		String imei = PhoneInfo.getInstance(mContext).getImei();
		mListener = listener;
		try {
			// Types 1 and 2 send the same parameters, and type 2 adds account and identid. Any
			// other authType leaves mUrl null, and an encoding exception is swallowed with the
			// same result.
			if ("1".equals(authType)) {
				// Two encoders are mixed: relayState "a b" becomes "a%20b" through Uri.encode,
				// while appchname goes through URLEncoder, which writes the space as "+".
				mUrl = AUTHN_HOST + "relayState=" + Uri.encode(relayState) + "&clientSeq=" + Uri.encode(clientSeq) + "&appId=" + appId + "&authtype=" + authType + "&redirectUri="
						+ Uri.encode(redirectUrl) + "&apiId=" + apiId + "&imsi=" + imsi + "&imei=" + imei + "&authlist="
						+ URLEncoder.encode(mAuthlist, "utf-8") + "&appchname=" + URLEncoder.encode(appchname, "utf-8");
			} else if ("2".equals(authType)) {
				mUrl = AUTHN_HOST + "relayState=" + Uri.encode(relayState) + "&clientSeq=" + Uri.encode(clientSeq) + "&appId=" + appId + "&authtype=" + authType + "&redirectUri="
						+ Uri.encode(redirectUrl) + "&apiId=" + apiId + "&imsi=" + imsi + "&imei=" + imei + "&authlist="
						+ URLEncoder.encode(mAuthlist, "utf-8") + "&appchname=" + URLEncoder.encode(appchname, "utf-8") + "&account=" + Uri.encode(account) + "&identid=" + Uri.encode(identid);
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The progress dialog is a separate window on the same context, shown while each page
		// loads.
		mProgress = new ProgressDialog(mContext);
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setMessage("Loading...");
		// Back, once released, on the progress dialog cancels the authorization through
		// onBackPressed. Returning false still lets the progress dialog handle the key.
		mProgress.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					UserOauthrizeDialog.this.onBackPressed();
				}
				return false;
			}
		});

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		mContainer = new RelativeLayout(mContext);
		mContainer.setBackgroundColor(Color.TRANSPARENT);
		initWebView();
		// initWebView runs first, so the WebView starts loading before the container is attached
		// to the window.
		addContentView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	}

	private void initWebView() {
		mWebView = new WebView(mContext);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		mWebView.setWebViewClient(new AuthnWebViewClient());

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		// Turns off password saving and the HTTP cache, so every load goes to the network.
		webSettings.setSavePassword(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Paired with disablePlatformNotifications in dismiss.
		WebView.enablePlatformNotifications();
		mWebView.loadUrl(mUrl);
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mContainer.addView(mWebView, mParams);
		mContainer.setGravity(Gravity.CENTER);
	}

	/**
	 * Cancelling reports code 102121 and then dismisses. It is also reached from the progress
	 * dialog's back key.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView != null) {
			mWebView.stopLoading();
		}
		mListener.onGetTokenComplete(AuthResultJson.buildResultMap(102121, "auth_code", null));
		dismiss();
	}

	private void handleUrl(String url) {
		Map<String, String> result = decodeUrl(url);
		if (result != null && result.size() > 0) {
			// Success sets resultcode to the text "0" and puts the parsed fields as top-level
			// keys. An empty map, meaning no recognized parameter, is reported as code 102199.
			String resultCode = "0";
			String resultDesc = "";
			JSONObject json = AuthResultJson.buildResultMap(resultCode, resultDesc, result);
			mListener.onGetTokenComplete(json);
		} else {
			mListener.onGetTokenComplete(AuthResultJson.buildResultMap(102199, "auth_code", null));
		}
	}

	/**
	 * Closes the progress dialog and releases the WebView. Clears every cookie in the process-wide
	 * CookieManager, so the next dialog starts without this session.
	 */
	public void dismiss() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		if (mWebView != null) {
			// The null checks let dismiss run even before onCreate has built the views.
			mWebView.destroy();
		}
		CookieManager.getInstance().removeAllCookie();
		WebView.disablePlatformNotifications();
		super.dismiss();
	}

	private Map<String, String> decodeUrl(String url) {
		// Only the text between the first and second '?' is used, so anything after a second '?'
		// is dropped.
		String[] parts = url.split("\\?");
		Map<String, String> result = new HashMap<String, String>();
		// a redirect without a query string carries no token parameters
		if (parts.length < 2) {
			return result;
		}
		String[] datas = parts[1].split("&");
		for (String str : datas) {
			// Pairs are matched by substring in this order. For example, "xaccesstokeny=5" stores
			// accesstoken=5. Values stay URL-encoded, and a pair with no '=' stores the whole pair
			// because indexOf returns -1. A later pair for the same key overwrites an earlier one.
			if (str.contains("accesstoken")) {
				int index = str.indexOf("=");
				result.put("accesstoken", str.substring(index + 1));
			} else if (str.contains("uuid")) {
				int index = str.indexOf("=");
				result.put("uuid", str.substring(index + 1));
			} else if (str.contains("overdue")) {
				int index = str.indexOf("=");
				result.put("overdue", str.substring(index + 1));
			} else if (str.contains("clientseq")) {
				int index = str.indexOf("=");
				result.put("clientseq", str.substring(index + 1));
			}
		}
		return result;
	}

	/**
	 * The redirect prefix is checked both in shouldOverrideUrlLoading and in onPageStarted, so the
	 * redirect is caught even when the WebView starts the load without asking to override it.
	 */
	private class AuthnWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Logs only the part before '?', which keeps query values out of the log.
			Log.d(TAG, "OverrideUrlLoading url" + url.split("\\?")[0]);
			if (url.startsWith(REDIRECT_URI)) {
				handleUrl(url);
				// Stops loading and dismisses right after reporting, so the redirect page is not
				// shown.
				view.stopLoading();
				dismiss();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted url" + url.split("\\?")[0]);
			if (url.startsWith(REDIRECT_URI)) {
				handleUrl(url);
				view.stopLoading();
				dismiss();
			} else {
				// Any other page start shows the progress dialog until onPageFinished hides it.
				mProgress.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished url:" + url.split("\\?")[0]);
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "onReceivedError errorCode:" + errorCode);
			// Having no network at all is reported as 102101. Otherwise the WebView's own error
			// code, one of the negative ERROR_ constants, is passed on as resultcode.
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				mListener.onGetTokenComplete(AuthResultJson.buildResultMap(102101, "auth_code", null));
			} else {
				mListener.onGetTokenComplete(AuthResultJson.buildResultMap(errorCode, "auth_code", null));
			}
			dismiss();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}

	}

}

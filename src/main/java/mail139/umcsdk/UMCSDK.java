/*
 * Process-wide entry point of the SDK: a single eagerly built instance keeps the application
 * context and a PackageInfoHelper. It forwards SMS-code, auth-token and receiver calls to
 * RequestDispatcher, and account queries to AccountHelper and AccountTokenStore. init must run
 * before getVersionName, getPkgVersionNo, getSourceId or getChannel, since those read helper,
 * which stays null until then. The account methods take their own Context and build a fresh
 * AccountHelper per call, so they do not depend on init.
 */
package mail139.umcsdk;

import android.accounts.Account;
import android.content.Context;

import java.util.HashMap;

import mail139.umcsdk.account.AccountHelper;
import mail139.umcsdk.account.AccountTokenStore;
import mail139.umcsdk.callback.AuthTokenListener;
import mail139.umcsdk.callback.OauthCallback;
import mail139.umcsdk.core.Logger;
import mail139.umcsdk.core.PackageInfoHelper;
import mail139.umcsdk.core.RequestDispatcher;

public final class UMCSDK {

	/**
	 * Built at class load, so getInstance never returns null and every caller shares the context
	 * and helper that init sets.
	 */
	private final static UMCSDK INSTANCE = new UMCSDK();

	/**
	 * 没有网络
	 */
	public final static String LOGIN_TYPE_NONE = "-1";

	/**
	 * up 网络
	 */
	public final static String LOGIN_TYPE_OATUH = "5";

	/**
	 * WAP登录
	 */
	public final static String LOGIN_TYPE_WAP = "3";

	/**
	 * 短信登录
	 */
	public final static String LOGIN_TYPE_SMS = "4";

	public final static String LOGIN_TYPE_ACCESSTOKEN = "5";

	private Context context;
	private PackageInfoHelper helper;

	private UMCSDK() {
	}

	public static UMCSDK getInstance() {
		return INSTANCE;
	}

	/**
	 * init UMCSDK
	 * 
	 * @param context
	 *            Context, 建议使用ApplicationContext
	 */
	public UMCSDK init(Context context) {

		// A null context is rejected here instead of failing later inside getApplicationContext.
		if (context == null) {
			throw new RuntimeException("parameter error");
		}
		this.setContext(context);
		// The helper is created once; a later init with another context replaces the stored
		// context but keeps the first helper, which PackageInfoHelper also caches on its side.
		if (helper == null) {
			helper = PackageInfoHelper.getInstance(context);
		}
		return INSTANCE;
	}

	public void setDebugMode(boolean isDebug) {
		Logger.getInstance().setEnabled(isDebug);
	}

	/**
	 * Only the application context is kept, so this long-lived singleton does not hold on to an
	 * Activity.
	 */
	private void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	public String getVersionName() {
		return helper.getVersionName();
	}

	public int getPkgVersionNo() {
		return helper.getVersionCode();
	}

	/**
	 * A fixed SDK version, unlike getVersionName and getPkgVersionNo, which read the host app's
	 * package.
	 */
	public String getVersionNo() {
		return "2.0";
	}

	public String getSourceId() {
		return helper.getSourceId();
	}

	public String getChannel() {
		return helper.getChannel();
	}

	public void getSmsCode(String msisdn, OauthCallback callback) {
		RequestDispatcher.requestSmsCode(msisdn, callback);
	}

	public void unRegisterReceiver(Context context) {
		RequestDispatcher.unregisterReceivers(context);
	}

	/**
	 * @param context
	 * @return Account array
	 */
	public Account[] getAllAccounts(Context context) {
		return RequestDispatcher.getAllAccounts(context);
	}

	/**
	 * @param context
	 * @return accounts mapped to their tokens
	 */
	public HashMap<Account, String> getAccountsWithToken(Context context) {
		// Every account from getAllAccounts gets an entry holding whatever the token store's
		// getToken returns for it.
		AccountTokenStore tokenStore = AccountTokenStore.getInstance(context);
		Account[] accounts = getAllAccounts(context);
		HashMap<Account, String> tokens = new HashMap<Account, String>();
		for (int i = 0; i < accounts.length; i++) {
			Account curAccount = accounts[i];
			String curToken = tokenStore.getToken(curAccount);
			tokens.put(curAccount, curToken);

		}
		return tokens;
	}

	/**
	 * @param context
	 * @return count
	 */
	public int getAccountNumber(Context context) {
		AccountHelper helper = new AccountHelper(context);
		return helper.getAccountCount();
	}

	/**
	 * @param context
	 * @return accounts
	 */
	public Account[] getAccounts(Context context) {
		AccountHelper helper = new AccountHelper(context);
		return helper.getAccounts();
	}

	/**
	 * @param context
	 * @param accountName
	 *            139 account
	 */
	public Account getAccount(Context context, String accountName) {
		AccountHelper helper = new AccountHelper(context);
		return helper.findAccount(accountName);
	}

	/**
	 * Without a name, removal goes to AccountHelper.removeLastAccount; the overload below removes
	 * by alias instead.
	 */
	public void logOut(Context context) {
		AccountHelper helper = new AccountHelper(context);
		helper.removeLastAccount();
	}

	public void logOut(Context context, String accountName) {
		AccountHelper helper = new AccountHelper(context);
		helper.removeAccountByAlias(accountName);
	}

	public void getAuthToken(Context context, Account account, AuthTokenListener authTokenListener) {
		RequestDispatcher.requestAuthToken(context, account, authTokenListener);

	}
}

/*
 * Wraps the single AccountTokenStore to list, find and remove accounts of the SDK's account type,
 * and to build auth-token results. getAuthToken reads the stored ks, which can remove an expired
 * account. It then signs passId, a random id and a timestamp with it and reports the outcome
 * through the listener.
 */
package mail139.umcsdk.account;

import android.accounts.Account;
import android.content.Context;

import mail139.umcsdk.callback.AuthTokenListener;
import mail139.umcsdk.core.CryptoHelper;
import mail139.umcsdk.core.DeviceIdHelper;
import mail139.umcsdk.core.SdkUtil;

public class AccountHelper {

	private AccountTokenStore tokenStore;

	public AccountHelper(Context context) {
		tokenStore = AccountTokenStore.getInstance(context);
	}

	public Account[] getAccounts() {
		return tokenStore.getAccounts();
	}

	public Account findAccount(String alias) {
		return tokenStore.findAccount(alias);
	}

	public int getAccountCount() {
		return getAccounts().length;
	}

	/**
	 * Calls the listener on the calling thread before returning. A null ks, whether missing or
	 * expired, gives code 802 with every token field null.
	 */
	public void getAuthToken(Account account, AuthTokenListener listener) {
		String ks = tokenStore.getKs(account);
		if (ks != null) {
			ks = CryptoHelper.encrypt("12345678", ks);
			String passId = tokenStore.getPassId(account);
			String randomId = SdkUtil.randomId();
			String time = System.currentTimeMillis() + "";
			// Signs passId, randomId and time joined with no separators and in that order, keyed
			// by the encrypted ks.
			String signature = SdkUtil.encrypt(ks, passId + randomId + time);
			String deviceId = DeviceIdHelper.getDeviceId();
			listener.onAuthTokenResult(true, "000", "get auth token success", passId, signature, randomId, time,
					deviceId);
		} else {
			listener.onAuthTokenResult(false, "802", "acount has expired, please relogin", null, null, null, null, null);
		}
	}

	public void removeLastAccount() {
		if (getAccountCount() > 0) {
			// Last means the final entry of the array AccountManager returns for this account
			// type.
			tokenStore.removeAccountByAlias(tokenStore.getAccounts()[getAccountCount() - 1].name);
		}
	}

	public void removeAccountByAlias(String alias) {
		Account account = tokenStore.findAccount(alias);
		if (account != null) {
			tokenStore.removeAccount(account);
		}
	}
}

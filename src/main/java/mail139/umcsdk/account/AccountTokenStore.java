/*
 * Keeps one process-wide store over Android's AccountManager for accounts of type mail139.umcsdk
 * and reads their per-account user data: token, ks, ks expiry time, passId and alias. getKs checks
 * the expiry and removes the account once it has passed, so callers get null for both missing and
 * expired credentials. Alias lookups scan every account of the type and return the first whose
 * stored alias contains the argument.
 */
package mail139.umcsdk.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * <pre>
 * 单实例account账号存储
 * </pre>
 */
public class AccountTokenStore{

	private static AccountTokenStore instance;
	
	private AccountManager accountManager;
	
	private Context context;
	
	private AccountTokenStore(Context context){
		this.context = context;
		accountManager = AccountManager.get(context);
	}
	
	/**
	 * Built lazily on the first call; the first caller's context is the one kept, and later
	 * contexts are ignored.
	 */
	public static AccountTokenStore getInstance(Context context){
		if(instance == null){
			instance = new AccountTokenStore(context);
		}
		return instance;
	}
	
	public Account[] getAccounts(){
		return accountManager.getAccountsByType("mail139.umcsdk");
	}
	
	public String getToken(Account account){
		return accountManager.getUserData(account, "mail139.umcsdk.token");
	}
	
	/**
	 * A missing ks returns null without an expiry check. An expired ks removes the account and
	 * returns null.
	 */
	String getKs(Account account){
		String ks = accountManager.getUserData(account, "mail139.umcsdk.account.ks");
		if(ks != null){
			if(isKsExpired(account)){
				removeAccount(account);
				ks = null;
			}
		}
		return ks;
	}
	
	public String getPassId(Account account){
		return accountManager.getUserData(account, "mail139.umcsdk.account.passid");
	}
	
	private boolean isKsExpired(Account account){
		// Expiry is stored as epoch milliseconds in text; for example, stored 1000 with now 1001
		// is expired, while now 1000 is still valid. A missing value makes parseLong throw
		// NumberFormatException.
		long expireTime = Long.parseLong(accountManager.getUserData(account, "mail139.umcsdk.account.ks.expire.time"));
		return System.currentTimeMillis() > expireTime;
	}
	
	public Account findAccount(String alias) {
		Account[] accounts = getAccounts();
		Account found = null;
		for(Account account:accounts){
			String accountAlias = accountManager.getUserData(account, "mail139.umcsdk.account.alias");
			// Substring match, so alias "abc" matches a stored "xabcx". The first match in array
			// order wins, and accounts with no alias are skipped.
			if(accountAlias != null && accountAlias.contains(alias)){
				found = account;
				break;
			}
		}
		return found;
	}
	
	public void removeAccountByAlias(String alias){
		Account account = findAccount(alias);
		if(account != null){
			// No callback or handler is passed, so removal is requested without waiting for or
			// checking its outcome.
			accountManager.removeAccount(account, null, null);
		}
	}
	
	public void removeAccount(Account account){
		if(account != null){
			accountManager.removeAccount(account, null, null);
		}
	}
	
}

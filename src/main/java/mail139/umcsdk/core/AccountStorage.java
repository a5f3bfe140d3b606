/*
 * Persists login entries for phone numbers as a serialized list of strings in the private app file
 * account.obj, and reads them back filtered by SIM identity, login type and age. Each entry joins
 * seven '#'-separated fields: encrypted number, encrypted token, type, saving time, due hours,
 * IMSI and SIM serial, so readers pick fields 2 to 6 by position. saveAccount and removeAccount
 * rewrite the whole file from the list loadAccounts returns, and new entries are appended at the
 * end, which getLatestAccount relies on by scanning backwards. Every read or write failure is
 * caught and printed, leaving an empty list, null or false.
 */
package mail139.umcsdk.core;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountStorage {

	private Context context;
	/**
	 * Cached by getInstance with the first context passed; later contexts are ignored, though the
	 * public constructor still allows separate instances.
	 */
	private static AccountStorage instance;

	public AccountStorage(Context context) {
		super();
		this.context = context;
	}

	public static AccountStorage getInstance(Context context) {
		if (instance == null) {
			instance = new AccountStorage(context);
		}
		return instance;
	}

	public boolean saveAccount(String msisdn, String token, String type,
			String savingTime, String dueHours) {

		Logger.logInfo("", "saveToRom account:" + msisdn);

		List<String> accounts = loadAccounts();
		// The same fixed key encrypts the number every time, so equal numbers give equal
		// ciphertext, which is what lets lookups match entries by the encrypted prefix.
		String encryptedMsisdn = CryptoHelper.encrypt("12345678", msisdn);

		// entry: msisdn#token#type#savingTime#dueHours#imsi#simSerial
		StringBuffer buffer = new StringBuffer(encryptedMsisdn);
		String imsi = PhoneInfo.getInstance(context).getImsi();
		String simSerial = PhoneInfo.getInstance(context).getSimSerial();
		buffer.append("#").append(CryptoHelper.encrypt("12345678", token));
		buffer.append("#").append(type).append("#").append(savingTime)
				.append("#").append(dueHours);
		buffer.append("#").append(imsi).append("#").append(simSerial);

		String existedToken = "";
		// The loop keeps the last entry that starts with this encrypted number, and only that one
		// entry is removed before the new one is added.
		for (String line : accounts) {
			if (line.startsWith(encryptedMsisdn)) {
				existedToken = line;
			}
		}
		accounts.remove(existedToken);

		// Appending makes the new entry the newest, the position getLatestAccount checks first.
		accounts.add(buffer.toString());

		boolean result = false;
		ObjectOutputStream out = null;
		try {

			// MODE_PRIVATE replaces the file's contents, so the full list is written each time.
			FileOutputStream outStream = context.openFileOutput("account.obj",
					Context.MODE_PRIVATE);
			out = new ObjectOutputStream(outStream);
			out.writeObject(accounts);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public boolean removeAccount(String mobile) {
		List<String> accountsList = loadAccounts();
		String encryptedMsisdn = CryptoHelper.encrypt("12345678", mobile);

		for (Iterator<String> it = accountsList.iterator(); it.hasNext();) {
			String line = it.next();
			// Matching by contains rather than startsWith removes every entry whose text includes
			// the encrypted number anywhere, not only in its first field.
			if (line.contains(encryptedMsisdn)) {
				it.remove();
			}
		}

		boolean result = false;
		ObjectOutputStream out = null;
		try {
			FileOutputStream outStream = context.openFileOutput("account.obj",
					Context.MODE_PRIVATE);

			out = new ObjectOutputStream(outStream);
			out.writeObject(accountsList);

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private List<String> loadAccounts() {

		// Starts empty and is replaced only when the read succeeds, so a missing or unreadable
		// file yields an empty list that saveAccount can extend.
		ArrayList<String> accounts = new ArrayList<String>();

		ObjectInputStream in = null;
		try {
			FileInputStream inStream = context.openFileInput("account.obj");

			in = new ObjectInputStream(inStream);
			accounts = (ArrayList<String>) in.readObject();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return accounts;
	}
	
	
	public List<String> findAccounts(String currentImsi){
		List<String> matchedAccounts = new ArrayList<String>();
		
		ObjectInputStream in = null;
		try {
			FileInputStream inStream = context.openFileInput("account.obj");

			in = new ObjectInputStream(inStream);
			List<String> localAccounts = (ArrayList<String>) in.readObject();
			for (String line : localAccounts) {
				String[] accessTokens = line.split("#");
				// Field 5 is the IMSI; an entry with fewer than six fields throws, and the catch
				// then ends the scan with whatever matched so far.
				String tokenImsi = accessTokens[5];
				if(currentImsi.equals(tokenImsi)){
					matchedAccounts.add(line);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return matchedAccounts;
		
	}
	
	public String getLatestAccount(){
		String imsi = PhoneInfo.getInstance(context).getImsi();
		String simSerial = PhoneInfo.getInstance(context).getSimSerial();
		List<String> matchedAccounts = new ArrayList<String>();
		
		String latestAccount = null;
		ObjectInputStream in = null;
		try {
			FileInputStream inStream = context.openFileInput("account.obj");
			in = new ObjectInputStream(inStream);
			List<String> localAccounts = (ArrayList<String>) in.readObject();
			// Walks from newest to oldest and stops at the first entry whose IMSI and SIM serial
			// both equal this device's.
			for (int i = localAccounts.size() - 1; i >= 0; i--) {
				String[] accessTokens = localAccounts.get(i).split("#");
				String tokenImsi = accessTokens[5];
				String tokenSimSerial = accessTokens[6];
				if(imsi.equals(tokenImsi) && simSerial.equals(tokenSimSerial)){
					latestAccount = localAccounts.get(i);
					break;
				}
			}
			if(latestAccount == null){ //if we can't find same account for this device, return the last one
				// With an empty list this get throws and the catch leaves latestAccount null,
				// which is also the result when the file is missing.
				latestAccount = localAccounts.get(localAccounts.size() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return latestAccount;
	}

	public List<String> findValidAccounts(String currentImsi, String loginType) {

		List<String> validAccounts = new ArrayList<String>();
		List<String> localAccounts = new ArrayList<String>();

		ObjectInputStream in = null;
		try {
			FileInputStream inStream = context.openFileInput("account.obj");

			in = new ObjectInputStream(inStream);
			localAccounts = (ArrayList<String>) in.readObject();

			for (String line : localAccounts) {

				String[] accessTokens = line.split("#");
				String imsi = accessTokens[5];

				String stype = accessTokens[2];

				if (currentImsi.equals(imsi)) {
					if (loginType.equals(stype)) {
						long currentTime = System.currentTimeMillis();
						// Field 3 is the saving time in milliseconds and field 4 the lifetime in
						// hours, one hour shorter in effect: dueHours 24 gives 23 × 3,600,000 =
						// 82,800,000 ms, so an entry saved 23.5 hours ago is dropped.
						long savedTime = Long.valueOf(accessTokens[3]);
						long difference = currentTime - savedTime;
						int date = Integer.valueOf(accessTokens[4]) - 1;
						long dueTime = date * 3600 * 1000L;

						// Requiring difference > 0 also drops entries whose saving time lies in
						// the future.
						if (difference > 0 && difference < dueTime) {

							validAccounts.add(line);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return validAccounts;
	}
}

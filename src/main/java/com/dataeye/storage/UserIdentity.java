/*
 * Keeps the device uid, its activation count and the current account in static state. These are
 * backed by PrefStore and by files in directories that init places on external or internal
 * storage. init must run first: it sets the paths, loads or creates the uid|count record, and
 * loads the current account according to AppConfig.viewMode. Account setters change the in-memory
 * account and call saveAccount, which encodes it with ByteCodec and writes it to prefs and to a
 * file named by the hashed account id. Loading reads prefs first and falls back to that file.
 */
package com.dataeye.storage;

import android.content.Context;
import android.text.TextUtils;

import com.dataeye.codec.ByteCodec;
import com.dataeye.codec.CodedInput;
import com.dataeye.model.AccountInfo;

import java.io.File;
import java.util.Random;

/**
 * 存储唯一标识和账号信息
 * 
 */
public class UserIdentity {
	/**
	 * All three paths stay empty until init sets them, so file calls made before init use bare key
	 * names.
	 */
	public static String basePath = "";
	public static String deviceIdPath = "";
	public static String accountPath = "";
	public static String uidKey = "uid";
	public static String oidKey = "oid";
	/**
	 * Set by init from the first field of the stored uid|count record.
	 */
	public static String uid = "";
	public static int activeCount = 0;
	public static int accountCount = 0;
	/**
	 * Stays null until init; every setter below dereferences it and therefore needs init first.
	 */
	private static AccountInfo currentAccount = null;

	//设置激活时间与应用激活次数
	public static void saveActTime(int actNum) {
		// For uid abc and actNum 3 it stores abc|3 in prefs and, when external storage exists, in
		// the uid file.
		StringBuilder sb = new StringBuilder();
		sb.append(uid).append("|").append(actNum);
		String uidActTimeStr = sb.toString();
		PrefStore.putString("DC_UID_ActTime", uidActTimeStr);
		saveUid(uidActTimeStr);
		activeCount = actNum;
	}

	public static void init(Context context) {
		String packageName = context.getApplicationContext().getPackageName();

        //初始化唯一设备识别码路径
        if (FileUtil.hasExternalStorage()) {
            // External storage is preferred; both branches build the same three directory layouts,
            // only under a different root.
            basePath = FileUtil.getExternalRoot(context) +
                    File.separator + ".SystemService" + File.separator + packageName + File.separator;
            FileUtil.createDir(basePath);
            deviceIdPath = FileUtil.getExternalRoot(context) + File.separator + ".SystemService" + File.separator + "DEID" +File.separator + packageName + File.separator;
            FileUtil.createDir(deviceIdPath);
            accountPath = FileUtil.getExternalRoot(context) +
                    File.separator + packageName + File.separator + ".account" + File.separator;
            FileUtil.createDir(accountPath);
        } else {
            basePath = FileUtil.getInternalRoot(context) +
                    File.separator + ".SystemService" + File.separator + packageName + File.separator;
            FileUtil.createDir(basePath);
            deviceIdPath = FileUtil.getInternalRoot(context) + File.separator + ".SystemService" + File.separator + "DEID" +File.separator + packageName + File.separator;
            FileUtil.createDir(deviceIdPath);
            accountPath = FileUtil.getInternalRoot(context) +
                    File.separator + packageName + File.separator + ".account" + File.separator;
            FileUtil.createDir(accountPath);
        }

        //获取设备UID信息，取出激活时间、应用激活次数等
        String[] uidArr = loadActInfo();
        uid = uidArr[0];
        // A count of 0 means not yet activated, which leads to the activation report further down.
        activeCount = Integer.valueOf(uidArr[1]);

        //如果游戏使用账号视角
        if (AppConfig.viewMode == 1) {
            //确保账号信息初始化了
            ensureAccount();
        }
        //否则游戏使用设备视角
        else {
            //初始化SELF账号信息为当前设备的账号
            setAccount("_DESelf_DEFAULT_ACCOUNTID");
        }

        // A new record from loadActInfo starts at 0, so activation is reported on each init until
        // saveActTime stores a non-zero count.
        if (!isActivated()) {
            //这里认为是激活应用
            AppConfig.reportActivation(true);
        }
	}

	public static synchronized void saveAccount(AccountInfo account) {
		// The hashed id is used for both the prefs key and the file name, matching what
		// loadAccountFromPrefs and loadAccountFromFile compute.
		String privKeyStr = hashAccountId(account.accountId);
        byte[] accountBuffArr = account.toByteArray();
        //将ACCOUNT保存到shareInfo中
        String accoutBuffStr = ByteCodec.encode(accountBuffArr);
        String accountMajor = "DC_ACCOUNT_"+privKeyStr;
        PrefStore.putString(accountMajor, accoutBuffStr);
        //将ACCOUNT保存到外置文件中
        FileStore.write(accountPath + privKeyStr, accoutBuffStr);
	}

	public static void setAccount(String id) {
		// The reserved self id gets an in-memory account that is never saved or added to the
		// account list.
		if (!TextUtils.isEmpty(id) && id.equals("_DESelf_DEFAULT_ACCOUNTID")) {
            AccountInfo userInfo = new AccountInfo();
            userInfo.accountId = id;
            currentAccount = userInfo;
            currentAccount.isUserAccount = false;
            //1个本设备上使用SELF视角，只有1个账号信息
            accountCount = 1;
        } else {
            //加载当前ACCOUNT信息
            currentAccount = loadAccountFromPrefs(id);
            //如果没有加载到，则新建
            if (currentAccount == null) {
                // An unknown id gets a new user account that is saved at once, so the next lookup
                // finds it.
                currentAccount = new AccountInfo();
                currentAccount.accountId = id;
                currentAccount.isUserAccount = true;
                //save to SharePrefs and SdCardFile
                saveAccount(currentAccount);
            }
            //记录当前已登录过的账号信息
            recordAccountInList(id);
            DebugLog.log("Current AccountInfo accountId=" + id);
            //判断是否曾经登陆过
            if (!isRegistered()) {
                // A status of 0 counts as not registered and reports activation with false.
                AppConfig.reportActivation(false);
            }
        }
	}

	public static boolean isActivated() {
		return activeCount != 0;
	}

	public static String getUid() {
		return uid;
	}

	public static void setStatusCode(int statusCode) {
		// Each setter writes through at once, re-encoding the whole account to prefs and file on
		// every call.
		currentAccount.statusCode = statusCode;
		saveAccount(currentAccount);
	}

	public static void setRemark(String remark) {
		currentAccount.remark = remark;
		saveAccount(currentAccount);
	}
	
	public static void setSex(int sex) {
		currentAccount.sex = sex;
		saveAccount(currentAccount);
	}

	public static void addTag(String tag) {
		String tmpStr = currentAccount.tags;
		// Tags are kept wrapped in commas, e.g. adding x to ,a, gives ,a,x,. The surrounding
		// commas make indexOf match whole tags only, so adding an existing tag changes nothing.
		if (TextUtils.isEmpty(tmpStr)) {
            //添加tag
            currentAccount.tags = "," + tag + ",";
            saveAccount(currentAccount);
        } else {
            if (tmpStr.indexOf("," + tag + ",") < 0) {
                //添加tag
                tmpStr = tmpStr + tag + ",";
                currentAccount.tags = tmpStr;
                saveAccount(currentAccount);
            }
        }
	}

	public static boolean hasAccount() {
		return currentAccount != null;
	}
	
	public static void setLevel(int level) {
		currentAccount.level = level;
		saveAccount(currentAccount);
	}

	public static void removeTag(String tag) {
		String tmpStr = currentAccount.tags;
		if (!(TextUtils.isEmpty(tmpStr))) {
            if (tmpStr.indexOf("," + tag + ",") > -1) {
                //删除tag
                tmpStr = tmpStr.replace("," + tag + ",", ",");
                currentAccount.tags = tmpStr;
                saveAccount(currentAccount);
            }
        }
	}

	public static boolean isRegistered() {
		return currentAccount.status != 0;
	}

	private static AccountInfo loadAccountFromPrefs(String accId) {
		String accountMajor = "DC_ACCOUNT_"+hashAccountId(accId);
        // The file is consulted only when the prefs entry is missing or empty.
        String accoutBufferStr = PrefStore.getString(accountMajor, "");
        if (!TextUtils.isEmpty(accoutBufferStr)) {
            AccountInfo account = null;
            try {
                //先反序列化成byte[]，再转化成AccountInfo
                byte[] accountBuffArr = ByteCodec.decode(accoutBufferStr);
                account = new AccountInfo();
                CodedInput codedIn = new CodedInput(accountBuffArr);
                account.readFrom(codedIn);
            } catch (Throwable e) {
            }
            // Failures are swallowed: a decode failure returns null, while a failure inside
            // readFrom returns the account as far as it was read.
            return account;
        }else{
        	// 从sd卡上读取
        	return loadAccountFromFile(accId);
        }
	}

	public static void setServer(int server) {
		currentAccount.server = server;
		//保存
		saveAccount(currentAccount);
	}

	public static boolean hasPaid() {
		return currentAccount.channel != 0;
	}

	public static String getCurrentAccountId() {
		// Falls back to the device uid when no account is loaded.
		return currentAccount != null ? currentAccount.accountId : getUid();
	}

	public static void setStatus(int status) {
		currentAccount.status = status;
		saveAccount(currentAccount);
	}

	/**
	 * 记录当前账号
	 * @param accountId 账号
	 */
	private static void recordAccountInList(String accountId) {
		// The list is stored as a,b, with a trailing comma. Prefixing a comma lets lookups match
		// whole entries, e.g. b in ,a,b,. split drops the trailing empty string, so a,b, counts as
		// 2.
		String accountListStr = PrefStore.getString("DC_ACCOUNT_LIST", "");
		if(TextUtils.isEmpty(accountListStr)){
			//add
			accountListStr += accountId + ",";
			PrefStore.putString("DC_ACCOUNT_LIST", accountListStr);
		} else {
			if(("," + accountListStr).indexOf("," + accountId + ",") < 0){
				//add
				accountListStr += accountId + ",";
				PrefStore.putString("DC_ACCOUNT_LIST", accountListStr);
			}
		}
		accountCount = accountListStr.split(",").length;
	}

	public static AccountInfo getCurrentAccount() {
		return currentAccount;
	}

	private static String hashAccountId(String accountId) {
		return FileUtil.hash(accountId);
	}

	public static void setChannel(int channel) {
		currentAccount.channel = channel;
		saveAccount(currentAccount);
	}

	public static void ensureAccount() {
		// An account already in memory is kept. Otherwise the account is loaded by device uid, or
		// a non-user account under the uid is created in memory only.
		if (currentAccount == null) {
            //加载当前ACCOUNT信息
			currentAccount = loadAccountFromPrefs(getUid());
            //如果没有加载到，则表示该设备的原始状态下没有账号信息
            if (currentAccount == null) {
                currentAccount = new AccountInfo();
                currentAccount.accountId = getUid();
                currentAccount.isUserAccount = false;
                //1个本设备上也只有1个账号信息
                accountCount = 1;
            }
        }
	}

	/**
	 * 使用SDCARD保存UID信息
	 * @param uid
	 */
	private static void saveUid(String uid) {
		// Without external storage nothing is written, so the uid lives only in prefs.
		if (FileUtil.hasExternalStorage()) {
			FileUtil.writeFile(basePath + uidKey, uid);
		}
	}

	private static AccountInfo loadAccountFromFile(String accId) {
		if (FileUtil.hasExternalStorage()) {
			String str = FileUtil.readFile(accountPath + hashAccountId(accId));
			if(TextUtils.isEmpty(str)){
				return null;
			}
			try {
                //先反序列化成byte[]，再转化成AccountInfo
                byte[] accountBuffArr = ByteCodec.decode(str);
                AccountInfo account = new AccountInfo();
                CodedInput codedIn = new CodedInput(accountBuffArr);
                account.readFrom(codedIn);
                return account;
            } catch (Throwable e) {
            }
		}
		return null;
	}

	/**
	 * 清空缓存的账号信息
	 */
	public static void clearAccount() {
		currentAccount = null;
	}

	/**
	 * 获取设备唯一ID
	 * imei + imsi 或者 oid
	 */
	public static String getDeviceId() {
		String imei = DeviceInfo.current.imei;
        String imsi = DeviceInfo.current.imsi;
        String result = null;
        // A generated id is used only when imei is empty and imsi is empty or equal to one of the
        // two literal values checked.
        if (TextUtils.isEmpty(imei) && (TextUtils.isEmpty(imsi) || "0000000000000".equals(imsi) || "0".equals(imsi))) {
            result = getOrCreateOid();
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append(imei).append(imsi);
            // Otherwise the id is the hash of imei followed by imsi.
            result = FileUtil.hash(sb.toString());
        }
        return result;
	}

	private static void saveOid(String oid) {
		if (FileUtil.hasExternalStorage()) {
			FileUtil.writeFile(deviceIdPath + oidKey, oid);
		}
	}

	public static String getOrCreateOid() {
		String emergencySaver = loadOidFromFile();
		if (emergencySaver == null) {
			//从sd获取无效，生成oid，并保存
			Random rand = new Random();
			// The seed is the current milliseconds followed by a number from 0 to 999, then
			// hashed. Without external storage it is not saved, so each call returns a new value.
			int randomNum = rand.nextInt(1000);
			String oid = String.valueOf(System.currentTimeMillis()) + String.valueOf(randomNum);
			emergencySaver = FileUtil.hash(oid);
			saveOid(emergencySaver);
		}
		return emergencySaver;
	}

	private static String[] loadActInfo() {
		// The lookup order is prefs, then the uid file, then a new deviceId|0 record. A prefs
		// value is copied to the file and a file value to prefs, while a new record goes only to
		// the file.
		String uidActTimeStr = PrefStore.getString("DC_UID_ActTime", null);
        if (TextUtils.isEmpty(uidActTimeStr)) {
        	//从SD卡中读取
            uidActTimeStr = loadUidFromFile();
        	if (TextUtils.isEmpty(uidActTimeStr)) {
        		String deviceId = getDeviceId();
        		StringBuilder sb = new StringBuilder();
        		sb.append(deviceId).append("|0");
        		uidActTimeStr = sb.toString();
        		saveUid(uidActTimeStr);
        	} else {
        		PrefStore.putString("DC_UID_ActTime", uidActTimeStr);
        	}
		} else {
			saveUid(uidActTimeStr);
		}
        // Splits on a literal pipe, e.g. abc|0 gives uid abc and count 0.
        return uidActTimeStr.split("\\|");
	}

	/**
	 * 从SDCARD读取UID信息
	 * @return
	 */
	private static String loadUidFromFile() {
		if (FileUtil.hasExternalStorage()) {
			return FileUtil.readFile(basePath + uidKey);
		}
		return null;
	}

	private static String loadOidFromFile() {
		if (FileUtil.hasExternalStorage()) {
			return FileUtil.readFile(deviceIdPath + oidKey);
		}
		return null;
	}
}

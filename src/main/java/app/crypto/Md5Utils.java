/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and writes it as 32
 * lowercase hex characters; md5Upper uppercases that same result.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	/** 32位MD5摘要 **/
	public static final String md5(String content) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bt = md.digest(content.getBytes());
			StringBuffer stringBuffer = new StringBuffer();
			// Masking with 0xFF turns a negative byte such as -1 into 255, which gives "ff"; a
			// one-digit result such as "a" for 10 gets a leading "0", so the 16 digest bytes
			// always yield 32 characters.
			for (int i = 0; i < bt.length; i++) {
				// 单个十六进制位时补0
				if (Integer.toHexString(0xFF & bt[i]).length() == 1) {
					stringBuffer.append("0").append(
							Integer.toHexString(0xFF & bt[i]));
				} else {
					stringBuffer.append(Integer.toHexString(0xFF & bt[i]));
				}
			}
			result = stringBuffer.toString();//将md5的值转变为字符
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** 32位MD5摘要，返回大写结果 **/
	public static final String md5Upper(String content) {
		return md5(content).toUpperCase();
	}
}

package net.calmera.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ハッシュ値の計算
 */
public class Hash {

	/**
	 * MD5ダイジェストを返す
	 * @param data
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] getMD5(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(data);
	}
}

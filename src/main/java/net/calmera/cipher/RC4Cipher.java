package net.calmera.cipher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RC4Cipher {

	public static byte[] encrypt(byte[] data, byte[] key) throws CipherException{
		byte[] result = null;
		try {
			Cipher c = Cipher.getInstance("RC4");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
			result = c.doFinal(data);
		} catch (Exception e) {
			throw new CipherException(e);
		}
		return result;
	}
	
	public static byte[] decrypt(byte[] data, byte[] key) throws CipherException{
		byte[] result = null;
		try {
			Cipher c = Cipher.getInstance("RC4");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
			result = c.doFinal(data);
		} catch (Exception e) {
			throw new CipherException(e);
		}
		return result;
	}
	
}

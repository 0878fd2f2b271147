package net.calmera.util;

/**
 * 8進数文字列の変換
 */
public class Base8Encode {

	/**
	 * 8進数文字列を1バイトの値にする
	 * @param str
	 * @return
	 */
	public static int dec(String str) {
		return Integer.parseInt(str, 8) & 0xff;
	}
}

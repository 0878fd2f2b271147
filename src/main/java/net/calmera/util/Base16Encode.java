package net.calmera.util;

import java.io.ByteArrayOutputStream;

/**
 * バイト列と16進数文字列の変換
 */
public class Base16Encode {

	/**
	 * バイト列を16進数文字列にする
	 * @param data
	 * @return
	 */
	public static String enc(byte[] data) {
		StringBuilder ret = new StringBuilder(data.length * 2);
		for (byte b : data) {
			ret.append(Character.forDigit((b >> 4) & 0x0f, 16));
			ret.append(Character.forDigit(b & 0x0f, 16));
		}
		return ret.toString();
	}

	/**
	 * 16進数文字列をバイト列にする。空白は読み飛ばし、奇数個の最後の桁は後ろに0があるものとする。
	 * @param str
	 * @return
	 */
	public static byte[] dec(String str) {
		ByteArrayOutputStream ret = new ByteArrayOutputStream(str.length() / 2);
		int high = -1;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == 0 || Character.isWhitespace(ch)) {
				continue;
			}
			if (high == -1) {
				high = Character.digit(ch, 16);
			}
			else {
				ret.write((high << 4) | Character.digit(ch, 16));
				high = -1;
			}
		}
		if (high != -1) {
			ret.write(high << 4);
		}
		return ret.toByteArray();
	}
}

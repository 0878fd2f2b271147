package net.calmera.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * バイト列の操作
 */
public class ByteUtil {

	/**
	 * int値を下位バイトから順に4バイトにする
	 * @param value
	 * @return
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) };
	}

	public static byte[] subByteArray(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	public static byte[] copyByteArray(byte[] data) {
		return data.clone();
	}

	public static byte[] concatByteArray(byte[] a, byte[] b) {
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * fromをすべてtoに置き換えた新しいバイト列を返す
	 * @param data
	 * @param from
	 * @param to
	 * @return
	 */
	public static byte[] replaceAll(byte[] data, byte[] from, byte[] to) {
		ByteArrayOutputStream ret = new ByteArrayOutputStream(data.length);
		int pos = 0;
		int idx;
		while ((idx = indexOfBytes(data, from, pos, 0)) != -1) {
			ret.write(data, pos, idx - pos);
			ret.write(to, 0, to.length);
			pos = idx + from.length;
		}
		ret.write(data, pos, data.length - pos);
		return ret.toByteArray();
	}

	/**
	 * fromの位置からendの位置までpatternを探す
	 * @param data
	 * @param pattern 空の場合は見つからないものとする
	 * @param from
	 * @param end 0の場合はデータの最後まで
	 * @return 見つかった位置、見つからない場合は-1
	 */
	public static int indexOfBytes(byte[] data, byte[] pattern, int from, int end) {
		if (end == 0) {
			end = data.length;
		}
		if (pattern.length == 0) {
			return -1;
		}
		for (int i = from; i + pattern.length <= end; i++) {
			if (matchAt(data, i, pattern)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * dataのoffsetの位置がpatternと一致するか
	 */
	protected static boolean matchAt(byte[] data, int offset, byte[] pattern) {
		for (int j = 0; j < pattern.length; j++) {
			if (data[offset + j] != pattern[j]) {
				return false;
			}
		}
		return true;
	}
}

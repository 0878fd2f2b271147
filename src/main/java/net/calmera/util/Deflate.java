package net.calmera.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib形式(FlateDecode)の圧縮・解凍
 */
public class Deflate {

	/**
	 * 圧縮する
	 * @param data
	 * @return
	 */
	public static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			ret.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return ret.toByteArray();
	}

	/**
	 * 解凍する。データが途中で終わっている場合はそこまでを返す。
	 * @param data
	 * @return
	 * @throws DataFormatException
	 */
	public static byte[] inflate(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				ret.write(buffer, 0, n);
			}
		}
		finally {
			inflater.end();
		}
		return ret.toByteArray();
	}
}

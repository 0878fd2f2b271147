package net.calmera.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFileの検索・読み込み
 */
public class FileUtil {

	private static final int BUFFER_SIZE = 8192;

	private static byte[] _staticBuffer = null;

	/**
	 * 検索用のバッファを使い回す場合はtrueを指定する
	 * @param enabled
	 */
	public static void setStaticBuffer(boolean enabled) {
		_staticBuffer = enabled ? new byte[BUFFER_SIZE] : null;
	}

	protected static byte[] getBuffer() {
		return _staticBuffer != null ? _staticBuffer : new byte[BUFFER_SIZE];
	}

	/**
	 * from以降to未満でpatternが最初に現れる位置を返す
	 * @param raf
	 * @param pattern
	 * @param from
	 * @param to -1の場合はファイルの最後まで
	 * @return 見つからない場合は-1
	 * @throws IOException
	 */
	public static long find(RandomAccessFile raf, byte[] pattern, long from, long to) throws IOException {
		if (to == -1) {
			to = raf.length();
		}
		byte[] buffer = getBuffer();
		long pos = from;
		while (to - pos >= pattern.length) {
			int n = (int)Math.min(buffer.length, to - pos);
			raf.seek(pos);
			raf.readFully(buffer, 0, n);
			int idx = ByteUtil.indexOfBytes(buffer, pattern, 0, n);
			if (idx != -1) {
				return pos + idx;
			}
			pos += n - pattern.length + 1;
		}
		return -1;
	}

	/**
	 * from以降to未満でpatternが最後に現れる位置を返す
	 * @param raf
	 * @param pattern
	 * @param from 負の場合は0とみなす
	 * @param to
	 * @return 見つからない場合は-1
	 * @throws IOException
	 */
	public static long findR(RandomAccessFile raf, byte[] pattern, long from, long to) throws IOException {
		from = Math.max(from, 0);
		byte[] buffer = getBuffer();
		long end = to;
		while (end - from >= pattern.length) {
			long start = Math.max(from, end - buffer.length);
			int n = (int)(end - start);
			raf.seek(start);
			raf.readFully(buffer, 0, n);
			for (int i = n - pattern.length; i >= 0; i--) {
				if (ByteUtil.matchAt(buffer, i, pattern)) {
					return start + i;
				}
			}
			end = start + pattern.length - 1;
			if (start == from) {
				break;
			}
		}
		return -1;
	}

	/**
	 * posから始まる改行(CRLF、LF、CR)1つを読み飛ばした位置を返す
	 * @param raf
	 * @param pos
	 * @return
	 * @throws IOException
	 */
	public static long skipCRLF(RandomAccessFile raf, long pos) throws IOException {
		raf.seek(pos);
		int ch = raf.read();
		long ret = pos;
		if (ch == '\r') {
			ret = raf.read() == '\n' ? pos + 2 : pos + 1;
		}
		else if (ch == '\n') {
			ret = pos + 1;
		}
		raf.seek(ret);
		return ret;
	}

	/**
	 * posから後ろ向きに改行(CRLF、LF、CR)1つを読み飛ばし、その直前のバイトの位置を返す
	 * @param raf
	 * @param pos
	 * @return
	 * @throws IOException
	 */
	public static long skipCRLFR(RandomAccessFile raf, long pos) throws IOException {
		raf.seek(pos);
		int ch = raf.read();
		if (ch == '\n') {
			if (pos > 0) {
				raf.seek(pos - 1);
				if (raf.read() == '\r') {
					return pos - 2;
				}
			}
			return pos - 1;
		}
		return ch == '\r' ? pos - 1 : pos;
	}

	/**
	 * offsetの位置からlengthバイトを読み込む
	 * @param raf
	 * @param offset
	 * @param length
	 * @return
	 * @throws IOException
	 */
	public static byte[] readBytes(RandomAccessFile raf, long offset, long length) throws IOException {
		byte[] ret = new byte[(int)length];
		raf.seek(offset);
		raf.readFully(ret);
		return ret;
	}
}

package net.calmera.util;

import java.io.ByteArrayOutputStream;

/**
 * PNG予測処理 (Predictor 10-15、1ピクセル1バイト)
 */
public class PngPredictor {

	/**
	 * PNG予測処理を行う
	 * @param encode trueで予測符号化、falseで復元
	 * @param data
	 * @param predictor Predictor値 (10未満は処理しない)
	 * @param columns Columns値 (0は1とみなす)
	 * @return
	 */
	public static byte[] process(boolean encode, byte[] data, int predictor, int columns) {
		if (predictor < 10) {
			return data;
		}
		if (columns == 0) {
			columns = 1;
		}

		ByteArrayOutputStream ret = new ByteArrayOutputStream(data.length);
		byte[] prev = new byte[columns];
		int stride = encode ? columns : columns + 1;

		for (int pos = 0; pos < data.length; pos += stride) {
			// 符号化時はPredictor値の種類(15は固定でPaeth)、復元時は行頭の種類を使う
			int type = encode ? (predictor == 15 ? 4 : predictor - 10) : data[pos];
			int start = encode ? pos : pos + 1;
			int len = Math.min(columns, data.length - start);
			byte[] row = new byte[columns];

			if (encode) {
				ret.write(type);
			}
			for (int i = 0; i < len; i++) {
				int a = i > 0 ? row[i - 1] & 0xff : 0;
				int b = prev[i] & 0xff;
				int c = i > 0 ? prev[i - 1] & 0xff : 0;
				int p = predict(type, a, b, c);
				if (encode) {
					row[i] = data[start + i];
					ret.write(row[i] - p);
				}
				else {
					row[i] = (byte)(data[start + i] + p);
					ret.write(row[i]);
				}
			}
			prev = row;
		}

		return ret.toByteArray();
	}

	/**
	 * 左(a)・上(b)・左上(c)から予測値を返す
	 */
	protected static int predict(int type, int a, int b, int c) {
		switch (type) {
		case 1:
			return a;
		case 2:
			return b;
		case 3:
			return (a + b) / 2;
		case 4:
			int p = a + b - c;
			int pa = Math.abs(p - a);
			int pb = Math.abs(p - b);
			int pc = Math.abs(p - c);
			if (pa <= pb && pa <= pc) {
				return a;
			}
			return pb <= pc ? b : c;
		default:
			return 0;
		}
	}
}

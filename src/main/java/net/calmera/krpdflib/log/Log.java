package net.calmera.krpdflib.log;

/**
 * ログ出力。既定では無効。
 */
public class Log {

	private static boolean _enable = false;

	/**
	 * ログが有効ならtrueを返す
	 * @return
	 */
	public static boolean isEnable() {
		return _enable;
	}

	/**
	 * ログを有効にする場合はtrueを指定する
	 * @param enable
	 */
	public static void setEnable(boolean enable) {
		_enable = enable;
	}

	/**
	 * 呼び出し元のクラス名・メソッド名とメッセージを標準エラーに1行で出力する
	 * @param message
	 */
	public static void i(String message) {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		System.err.println(caller.getClassName() + "." + caller.getMethodName() + ": " + message);
	}
}

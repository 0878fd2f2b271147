package net.calmera.cipher;

@SuppressWarnings("serial")
public class CipherException extends Exception {

	public CipherException() {
	}

	public CipherException(String message) {
		super(message);
	}

	public CipherException(Throwable cause) {
		super(cause);
	}

	public CipherException(String message, Throwable cause) {
		super(message, cause);
	}

}

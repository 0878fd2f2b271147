package net.calmera.krpdflib;

@SuppressWarnings("serial")
public class UnsupportedPdfException extends Exception {

	public UnsupportedPdfException() {
		super();
	}
	
	public UnsupportedPdfException(String message) {
		super(message);
	}
	
	public UnsupportedPdfException(Throwable cause) {
		super(cause);
	}
	
	public UnsupportedPdfException(String message, Throwable cause) {
		super(message, cause);
	}
}

package net.calmera.krpdflib;

@SuppressWarnings("serial")
public class InvalidPdfException extends Exception {

	public InvalidPdfException() {
		super();
	}
	
	public InvalidPdfException(String message) {
		super(message);
	}
	
	public InvalidPdfException(Throwable cause) {
		super(cause);
	}
	
	public InvalidPdfException(String message, Throwable cause) {
		super(message, cause);
	}
}

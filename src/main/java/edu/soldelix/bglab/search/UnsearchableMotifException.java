/*
 * Unchecked exception that offers the four usual constructors, each passing its message and cause
 * straight to RuntimeException.
 */
package edu.soldelix.bglab.search;

public class UnsearchableMotifException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public UnsearchableMotifException() {
		super();
	}

	public UnsearchableMotifException(String message) {
		super(message);
	}

	public UnsearchableMotifException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnsearchableMotifException(Throwable cause) {
		super(cause);
	}

	

}

package edu.soldelix.bglab.model;

/**
 * Thrown when an operation on a {@link CREModel} would result in a
 * very large amount of output.
 */
public class ExpansionTooLargeException extends Exception {

	/**
	 * Fixed serial version; change it only if the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;

	public ExpansionTooLargeException() {
		super();
	}

	public ExpansionTooLargeException(String message) {
		super(message);
	}

	public ExpansionTooLargeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExpansionTooLargeException(Throwable cause) {
		super(cause);
	}

}

package edu.soldelix.bglab.beam.web;

/**
 * Signals that a provided list of genes is invalid.
 */
public class InvalidGeneListException extends RuntimeException {

	/**
	 * Unchecked, so methods may throw it without declaring it. A fixed serial version keeps
	 * serialized instances readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an <code>InvalidGeneListException</code> with no detail
	 * message.
	 */
	public InvalidGeneListException() {
		super();
	}

	/**
	 * Constructs an <code>InvalidGeneListException</code> with the specified
	 * detail message.
	 * 
	 * @param message
	 *            the detail message.
	 */
	public InvalidGeneListException(String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * 
	 * <p>
	 * Note that the detail message associated with <code>cause</code> is
	 * <i>not</i> automatically incorporated into this exception's detail
	 * message.
	 * 
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause.
	 * 
	 */
	public InvalidGeneListException(final String message,
			final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message
	 * of <code>(cause==null ? null : cause.toString())</code> (which typically
	 * contains the class and detail message of <code>cause</code>).
	 * 
	 * @param cause
	 *            the cause. Allowed to be <code>null</code>.
	 */
	public InvalidGeneListException(final Throwable cause) {
		super(cause);
	}

}

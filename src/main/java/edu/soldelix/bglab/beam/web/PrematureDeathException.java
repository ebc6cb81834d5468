package edu.soldelix.bglab.beam.web;

/**
 * Unchecked, so it passes through methods that do not declare it.
 */
public class PrematureDeathException extends RuntimeException {

	/**
	 * A fixed serial version keeps serialized instances readable across compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a <code>PrematureDeathException</code> with no detail
	 * message.
	 */
	public PrematureDeathException() {
		super();
	}

	/**
	 * Constructs a <code>PrematureDeathException</code> with the specified
	 * detail message.
	 * 
	 * @param message
	 *            the detail message.
	 */
	public PrematureDeathException(String message) {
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
	public PrematureDeathException(final String message, final Throwable cause) {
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
	public PrematureDeathException(final Throwable cause) {
		super(cause);
	}

}

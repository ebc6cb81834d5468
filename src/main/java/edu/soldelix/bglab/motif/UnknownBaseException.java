package edu.soldelix.bglab.motif;

/**
 * Exception to be thrown when a base is encountered that is not recognized as being part
 * of a valid alphabet.
 *
 */
public class UnknownBaseException extends RuntimeException {
	/**
	 * Unchecked, so callers need not declare or catch it; the fixed serial version keeps
	 * serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;

	public UnknownBaseException() {
		super();
	}

	public UnknownBaseException(String message) {
		super(message);
	}

	public UnknownBaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnknownBaseException(Throwable cause) {
		super(cause);
	}
}

package edu.soldelix.bglab.io;

/**
 * Thrown when a gene or gene synonym is not recognized.
 *
 */
public class UnknownGeneException extends Exception {
    /**
     * Fixed serial version; change it only when the serialized form should become incompatible.
     */
    private static final long serialVersionUID = 1L;

    public UnknownGeneException() { }

    public UnknownGeneException(String message) {
        super(message);
    }

    public UnknownGeneException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownGeneException(Throwable cause) {
        super(cause);
    }

}

/*
 * Unchecked exception for input that breaks FASTA format. Its four constructors pass the message
 * and cause straight to RuntimeException.
 */
package edu.soldelix.bglab.io;

public class IllegalFastaFileException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalFastaFileException() {

    }

    public IllegalFastaFileException(String message) {

        super(message);
    }

    public IllegalFastaFileException(String message, Throwable cause) {

        super(message, cause);
    }

    public IllegalFastaFileException(Throwable cause) {

        super(cause);
    }

}

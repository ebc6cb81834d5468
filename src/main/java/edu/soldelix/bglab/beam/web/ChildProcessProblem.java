/*
 * Rebuilds a chain of throwables from text lines: a header line gives a message and a count of
 * trace lines that follow it, and any lines left after those become the cause, built the same way.
 */
package edu.soldelix.bglab.beam.web;

public class ChildProcessProblem extends Throwable {
	private static final long serialVersionUID = 1L;
	private final String[] stackTraceElements;

	public ChildProcessProblem(String[] errors) {
		this(errors, 0);
	}

	private ChildProcessProblem(String[] errors, int i) {
		// The message lies between the first character and the last ';'; for header "xboom;2" it
		// is "boom", and the next two lines are kept as trace entries.
		super(errors[i].substring(1, errors[i].lastIndexOf(";")));
		String stackTraceCount = errors[i].substring(errors[i]
				.lastIndexOf(";") + 1, errors[i].length());
		i++;
		stackTraceElements = new String[Integer.parseInt(stackTraceCount)];
		for (int j = 0; j < stackTraceElements.length; j++) {
			stackTraceElements[j] = errors[i++];
		}
		if (i < errors.length) {
			initCause(new ChildProcessProblem(errors, i));
		}
	}

	public String[] getReconstructedStackTrace() {
		return stackTraceElements;
	}

	@Override
	public String toString() {
		return getMessage();
	}
}

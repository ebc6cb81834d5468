/*
 * Stand-in for the argparser library's BooleanHolder, which no package registry serves: the
 * members GffToSql uses, written for this project.
 */
package argparser;

/**
 * Holds the boolean value of an option.
 */
public class BooleanHolder {

	/** The option's value. */
	public boolean value;

	/** Holds false until the option is matched. */
	public BooleanHolder() {
	}
}

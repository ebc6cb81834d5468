/*
 * Stand-in for the argparser library's StringHolder, which no package registry serves: the
 * members GffToSql uses, written for this project.
 */
package argparser;

/**
 * Holds the string value of an option.
 */
public class StringHolder {

	/** The option's value. */
	public String value;

	/** Holds null until the option is matched. */
	public StringHolder() {
	}

	/**
	 * @param value the default value
	 */
	public StringHolder(String value) {
		this.value = value;
	}
}

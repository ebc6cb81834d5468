/*
 * Stand-in for the argparser library's ArgParser, which no package registry serves: the members
 * GffToSql uses, written for this project. An option spec reads "-name[,-alias] %s #help" (%s a
 * string, %v a boolean that takes no value).
 */
package argparser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches command-line options to holders.
 */
public class ArgParser {

	/** Flag for matchAllArgs: print the error and exit on a malformed option. */
	public static final int EXIT_ON_ERROR = 1;

	private static final Pattern SPEC = Pattern.compile("\\s*(\\S+)\\s+%([sv])\\s*(?:#(.*))?");

	private final String synopsis;
	private final Map<String, Object> holders = new LinkedHashMap<>();
	private final List<String> help = new ArrayList<>();

	/**
	 * @param synopsis the first line of the help message
	 */
	public ArgParser(String synopsis) {
		this.synopsis = synopsis;
	}

	/**
	 * @param spec   names, conversion and help, e.g. "-db %s #database url"
	 * @param holder a StringHolder for %s, a BooleanHolder for %v
	 */
	public void addOption(String spec, Object holder) {
		Matcher m = SPEC.matcher(spec);
		if (!m.matches())
			throw new IllegalArgumentException("Bad option spec: " + spec);
		for (String name : m.group(1).split(","))
			holders.put(name, holder);
		help.add(m.group(1) + ("s".equals(m.group(2)) ? " <string>" : "") + "\t"
				+ (m.group(3) == null ? "" : m.group(3).trim()));
	}

	/**
	 * Sets the holders of the options found in args from idx on.
	 * 
	 * @param args
	 * @param idx
	 * @param exitFlags EXIT_ON_ERROR or 0
	 * @return the arguments that name no option, or null when there are none
	 */
	public String[] matchAllArgs(String[] args, int idx, int exitFlags) {
		List<String> unmatched = new ArrayList<>();
		for (int i = idx; i < args.length; i++) {
			Object holder = holders.get(args[i]);
			if (holder instanceof BooleanHolder)
				((BooleanHolder) holder).value = true;
			else if (holder instanceof StringHolder && i + 1 < args.length)
				((StringHolder) holder).value = args[++i];
			else if (holder != null) {
				String error = "option requires a value: " + args[i];
				if ((exitFlags & EXIT_ON_ERROR) != 0) {
					System.err.println(error + "\n" + getHelpMessage());
					System.exit(1);
				}
				throw new IllegalArgumentException(error);
			} else
				unmatched.add(args[i]);
		}
		return unmatched.isEmpty() ? null : unmatched.toArray(new String[0]);
	}

	/**
	 * Reads whitespace-separated arguments from a file ("..." keeps spaces, '#' starts a comment
	 * line) and puts them before args.
	 * 
	 * @param file
	 * @param args
	 * @return the file's arguments followed by args
	 * @throws IOException
	 */
	public static String[] prependArgs(File file, String[] args) throws IOException {
		List<String> all = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher("");
		for (String line : Files.readAllLines(file.toPath())) {
			if (line.trim().startsWith("#"))
				continue;
			m.reset(line);
			while (m.find())
				all.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		all.addAll(Arrays.asList(args));
		return all.toArray(new String[0]);
	}

	/**
	 * @return the synopsis and a line for each option
	 */
	public String getHelpMessage() {
		return synopsis + "\nOptions:\n  " + String.join("\n  ", help) + "\n";
	}
}

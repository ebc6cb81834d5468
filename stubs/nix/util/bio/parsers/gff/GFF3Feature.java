/*
 * Stand-in for the GFF3 feature parser that GffToSql uses, which no package registry serves: one
 * GFF3 line, written for this project.
 */
package nix.util.bio.parsers.gff;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One GFF3 feature line: nine tab-separated columns, the last holding key=value attributes.
 */
public class GFF3Feature {

	private final String[] columns;
	private final Map<String, String> attributes = new HashMap<>();

	/**
	 * @param line a GFF3 feature line
	 * @throws IllegalArgumentException when it has not nine columns
	 */
	public GFF3Feature(String line) {
		columns = line.split("\t");
		if (columns.length != 9)
			throw new IllegalArgumentException("Not a GFF3 feature line: " + line);
		for (String attribute : columns[8].split(";")) {
			int eq = attribute.indexOf('=');
			if (eq > 0)
				attributes.put(attribute.substring(0, eq).trim(),
						URLDecoder.decode(attribute.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
		}
	}

	/** @return the seqid column */
	public String getSeqId() {
		return columns[0];
	}

	/** @return the type column */
	public String getType() {
		return columns[2];
	}

	/** @return the start column */
	public long getStart() {
		return Long.parseLong(columns[3]);
	}

	/** @return the end column */
	public long getEnd() {
		return Long.parseLong(columns[4]);
	}

	/** @return the strand column: "+", "-", "." or "?" */
	public String getStrand() {
		return columns[6];
	}

	/** @return the ID attribute */
	public String getId() {
		return attributes.get("ID");
	}

	/** @return the Name attribute */
	public String getName() {
		return attributes.get("Name");
	}

	/** @return the topology attribute, e.g. "linear" or "circular" */
	public String getTopology() {
		return attributes.get("topology");
	}
}

/*
 * Writes a group's genes as a FASTA file for manual inspection. writeFASTA splits the group
 * sequence at '$' separators and writes each gene under a header. The header is a running
 * "unknown" number when gene lengths are unequal, and otherwise the gene ID that the genomic
 * finder reports at the gene's position in the genomic sequence. run calls writeFASTA with the
 * current scorer and writes to fileRoot + testID + ".FASTA".
 */
package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.score.GroupScorer;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Make FASTAs for inspection manually
 *
 */
public class FASTAdriver extends BeamDriver {

	public static void writeFASTA(GroupScorer groupScorer, String outputFileName)
			throws IOException {
		Writer out = new BufferedWriter(new FileWriter(new File(outputFileName)));
		String groupSequence = groupScorer.getMotifFinder()
				.getSequence();
		String genomicSequence = groupScorer
				.getGenomicMotifFinder().getSequence();
		int geneLength = groupScorer.getMotifFinder()
				.getInternalGeneLength();
		boolean unequalGeneLengths = geneLength == MotifFinder.UNEQUAL_GENE_LENGTHS;
		int stop = -1;
		int count = 0;
		// Each gene is the text up to the next '$'; text after the last '$' is not written, and a
		// '$' at index 0 ends the loop at once because the test is > 0.
		for (int start = 0; (stop = groupSequence.indexOf('$', start)) > 0; start = stop + 1) {
			String gene = groupSequence.substring(start, stop);
			// With unequal gene lengths the header is a counter, giving "unknown1", "unknown2" and
			// so on.
			if (unequalGeneLengths)
				out.write("> unknown" + ++count + "\n");
			else
				// NB!!! this assumes contiguous genomic level motif finder
				out.write(">"
						+ groupScorer
								.getGenomicMotifFinder()
								.getGeneIDOf(
										genomicSequence.indexOf(gene)) + "\n");
			out.write(gene + "\n");
		}
		out.close();
	}

	public FASTAdriver(String testID, UberProperties properties)
			throws UnknownGeneException {
		super(testID, properties);
	}

	public FASTAdriver(String testID, UberProperties properties,
			int[] whichGeneIDs) {
		super(testID, properties, whichGeneIDs);
	}

	@Override
	public void run() {
		Print.println("MY ID IS " + testID);

		try {
			writeFASTA((GroupScorer) scorer, fileRoot + testID + ".FASTA");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

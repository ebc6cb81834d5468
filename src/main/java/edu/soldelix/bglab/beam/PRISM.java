/*
 * Command-line entry point for PRISM. parse starts from the default properties and fixes the
 * sequence source, ambiguizer, scorer and output settings. It then applies flag/value pairs, takes
 * the last argument as the group sequence id, checks the data directory and builds a BeamDriver.
 * execute either lists where a given motif matches (-l) or runs the beam search. Results go to
 * destn, or to standard output when destn is "-". Usage help exits with -2, and errors print a
 * message and exit with -1.
 */
package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileWriters;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifInstance;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.File;
import java.io.IOException;

/**
 * Extremely simple driver for an out of the box installation of PRISM.<br>
 * Configures Prism settings before running.
 */
public class PRISM {
	/**
	 * Output file for results; the value "-" prints them to standard output instead.
	 */
	private String destn = "prism_results.txt";
	private BeamDriver driver;
	/**
	 * Set by -l; when non-null, execute lists the motif's matches instead of running the search.
	 */
	private String testMotif;

	/**
	 * The entry point for PRISM invocations.
	 */
	public static void main(String[] args) {
		PRISM prism = new PRISM(args);
		prism.execute();
	}

	private PRISM(String[] args) {
		parse(args);
	}

	private void execute() {
		try {
			if (testMotif != null)
				runTestMotif();
			else
				runPrism();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}

	private void parse(String[] args) {
		UberProperties props = new UberProperties(UberProperties.DEFAULT_PROPERTIES);
		props.setProperty("seq.group.source", "fastaFile");
		props.setProperty("ambiguizer.method", "LO");
		props.setProperty("scorer.id", "OccurrenceScorer");
		props.setProperty("driver.run.bipartites", "false");
		props.setProperty("out.test.id", "prism_result");
		props.setProperty("out.root", ".");

		// With no arguments, or a single argument starting with -h, only usage is printed.
		if (args.length == 0
				|| (args.length == 1 && args[0].startsWith("-h"))) {
			printUsage();
			System.exit(-2);
		}
		// Flags are read as pairs up to the last argument, which is kept for the source file. -u
		// takes no value, so i-- makes the next step advance by one: for "-u -o out.txt seqs.fa",
		// i goes 0, then 1 for -o, then stops at 3.
		for (int i = 0; i < args.length - 1; i += 2)
			if (args[i].equals("-b") || args[i].equals("-background"))
				props.setProperty("seq.id", args[i + 1]);
			else if (args[i].equals("-d") || args[i].equals("-directory")) {
				// The directory must contain genomes/; the global root becomes the parent of the
				// given path, so "/opt/prism/data" sets "/opt/prism".
				File dir = new File(args[i + 1] + "/genomes");
				if (dir.isDirectory())
					GlobalParams.setRoot(dir.getParentFile().getParent());
				else {
					System.err.println(args[i + 1]
							+ " is not valid. Please supply the path to "
							+ "the data directory containing genomes/ and objs/");
					System.exit(-1);
				}
			} else if (args[i].equals("-l") || args[i].equals("-list"))
				testMotif = args[i + 1];
			else if (args[i].equals("-h") || args[i].equals("-help")) {
				printUsage();
				System.exit(-2);
			} else if (args[i].equals("-o") || args[i].equals("-out"))
				destn = args[i + 1];
			else if (args[i].equals("-u") || args[i].equals("-unfiltered")) {
				props.setProperty("filter.name", "none");
				i--;
			} else {
				Print.errln("Unknown flag: " + args[i]);
				System.exit(-1);
			}

		// The last argument is always taken as the group sequence id, whatever the flags before
		// it.
		props.setProperty("seq.group.id", args[args.length - 1]);
		// The objects directory is checked after -d may have changed the root, so a valid -d also
		// satisfies this check.
		if (!new File(GlobalParams.objFileRoot()).isDirectory()) {
			System.err
					.println("Please make sure you run PRISM from within the PRISM directory or\n"
							+ "supply the full path of the data directory using the -d [dir] flag.");
			System.exit(-1);
		}
		try {
			driver = new BeamDriver("prism_result", props);
			driver.setVerboseSave(false);
		} catch (Exception e) {
			// Follows the cause chain to the innermost exception so the user sees its message
			// rather than a wrapper's.
			Throwable cause = e;
			while (cause.getCause() != null)
				cause = cause.getCause();
			System.err.println(cause.getMessage());
			System.exit(-1);
		}
	}

	private void printResults(Object[] result) throws IOException {
		Print.allowUnforcedPrints();
		if (destn.equals("-"))
			Print.printArray(result);
		else
			FileWriters.writeFile(result, destn);
	}

	private void printUsage() {
		System.out.println("USAGE:\n\tPRISM [OPTIONS] source_file");
		System.out
				.println("\nRuns PRISM on the source_file. source_file must be a fasta\n"
						+ "\t\tfile containing sequences thought to contain similar motifs.\n"
						+ "\t\tThe results are either placed in prism_result.txt or in the file\n"
						+ "\t\tspecified by the -o option. The -l option changes the behavior\n"
						+ "\t\tso that a motif is searched against the sequences in source_file\n"
						+ "\t\tand the locations are reported.");
		System.out.println("\nOPTIONS");
		System.out
				.println("\n\t-b[ackground] filename -- Specify a file to use for estimating\n"
						+ "\t\tthe background distribution. This file must be in ./data/genomes/\n"
						+ "\t\tand have one sequence per line. FastA-formated sequences\n"
						+ "\t\tare not allowed. For best results, use as many sequences as\n"
						+ "\t\tpossible from similar regions to the ones of interest. The default\n"
						+ "\t\tis 800bp upstream of 6131 yeast genes.");
		System.out
				.println("\n\t-d[irectory] directory -- If the java VM is not initiated from within\n"
						+ "\t\tthe PRISM directory, the path of the data directoy must be specified\n"
						+ "\t\tusing this flag. The path may be relative or absolute.");
		System.out
				.println("\n\t-l[list] motif -- Instead of running PRISM, the given motif\n"
						+ "\t\twill be checked against the sequences in the source_file and\n"
						+ "\t\tthe output file will include a list of the positions where\n"
						+ "\t\tthe motif is found. Each line of the output is of the form\n"
						+ "\t\tgeneID, position, strand, sequence, where geneID is one of\n"
						+ "\t\t1..N of the sequences in the source_file, position is a negative\n"
						+ "\t\tnumber counting from the right end of the geneID (starting with -1),\n"
						+ "\t\tstrand is either + or - and sequence is the actual sequence that\n"
						+ "\t\tmatched the motif. If a motif does not have a flag, it is searched\n"
						+ "\t\ton both strands. Flagged motifs are of the form aacgtc,r or aacgtc,R,\n"
						+ "\t\twhere 'r' indicates only the top strand should be searched,\n"
						+ "\t\tand 'R' indicates both strands should be searched.");
		System.out
				.println("\n\t-o[ut] filename -- The name of the file where the results\n"
						+ "\t\twill be placed.");
		System.out
				.println("\n\t-u[nfiltered] -- By default, the final results are filted to\n"
						+ "\t\tremove motifs that substantially overlap in the source_file\n"
						+ "\t\tsequences so that only the higher scoring of two overlapping\n"
						+ "\t\tmotifs is reported. This flag turns off this filtering.");
	}

	private void runPrism() throws Exception {
		Motif[] result = driver.runBeamPlus();
		printResults(result);
	}

	private void runTestMotif() throws Exception {
		Motif m;
		// A comma after at least one character selects the flagged form such as aacgtc,r, handled
		// by parseMotif; otherwise the whole string is the motif.
		if (testMotif.indexOf(",") > 0)
			m = Motif.parseMotif(testMotif, Alphabet.FULL);
		else
			m = new Motif(testMotif, true, Alphabet.FULL);

		// Matches are searched in the group motif finder that the driver's scorer built from the
		// source file.
		MotifInstance[] hits = SearchUtils.getMotifInstances(m, driver
				.getScorer().getMotifFinder());
		printResults(hits);
	}
}

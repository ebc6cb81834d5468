package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.Stopwatch;
import edu.soldelix.bglab.util.ThreadDriver;
import edu.soldelix.bglab.util.UberProperties;

import org.apache.log4j.Logger;

/**
 *  Flags are used to enter parameters and their values after the command. Flag names are 
 *  made up of the parameter name and other components. For the specific parameters, see params/default.param.
 *  
 *  Order doesn't matter for flags that set parameters, but later parameters overwrite
 *  earlier ones, so later settings are more important.
 *  
 *  The parameters that should be set are those that point to other basic parameters and those
 *  that are naturally based on command line input, as opposed to some configuration file
 *  (e.g. id's are set this way).
 *  
 *  Special flags take zero or one arguments (e.g. -f means force other drivers to continue
 *  when one encounters an error).
 *  
 *  The lack of a particular flag means the assumed value in the default properties is used
 *  (this prevents redundant flags from being used).
 *  
 */
public class Scope {

    /**
     * Maps each command-line flag, with its leading dash, to the property name it sets. A flag not
     * in this table is rejected by parseCommands.
     */
    static private UberProperties clHash = new UberProperties();

    static Logger logger = Logger.getLogger(Scope.class);

    static {
	clHash.put("-id", "out.test.id");
	clHash.put("-si", "seq.id");
	clHash.put("-sgl", "seq.gene.length");
	clHash.put("-sgi", "seq.group.id");
	clHash.put("-sgs", "seq.group.source");
	clHash.put("-sgm", "seq.group.master");
	clHash.put("-t", "driver.thread.count");
	clHash.put("-did", "driver.id");
	clHash.put("-dbsbc", "driver.biological.summary.beam.count");
	clHash.put("-dbsac", "driver.biological.summary.ambiguizer.count");
	clHash.put("-drb", "driver.run.beam");
	clHash.put("-drbp", "driver.run.bipartites");
	clHash.put("-drbpr", "driver.run.bipartite.reconstructor");
	clHash.put("-drbpLO", "driver.run.bipartite.LO");
	clHash.put("-bpLOc", "bipartite.LO.count");
	clHash.put("-bprc","bipartite.reconstruct.count");
	clHash.put("-smki", "seq.motifs.known.id");
	clHash.put("-sgmm", "seq.group.motif.master");
	clHash.put("-scorer", "scorer.id");
	clHash.put("-spu", "scorer.prior.use");
	clHash.put("-finder", "finder.id");
	clHash.put("-ovrlp", "finder.discard.overlaps");
	clHash.put("-root", "out.root");
	clHash.put("-file", "out.file");
	clHash.put("-opw", "out.progress.write");
	clHash.put("-testVal", "out.sum.test.value");
	clHash.put("-fn","filter.name");
	clHash.put("-ft", "filter.timing.ambiguizer.before");
	clHash.put("-fms", "filter.score.min");
	clHash.put("-fom", "filter.overlap.min");
	clHash.put("-fpbm", "filter.phi.beam.min");
	clHash.put("-fpam", "filter.phi.amb.min");
	clHash.put("-fpbpm", "filter.phi.bipartite.min");
	clHash.put("-fprm", "filter.phi.relaxed.min");
	clHash.put("-fam", "filter.ambiguizer.phi");
	clHash.put("-amb", "ambiguizer.method");
	clHash.put("-arbwi", "ambiguizer.reconstruct.beam.width.init");
	clHash.put("-arbw", "ambiguizer.reconstruct.beam.width");
	clHash.put("-bmlmin", "beam.motif.length.min");
	clHash.put("-bmlmax", "beam.motif.length.max");
	clHash.put("-bce", "beam.motif.growth.bidirectional");
	clHash.put("-bgcm", "beam.group.count.min");
	clHash.put("-bw", "beam.width");
	clHash.put("-brs", "beam.return.size");
	clHash.put("-bbnmin", "beam.bipartite.ncount.min");
	clHash.put("-bbnmax", "beam.bipartite.ncount.max");
	clHash.put("-bbmlmin", "beam.bipartite.motif.length.min");
	clHash.put("-bdob", "beam.discard.overlaps.before");
	clHash.put("-dbsbc", "driver.biological.summary.beam.count");
	clHash.put("-dbsac", "driver.biological.summary.ambiguizer.count");
	clHash.put("-dbsbpc", "driver.biological.summary.bipartite.count");
	clHash.put("-numscored", "driver.biological.summary.best.count");

    }

    /**
     * Prints the error to stderr and the stack trace to both stdout and stderr. It exits with
     * status 1 unless force is true; with force it returns, and the caller goes on.
     */
    private static void driverError(Throwable t, boolean force) {
	System.err.println("******  SCOPE ran into trouble:  ******\n");
	System.err.println(t);
	t.printStackTrace(System.out);
	t.printStackTrace(System.err);

	if (!force) {
	    System.exit(1);
	}
    }

    /**
     * @param properties
     *            A properties object from which to configure the drivers
     * @return An array of drivers to use, configured for the given group source
     * @throws Exception
     *             which must pass back up the stack
     */
    public static BeamDriver[] getDrivers(UberProperties properties) throws Exception {
	// Each path is the root string joined directly to the property value, with no separator added
	// between them.
	String geneFileRoot = GlobalParams.geneFileRoot();
	String masterGroupFile = geneFileRoot + properties.getProperty("seq.group.master");
	// If seq.group.source is unset, sourceType is null and the first equals call throws
	// NullPointerException. main then treats that as a fatal error.
	String sourceType = properties.getProperty("seq.group.source");
	String geneIDFile = geneFileRoot + properties.getProperty("seq.genes.names.master");
	String groupID = properties.getProperty("seq.group.id");
	String testID = properties.getProperty("out.test.id");

	BeamDriver[] drivers = null;

	// A group or fasta file gives a single driver named by out.test.id, not by the group id.
	if (sourceType.equals("groupFile") || sourceType.equals("fastaFile")) {
	    if (groupID == null || groupID.length() == 0) {
		throw new IllegalArgumentException("you must specify a group or fasta file using the -sgi flag");
	    }
	    drivers = new BeamDriver[] { BeamDriverFactory.buildBeamDriver(testID, properties) };
	} else if (sourceType.equals("keyFile")) {
	    if (groupID == null || groupID.length() == 0) {
		throw new IllegalArgumentException("you must specify a group key file using the -sgi flag");
	    }
	    String keyFile = geneFileRoot + groupID;
	    Print.println("using the following keyFile: " + keyFile);
	    drivers = BeamDriverFactory.buildBeamDrivers(properties, keyFile);
	} else if (sourceType.equals("key")) {
	    int[] keySet = null;
	    Print.println("searching for key " + groupID + " in " + masterGroupFile);
	    if (groupID == null || groupID.length() == 0) {
		throw new IllegalArgumentException("you must specify a group key using the -sgi flag");
	    }
	    keySet = FileReaders.readGenes(masterGroupFile, groupID, geneIDFile);
	    drivers = new BeamDriver[] { BeamDriverFactory.buildBeamDriver(groupID, properties, keySet) };
	} else {
	    throw new IllegalArgumentException("you must specify a valid group source type: "
		    + "key, keyFile, groupFile or fastaFile. " + sourceType + " is not valid.");

	}

	return drivers;
    }

    public static void main(String[] args) {
	UberProperties properties = parseCommands(args);
	properties.logInit();
	// Any count above 1 hands all drivers to ThreadDriver. A count of 1 or less runs them one
	// after another on this thread.
	int numThreads = properties.getIntProperty("driver.thread.count");

	boolean force = properties.getBooleanProperty("driver.force");
	Stopwatch timer = new Stopwatch();

	/*
	 * This try block is for IO activity. When an error occurs, we want to
	 * bomb out, as the program can do nothing productive, (the kind of thing
	 * that cannot be handled with a force parameter)
	 */
	BeamDriver[] drivers = null;
	// Anything that escapes here, including a failure in getDrivers, always exits with status 1,
	// whatever -f says.
	try {

	    drivers = getDrivers(properties);

	    /*
	     * driver running proper.
	     */
	    if (numThreads > 1) {
		// One catch covers every thread. With -f the error is reported and control goes on to the
		// timing line, but drivers are not resumed one by one as in the serial loop.
		try {
		    ThreadDriver.runThreads(drivers, numThreads);
		} catch (Throwable t) {
		    driverError(t, force);
		}
	    } else {
		// with force set, the remaining drivers still run if one fails.
		for (BeamDriver d : drivers) {
		    try {
			d.run();
		    } catch (Throwable t) {
			driverError(t, force);
		    }
		}
	    }
	    // This is also reached after reported failures when -f is set.
	    System.err.println("Total running time for all drivers: " + timer.getElapsedTime());

	} catch (Throwable t) {
	    driverError(t, false);
	}

    }

    /**
     * Arguments are read left to right, and a later setting of the same property replaces an
     * earlier one. For example, -bw 5 -bw 8 leaves beam.width at 8. Any flag that takes a value
     * moves i past that value.
     */
    public static UberProperties parseCommands(String[] args) {
	UberProperties properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES);
	String property, value;
	/*
	 * By default, if driver threads run into trouble, we force the program
	 * to stop.
	 */
	properties.setProperty("driver.force", "false");

	for (int i = 0; i < args.length; i++) {
	    try {
				
		if (args[i].equals("-h")) {
					
		    printHelp();
		    System.exit(0);
		} else if (args[i].equals("-f")) {
		    properties.setProperty("driver.force", "true");
		} else if (args[i].equals("-pf") || args[i].equals("-org")) {
			// the next token is the parameter file, with the root added on;
			// the old properties become the defaults.
			if (i + 1 >= args.length || args[i + 1].startsWith("-")) {
			    // A following token that starts with "-" counts as a missing argument.
			    throw new IllegalArgumentException();
			}
			
			// Properties set so far become defaults under the file's values. So flags given before
			// -pf are overridden by the file, while flags given after it override the file.
			properties = new UberProperties(properties,
				GlobalParams.paramFileRoot() + args[++i]);
		} else {

		    // this command is a flag followed by an argument for the
		    // flag.
		    property = (String) clHash.get(args[i]);// key

		    // An unknown flag prints help and exits with status 1 without reading further
		    // arguments.
		    if (property == null) {
			System.err.println("Unknown flag: " + args[i]);
			printHelp();
			System.exit(1);
		    }
		    // Values cannot start with "-", so a negative number such as -bw -1 is reported as a
		    // missing argument.
		    if (i + 1 >= args.length || args[i + 1].startsWith("-")) {
			throw new IllegalArgumentException();
		    }
		    value = args[++i]; // the value MUST follow flag
		    
		    properties.setProperty(property, value);	
		}
	    } catch (IllegalArgumentException e) {
		// i has not been advanced yet, so args[i] here is still the flag itself.
		printHelp();
		System.err.println("Flag " + args[i] + " is missing its argument.");
		e.printStackTrace(System.err);
		System.exit(1);
	    }
	}

	// Prints both the raw arguments and the merged properties that the run will use.
	Print.println("Command-line parameters:");
	Print.printArray(args);

	Print.println(properties);
	return properties;

    }

    private static void printHelp() {
	String help = "Use -artificial to specify that this is an artificial test set and these names\n"
		+ "will be automatically generated for you. The properties are specified in a .param file\n"
		+ "which is in the ./params/ directory.\n\n"
		+ "Command line flags are used to set properties in the order that they are listed.\n"
		+ "The following mapping shows the flag to parameter mapping. For a description of these params,\n"
		+ "See ./params/default.param\n"
		+ "COMMANDS:\n"
		+ " -artificial\tTakes an optional string. Identifies this run as being done on a test set,\n"
		+ "\t\twhich means the seq id, group id, and known motifs id will be automatically\n"
		+ "\t\tset based on the -id flag.\n"
		+ " -org -pf\tThese synonyms set the params file. The file is assumed to be in the ./params\n"
		+ "\t\tdirectory. It is assumed that there is a params file for each organism\n"
		+ " -f\t\tIf a driver encounters an error, the others are not affected. Only works if single-threaded.\n\n"
		+ "The following is the mapping of flags to param file parameter names:\n";
	// The flag table is appended in whatever form its toString gives.
	help = help + clHash.toString();
	Print.println(help);
    }

}

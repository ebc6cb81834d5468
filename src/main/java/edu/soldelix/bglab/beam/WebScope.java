/*
 * Reads command-line flags into a properties object built on the defaults, then builds one
 * WebDriver from the e-mail address, query genes and full properties and runs it once. main calls
 * parseCommands first, so every flag, including a params file named by -pf or -org, is applied
 * before the driver exists. The static clHash table, filled once when the class loads, maps each
 * ordinary flag to its property name; parseCommands looks flags up in it and printHelp prints it.
 * An IOException or UnknownGeneException from building or running the driver is printed, and main
 * then returns.
 */
package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.beam.web.WebDriver;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.IOException;

import org.apache.log4j.Logger;

/** <p>Command-line entry point that runs a single WebDriver on the query genes
 * and e-mail address given in the properties.
 * </p>
 * 
 * @see Scope
 * 
 */
public class WebScope {
	  /**
	   * Any flag that is not -h, -f, -pf or -org must have an entry here; parseCommands ends the
	   * program on a flag it cannot find, so a new property is only settable from the command line
	   * once it is added.
	   */
	  static private UberProperties clHash = new UberProperties();  

	  static Logger logger = Logger.getLogger(WebScope.class);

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
	    // email-specific fields
	    clHash.put("-eft", "email.file.title");
	    clHash.put("-ea", "email.address");
	    clHash.put("-qg", "query.genes");
	    clHash.put("-emp", "email.max.printout");
	    clHash.put("-emss", "email.min.sig.score");
	  }

	  public static void main(String[] args) {
	    UberProperties properties = parseCommands(args);
	    properties.logInit();
		    
		try {
			// Both values are read after all flags are parsed, so the last flag or params file on
			// the line that set them wins.
			WebDriver currDriver = new WebDriver("CommandLine", properties.getProperty("email.address"), properties, properties.getProperty("query.genes"));
		    currDriver.run();
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (UnknownGeneException e) {
			e.printStackTrace();
		}

	   
	  }


	  public static UberProperties parseCommands(String[] args) {
	    // Starting from the defaults means any property with no flag keeps its default value.
	    UberProperties properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES);

	    String property, value;
	    /*
	     * By default, if driver threads run into trouble, we force the program to stop.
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
	          // The params file must be the next token and must not begin with "-"; otherwise the
	          // catch below prints help and exits with status 1.
	          if (i + 1 >= args.length || args[i + 1].startsWith("-")) {
	            throw new IllegalArgumentException();
	          } else {
	            // Replaces the whole properties object with one built from the current one and the
	            // file under the params root, so flags later on the line are set on the new
	            // object; "-pf yeast.param" loads paramFileRoot() + "yeast.param".
	            properties = new UberProperties(properties, GlobalParams.paramFileRoot() + args[++i]);
	          }
	        } else {
	          property = (String) clHash.get(args[i]);
	          System.out.println(args[i]);
	          
	          // An unknown flag exits here with status 1 and never reaches the catch below.
	          if (property == null) {
	            System.err.println("Unknown flag: " + args[i]);
	            printHelp();
	            System.exit(1);
	          } 
	            // Any value beginning with "-" counts as missing, so "-t -1" is rejected as a flag
	            // without its argument.
	            if (i + 1 >= args.length || args[i + 1].startsWith("-")) {
	              throw new IllegalArgumentException();
	            }
	            // Advancing i here skips the value, so the loop's own increment lands on the next
	            // flag: for "-t 4 -f", i goes 0 to 1 here, then 2.
	            value = args[++i];
	           
	            properties.setProperty(property, value);
              
	        }
	        
	      }
	      catch (IllegalArgumentException e) {
	        printHelp();
	        // i has not been advanced when the exception is thrown, so args[i] names the flag that
	        // lacked a value.
	        System.err.println("Flag " + args[i] + " is missing its argument.");
	        e.printStackTrace(System.err);
	        System.exit(1);
	      }
	    }
	    
	    // Reached only when no flag caused an exit, and prints the final merged properties.
	    Print.println("Command-line parameters:");
	    Print.printArray(args);
	    Print.println(properties);
	    return properties;
	  }

	  private static void printHelp() {
	    String help = 
	      "Use -artificial to specify that this is an artificial test set and these names\n" +
	      "will be automatically generated for you. The properties are specified in a .param file\n" +
	      "which is in the ./params/ directory.\n\n" +
	      "Command line flags are used to set properties in the order that they are listed.\n" +
	      "The following mapping shows the flag to parameter mapping. For a description of these params,\n" +
	      "See ./params/default.param\n"+
	      "COMMANDS:\n" +
	      " -artificial\tTakes an optional string. Identifies this run as being done on a test set,\n" +
	      "\t\twhich means the seq id, group id, and known motifs id will be automatically\n" +
	      "\t\tset based on the -id flag.\n" +
	      " -org -pf\tThese synonyms set the params file. The file is assumed to be in the ./params\n" +
	      "\t\tdirectory. It is assumed that there is a params file for each organism\n" +
	      " -f\t\tIf a driver encounters an error, the others are not affected. Only works if single-threaded.\n\n" +
	      "The following is the mapping of flags to param file parameter names:\n";  
	    // The mapping is printed in whatever form clHash's toString gives, so its order follows
	    // that object rather than the put calls above.
	    help += clHash.toString();
	    Print.println(help);
	  }
}

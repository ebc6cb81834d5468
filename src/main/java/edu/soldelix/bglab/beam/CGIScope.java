package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.IllegalFastaFileException;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.util.MiscUtils;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.Stopwatch;
import edu.soldelix.bglab.util.UberProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class CGIScope {
	/**
	 * Captures the leading digits of the job id variable, so "12345.node7" becomes "12345"; a
	 * value that does not start with a digit fails the match and is kept whole.
	 */
	private static Pattern jobIDRegEx = Pattern.compile("^([0-9]+).*");
	/**
	 * Maps each command line flag to the property key it sets; every flag listed here takes the
	 * next argument as its value.
	 */
	private static UberProperties clHash = new UberProperties(); // command line properties table
	// helper method for exception stack trace capture
	public static String getStackTrace(Throwable aThrowable) {
	    Writer result = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(result);
	    aThrowable.printStackTrace(printWriter);
	    return result.toString();
	}


	static {
		clHash.put("-findExtra", "find.extra.genes");
		clHash.put("-id", "out.test.id");
		clHash.put("-regexSearchThreshold", "regexSearchThreshold");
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
		clHash.put("-dra", "driver.run.ambiguizer");
		clHash.put("-drbp", "driver.run.bipartites");
		clHash.put("-drbpr", "driver.run.bipartite.reconstructor");
		clHash.put("-drbpLO", "driver.run.bipartite.LO");
		clHash.put("-bpLOc", "bipartite.LO.count");
		clHash.put("-bprc", "bipartite.reconstruct.count");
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
		clHash.put("-fn", "filter.name");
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
		clHash.put("-eft", "email.file.title");
		clHash.put("-ea", "email.address");
		clHash.put("-es", "email.subject");
		clHash.put("-eo", "email.organism");
		clHash.put("-eam", "email.analysis.mode");
		clHash.put("-qg", "query.genes");
		clHash.put("-emp", "email.max.printout"); // Max printout and min sig score limit what is printed to email results
		clHash.put("-emss", "email.min.sig.score");
		clHash.put("-ofx", "output.file.xml");
		clHash.put("-oft", "output.file.txt");
		clHash.put("-oje", "output.jobid.env"); // environment variable from whom to get job id
		clHash.put("-motifs", "output.motifs.required");
		clHash.put("-overrideParamFile", "overrideParamFile");
		clHash.put("-server", "server");
		clHash.put("-onlyForcedMotifs", "output.motifs.exclusively");
	}

	public static UberProperties properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES);
	public static Properties scopeProperties = UberProperties.loadPropertiesFile("scope.properties");
	private static StringBuffer overriddenParameters = null;

	public static Stopwatch globalTimer = new Stopwatch();
	private static final int DBRESULT_SUCCESS = 1;		// Job finished successfully
	private static final int DBRESULT_MISSINGGENES = 2;	// Input query had missing genes
	private static final int DBRESULT_UNSPECIFIEDERROR = 3;	// Unkown error
	private static final int DBRESULT_INVALIDFASTA = 5;	// Input fasta/gene sequences were invalid

/***** Run Application Code *******/
	public static void main(String[]args) {
		globalTimer = new Stopwatch();
		Print.println("CGIScope called with arguments: " + Arrays.toString(args));

		// Flags are applied first and the override file second, so the override file's values win
		// over anything given on the command line.
		parseCommands(args);
		if (properties.getProperty("overrideParamFile") != null) {
			overrideDefaultParams(properties.getProperty("overrideParamFile"));
		}

		properties.logInit();
		System.out.println("---------- All system properties ----------");
		System.getProperties().list(System.out);

		String jobIDEnvironmentVariableName = properties.getProperty("output.jobid.env");
		String jobID = "";
		if (jobIDEnvironmentVariableName != null) {
			jobID = System.getenv(jobIDEnvironmentVariableName);
			if (jobID == null) {
				// An empty job id still flows into file names, the mail subject and the log update
				// below.
				jobID = ""; // If -oje set, but variable not defined, don't use anything.
			} else {
				Matcher matcher = jobIDRegEx.matcher(jobID);
				if (matcher.matches()) {
					jobID = matcher.group(1);  // extract leading digits
				}
		}
		}
		// Must be set before the driver is built, because the driver receives this same properties
		// object.
		properties.setProperty("output.jobid", jobID);
		// Runs outside the try block, so a missing or malformed seq.organism ends main before any
		// log database update.
		storeSpeciesAndSearchType();
			// Print properties to screen.
		System.out.println("---------- All CGIScope.properties ----------");
		properties.list(System.out);
		System.out.println("---------- All Environment variables ----------");
		Map<String, String> variables = System.getenv();
		for (Map.Entry<String, String> entry : variables.entrySet()) {
		      String name = entry.getKey();
		      String value = entry.getValue();
		      System.out.println(name + "=" + value);
	    }

		boolean jobFailed = false;
		try {  // Try to catch all exceptions to report them to user.
			CGIDriver driver = new CGIDriver("CGIDriver", properties);
			driver.runBeamPlus();


				// Email results
			String emailAddress = properties.getProperty("email.address");
			// beam.userevcomp true gives "SCOPE", false gives "rSCOPE"; the name is reused in the
			// subject, the result link and the sender address.
			String whichProgramScopeOrRScope = properties.getBooleanProperty("beam.userevcomp") ? "SCOPE" : "rSCOPE";
			// A root directory named "dev" gives for example "SCOPE-dev".
			if (new File(GlobalParams.root()).getName().equals("dev")) {
				whichProgramScopeOrRScope += "-dev";
			}
			String subject = whichProgramScopeOrRScope + " Job";
			if (jobID != null) {
				subject += " #" + jobID;
			}
			if (properties.getProperty("email.subject") != null) {
				subject += ' ' + properties.getProperty("email.subject");
			}

			File txtOutputFile = null;
			File xmlOutputFile = null;

			String txtOutput = properties.getProperty("output.file.txt");
			// A text file is also built when only an email address is given, because the mail
			// attaches both outputs.
			if (txtOutput != null || emailAddress != null) {
				if (txtOutput == null) {
					if (properties.getProperty("output.file.xml") != null) {
						// Derives the text name from the XML name, e.g. "out/JID.xml" with job 123
						// becomes "out/123.txt", and "out/res.xml" becomes "out/res.txt".
						txtOutputFile = new File(properties.getProperty("output.file.xml").replace("JID", jobID).replaceFirst("(\\.xml)?$", ".txt"));
					} else {
						// File.createTempFile wants a prefix of three characters or more, and the
						// job id may be empty.
						txtOutputFile = File.createTempFile("job" + jobID, ".txt");
					}
				} else {
					if (jobID != null) {
						txtOutput = txtOutput.replace("JID", jobID);
					}
					txtOutputFile = new File(txtOutput);
				}
				String baseName = txtOutputFile.getName();
				// The zip file gets ".zip" appended, e.g. "123.txt" becomes "123.txt.zip", while
				// the entry inside keeps the name "123.txt".
				txtOutputFile = new File(txtOutputFile + ".zip");  // Store results as .zip files
				// Only outputs without a configured name are temporary; named output files are
				// kept after exit.
				if (txtOutput == null) {
					txtOutputFile.deleteOnExit();
				}
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(txtOutputFile));
				out.putNextEntry(new ZipEntry(baseName));
				driver.outputResultsAsText(out);
				// The entry is closed before the stream so the zip directory is written after the
				// last entry.
				out.closeEntry();
				out.close();
			}
		
			String xmlOutput = properties.getProperty("output.file.xml");
			if (xmlOutput != null || emailAddress != null) {
				if (xmlOutput == null) {
					xmlOutputFile = File.createTempFile("job" + jobID, ".xml");
					xmlOutputFile.deleteOnExit();
				} else {
					if (jobID != null) {
						xmlOutput = xmlOutput.replace("JID", jobID);
					}
					xmlOutputFile = new File(xmlOutput);
				}
				String baseName = xmlOutputFile.getName();
				xmlOutputFile = new File(xmlOutputFile + ".zip"); // ditto
				if (xmlOutput == null) {
					xmlOutputFile.deleteOnExit();
				}
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(xmlOutputFile));
				out.putNextEntry(new ZipEntry(baseName));
				driver.outputResultsAsXML(out);
				out.closeEntry();
				out.close();
			}
	
			// Both zip files exist at this point, because each block above runs whenever an email
			// address is set.
			if (emailAddress != null) {
				String server =  properties.getProperty("server");
				if (server == null) {
					server = "scope-server.example";
				}
				StringBuilder message = new StringBuilder();
				if (jobID != null) {
					message.append(subject);
					message.append(" is complete.\n\n");
					message.append("Graphical " + whichProgramScopeOrRScope + " output will be available for the next 5 days at: "
							+ "http://" + server + "/" + whichProgramScopeOrRScope.toLowerCase() + "/results.php?jobid=");
					message.append(jobID);
					message.append("\n\nResults formatted as text and XML files are attached.\n\n");
				}
				if (overriddenParameters != null) {
					message.append(overriddenParameters);
				}
				try {
					List<File> attachments = Arrays.asList(new File[] { txtOutputFile, xmlOutputFile}); 
					List<String> attachNames = Arrays.asList(new String[] { txtOutputFile.getName(), xmlOutputFile.getName()});
					String sender = whichProgramScopeOrRScope + "<" + whichProgramScopeOrRScope + "@" + server + ">";
					// A mail failure is caught here, so the job still counts as successful and is
					// logged with DBRESULT_SUCCESS.
					postMail(emailAddress, subject, message.toString(), sender, attachments, attachNames);
				}  catch (MessagingException e) { // Not able to send mail. Print message.
					String messagingExceptionMessage = "CGIScope.main postmail caught exception: " + getStackTrace(e) + "\nAll arguments: " + Arrays.toString(args);
					Print.println(messagingExceptionMessage);
					System.out.println(messagingExceptionMessage); // Print exception to stdout, so it gets captured.
					System.err.println(messagingExceptionMessage); // Print exception to stderr, so it gets captured.
				}
			}

		} catch (Throwable t) {	//If there is an exception, update JobLog, in case job has been started.
			jobFailed = true;
			System.err.println(globalTimer.getElapsedTime() + " CGIScope.main caught exception: " + t + "\nNext trying to get stackTrace.");
			String message = "StackTrace: " + getStackTrace(t)
				+ "\nAll arguments: " + Arrays.toString(args);
			Print.println(message);
			System.out.println(message); // Print exception to stdout, so it gets captured.
			System.err.println(message); // Print exception to stderr, so it gets captured.
			if (jobID != null) {
				int resultCode = DBRESULT_UNSPECIFIEDERROR;
				if (t instanceof UnknownGeneException) {
					resultCode = DBRESULT_MISSINGGENES;
				} else if (t instanceof IllegalFastaFileException) {
					resultCode = DBRESULT_INVALIDFASTA;
				}
				updateLogDatabase(resultCode, jobID);
			}
		} finally {
			System.out.println("Finished job: " + MiscUtils.getMemorySummary());
		}
				
		// Success is logged only when the try block finished without a Throwable.
		if (jobID != null && !jobFailed) { // Everything worked, set logDB to success
			updateLogDatabase(DBRESULT_SUCCESS, jobID);
		}
	}

	/**
	 * Loads up a parameter file, and replaces existing params with its params.
	 * Prints out the old values and new values of properties that have changed.
	 * @param overrideParamFileName name of the param file, relative to the param file root
	 */
	private static void overrideDefaultParams(String overrideParamFileName) {
		Properties newProperties = new Properties();
		try {
			// The file name is appended to the param file root as given, with no separator added.
			FileInputStream fileInputStream = new FileInputStream(GlobalParams.paramFileRoot() + overrideParamFileName);
			newProperties.load(fileInputStream);
			fileInputStream.close();
		} catch (Exception ex) {
			System.err.println("Override Param file '" + overrideParamFileName + "' could not be opened.");
			ex.printStackTrace(System.err);
			// Exits before any job id is read, so no log database update is made for this failure.
			System.exit(1);
		}

			// Replace prior params with those in the override param file.
		// Warn the user that some of their params have been overridden.
		overriddenParameters = new StringBuffer("Overrode some parameters with values from '" + overrideParamFileName + "':\nkey\told value\tnew value\t\n");
		for (Map.Entry<Object, Object> mapEntry : newProperties.entrySet()) {
			// Keys and values are trimmed, and an unchanged value is skipped, so the report lists
			// only real changes; a key absent before shows its old value as 'null'.
			String newPropertyKey = mapEntry.getKey().toString().trim();
			String newPropertyValue = mapEntry.getValue().toString().trim();
			String oldValue = properties.getProperty(newPropertyKey);
			if (oldValue != null && newPropertyValue.equals(oldValue.trim())) {
				continue;  // Ignore if old value is the same as new value.
			}
			overriddenParameters.append("'" + newPropertyKey + "'\t'" + oldValue + "'\t'" + newPropertyValue + "'\t\n");
			properties.setProperty(newPropertyKey, newPropertyValue);
		}
		System.out.print(overriddenParameters.toString());
	}

	/**
	 * This method goes through the command line arguments, storing relevant values
	 * in the properties.
	 *
	 * If the expected argument is not found, parseCommands will print the help message.
	 */
	public static void parseCommands(String[] args) {

		// Reset first so that only an explicit -f turns force on.
		properties.setProperty("driver.force", "false");
	
		for (int i = 0; i < args.length; i++) { 
			try {
				if ((args[i]).equals("-h")) {
					printHelp();
					System.exit(0);
				} else if (args[i].equals("-f")) { 
					properties.setProperty("driver.force", "true");
				} else if (args[i].equals("-pf") || args[i].equals("-org")) { // modifies the properties
					// The value must exist and must not start with "-", so a negative number
					// cannot be passed as a flag value.
					if (!(i+1 < args.length) || args[i+1].startsWith("-")) {
						throw new IllegalArgumentException();
					}
					// The properties object is replaced by one built from the current one and the
					// named file; flags parsed after this point set values on the new object.
					properties = new UberProperties(properties, GlobalParams.paramFileRoot() + args[++i]);
				} else { // several command line flags just match directly to property file entries.
					String key = (String) clHash.get(args[i]);
					if (key == null) {
						String message = "Unknown flag: " + args[i] + "\nAll arguments: " + Arrays.toString(args);
						System.out.println(message); 
						System.err.println(message); // Print exception to stderr, so it gets captured.
						printHelp(); 
						System.exit(1); 
					}
					if (!(i+1 < args.length) || args[i+1].startsWith("-")) {
						throw new IllegalArgumentException();
					}
					// Pre-increment consumes the value so the loop skips it.
					String value = args[++i]; // could be a numeric, an Enum name, or a file name.
					properties.setProperty(key, value);
				}
			} catch (IllegalArgumentException e) { // if the parameter is missing
				printHelp();
				// The exception is thrown before i is incremented, so args[i] is still the flag
				// itself.
				System.err.println("Flag " + args[i] + " is missing its argument.\nAll arguments: " + Arrays.toString(args));
				e.printStackTrace(System.err);
				System.exit(1);
			}
		}
	}

	// Method for attempting to email results to the user
	public static void postMail(String recipient, String subject, String message, String from, List<File> attachments, List<String> attachNames) throws MessagingException {
		// Changes the JVM-wide system properties; the SMTP host is always localhost, whatever the
		// server property says.
		Properties props = System.getProperties();
		props.put("mail.smtp.host", "localhost");
		// login
		Session session = Session.getDefaultInstance(props, null);
		session.setDebug(false);
		// get message template
		Message msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		msg.setSubject(subject);
		// main always passes two attachments, so this branch is used only by other callers.
		if (attachments.isEmpty()) {  // No attachments. Simply set content to message.
			msg.setContent(message, "text/plain");
		} else {
				// Create a message part to represent the body text
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(message);
			// use a MimeMultipart as we need to handle the file attachments
			Multipart multipart = new MimeMultipart();
			// add the message body to the mime message
			multipart.addBodyPart(messageBodyPart);
			// loop through all the files  
			for (int i = 0; i < attachments.size(); i ++) {
				// attach the file to the message 
				messageBodyPart = new MimeBodyPart();
				DataSource source = new FileDataSource(attachments.get(i));
				messageBodyPart.setDataHandler(new DataHandler(source));
				// attachNames is read in step with attachments and must be at least as long.
				messageBodyPart.setFileName(attachNames.get(i));
				multipart.addBodyPart(messageBodyPart);
			}
			// finally add the multipart to the mime message
			msg.setContent(multipart);
			
		}
		Transport.send(msg);
	}

	private static void printHelp() {
		String message = "Use -artificial to specify that this is an artificial test set and these names\n"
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
				+ " -f\t\tIf a driver encounters an error, the others are not affected. Only works if single-threaded.\n"
				+ "\nThe following is the mapping of flags to param file parameter names:\n";
		message += clHash.toString();
		Print.println(message);
	}

	/**
	 * Stores abbreviated, grammar corrected, species name and search mode.
	 */
	private static void storeSpeciesAndSearchType() {
		String organism = properties.getProperty("seq.organism");

		String[] parts = organism.split("_");

		String sequencePart = "";

		// determine the type of sequence used.
		int sequenceTypeIdentifierIndex = parts.length;	// point to the last element which is what we're looking for.
		// The index counts down as parts are consumed; everything before the final index becomes
		// the species name.
		String typeIdentifier = parts[--sequenceTypeIdentifierIndex];
		// For example "Homo_sapiens_fixed" gives "upstream " followed by seq.gene.length.
		if (typeIdentifier.startsWith("fixed")) {
			sequencePart = "upstream " + properties.getIntProperty("seq.gene.length");
		} else if (typeIdentifier.startsWith("intergenic")) {
			sequencePart = "intergenic";
		} else if (typeIdentifier.equals("full")) { // This is a full sequence, so the sequence type is further away
			typeIdentifier = parts[--sequenceTypeIdentifierIndex];
			if (typeIdentifier.equals("nonauto")) {
				typeIdentifier = parts[--sequenceTypeIdentifierIndex];
			}
			if (typeIdentifier.equals("3prime")) {
				sequencePart = "3' UTR";
			} else if (typeIdentifier.equals("5prime")) {
				sequencePart = "5' UTR";
			} else if (typeIdentifier.equals("CDS")) {
				sequencePart = "CDS";
			} else if (typeIdentifier.equals("pre-mRNA")) {
				sequencePart = "pre-mRNA";
			} else if (typeIdentifier.equals("introns")) {
				sequencePart = "introns";
			} else if (typeIdentifier.equals("both")) {
				sequencePart = "3' and 5' UTR";
			} else {
				// A last part matching none of these branches leaves the query type empty rather
				// than "Unknown".
				sequencePart = "Unknown: " + typeIdentifier;
			}
		}

		StringBuffer fullSpeciesIdentifierBuffer = new StringBuffer();
		for (int index = 0; index < sequenceTypeIdentifierIndex; index++) {
			fullSpeciesIdentifierBuffer.append(parts[index] + " ");
			}
		// Drops the trailing space; at least one part must precede the type identifier, otherwise
		// the buffer is empty and this substring call throws.
		String fullSpeciesIdentifier = fullSpeciesIdentifierBuffer.substring(0, fullSpeciesIdentifierBuffer.length() - 1);
		
		properties.setProperty("seq.species.identifier", fullSpeciesIdentifier);
		properties.setProperty("seq.query.type", sequencePart);
	}


/********* Configuration for email, database logging, etc. *******************/


	/**
	 * Update scopeLog database.
	 * @param resultCode result code stored for the job
	 */
	private static void updateLogDatabase(int resultCode, String jobId) {
		Connection conn = null;
		Date now = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			String scopeLogDatabase = (String) scopeProperties.get("scopeLog.database");
			// Logging is switched off by leaving scopeLog.database unset or empty.
			if (scopeLogDatabase == null || scopeLogDatabase.length() <= 0) { return; }
			// db.url is a MessageFormat pattern; the database name is substituted for {0}.
			String url = MessageFormat.format(scopeProperties.get("db.url").toString(), scopeLogDatabase);
			// Loads the JDBC driver class by name so DriverManager can find it.
			Class.forName(scopeProperties.getProperty("db.driver")).newInstance();
			String userName = scopeProperties.getProperty("scopeLog.userName");
			String password = scopeProperties.getProperty("scopeLog.password");
			conn = DriverManager.getConnection(url,userName,password);

			PreparedStatement s = conn.prepareStatement("UPDATE Log SET ResultCodeID = ?,StopTime = ? WHERE JobID = ?");
			s.setInt(1, resultCode);
			// The stop time is formatted in the JVM's default time zone.
			s.setString(2, df.format(now));
			s.setString(3, jobId);
			s.executeUpdate();
		} catch (Throwable e) {	//If there is an exception, print it to stdout and stderr so it gets captured.
			String message = "CGIScope.updateLogDatabase caught exception: " + getStackTrace(e);
			Print.println(message);
			System.out.println(message); // Print exception to stdout, so it gets captured.
			System.err.println(message); // Print exception to stderr, so it gets captured.
		} finally {
			try {
				if (conn != null) {conn.close();}
			} catch (Exception e) {}
		}
	}
}

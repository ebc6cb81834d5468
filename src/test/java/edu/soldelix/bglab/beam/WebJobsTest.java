/*
 * Runs the web entry points CGIScope and WebScope, with a GreenMail SMTP server catching their
 * mail and a job log database recording each job. The tests check the zipped result files, the
 * mails received and the result code logged for the job. Before each test, start() writes a fresh
 * Log row for job 4242, and cgiScope() reads that row's result code back after each run. stop()
 * then shuts down the mail server and closes the connection. A cgiScope() call therefore needs
 * start() to have run first.
 */
package edu.soldelix.bglab.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.soldelix.bglab.TestData;
import edu.soldelix.bglab.util.UberProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The web jobs, with mail to a GreenMail server and the job log in the MariaDB that .ci/run
 * starts.
 */
public class WebJobsTest {

	/**
	 * These are the genes that carry AP1's planted motif.
	 */
	private static final String GENES = "G1 G2 G3 G4 G5 G6 G7 G8 G9 G10";
	/**
	 * This job ID keys the Log row, and the result zips are named after it, as in 4242.txt.zip.
	 */
	private static final String JOB = "4242";
	private GreenMail mail;
	private Connection log;

	@Before
	public void start() throws Exception {
		mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		// The system property points mail sent during the run at GreenMail's test port.
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		CGIScope.scopeProperties.setProperty("scopeLog.database", "scopeLog");
		CGIScope.scopeProperties.setProperty("scopeLog.password", "scope");
		log = DriverManager.getConnection("jdbc:mysql://localhost/scopeLog", "scope", "scope");
		// REPLACE rewrites the whole row, so a StopTime or result code left by an earlier test is
		// cleared. That way cgiScope() checks only this run's values.
		PreparedStatement start = log.prepareStatement("REPLACE INTO Log (JobID, StartTime) VALUES (?, NOW())");
		start.setString(1, JOB);
		start.executeUpdate();
	}

	@After
	public void stop() throws Exception {
		mail.stop();
		log.close();
	}

	/** Runs CGIScope.main on fresh settings, as each web job starts in a JVM of its own. */
	private int cgiScope(String... args) throws Exception {
		// Settings are rebuilt from the defaults so options from an earlier call in the same JVM
		// do not carry over.
		CGIScope.properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES);
		String[] all = new String[args.length + 4];
		// The four fixed arguments come first and the caller's follow.
		System.arraycopy(new String[] { "-pf", TestData.ORGANISM + ".param", "-oje", "SCOPE_TEST_JOB_ID" }, 0, all, 0, 4);
		System.arraycopy(args, 0, all, 4, args.length);
		CGIScope.main(all);
		PreparedStatement query = log.prepareStatement("SELECT ResultCodeID, StopTime FROM Log WHERE JobID = ?");
		query.setString(1, JOB);
		ResultSet row = query.executeQuery();
		// The row is expected to exist because start() wrote it. A non-null StopTime shows that
		// the job's end was logged, and the method then returns ResultCodeID.
		row.next();
		assertTrue(row.getTimestamp(2) != null);
		return row.getInt(1);
	}

	private static String unzip(File zip) throws Exception {
		// Only the zip's first entry is read. "\\A" matches only at the start of input, so next()
		// returns the entire entry.
		try (ZipFile file = new ZipFile(zip); Scanner in = new Scanner(file.getInputStream(file.entries().nextElement()))) {
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void cgiScopeWritesBothZipsMailsThemAndLogsTheJob() throws Exception {
		String out = TestData.ROOT + "/cgi/";
		new File(out).mkdirs();
		// The run must log code 1. The output names contain "JID", but the zips are then read
		// under the job ID, as 4242.txt.zip and 4242.xml.zip.
		assertEquals(1, cgiScope("-qg", GENES, "-oft", out + "JID.txt", "-ofx", out + "JID.xml", "-ea", "user@example.com"));
		// "#1\t" marks the top-ranked motif in the text result. In the XML result it is the first
		// motif's sequence attribute.
		Matcher text = Pattern.compile("\n#1\t(\\S+)").matcher(unzip(new File(out + JOB + ".txt.zip")));
		Matcher xml = Pattern.compile("<motif sequence=\"(\\w+)\"").matcher(unzip(new File(out + JOB + ".xml.zip")));
		assertTrue(text.find() && xml.find());
		// Wrapping the motif as ";motif,R" gives it the result-line form that matches() parses.
		assertTrue(text.group(1), TestData.matches(";" + text.group(1) + ",R", TestData.AP1));
		assertEquals(text.group(1), xml.group(1));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		// One mail must arrive, with three parts.
		assertEquals(3, ((Multipart) received[0].getContent()).getCount());
	}

	@Test
	public void cgiScopeMailsTempZipsWithoutJobIdAndSkipsLeadingSeparators() throws Exception {
		// No "-oje" is given here, so no job ID is involved. The gene list starts with " ;".
		CGIScope.properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES);
		CGIScope.main(new String[] { "-pf", TestData.ORGANISM + ".param", "-qg", " ;" + GENES, "-ea", "user@example.com" });
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals(3, ((Multipart) received[0].getContent()).getCount());
	}

	@Test
	public void extraGeneAnalysisCountsOnlyTheOtherGenesHits() throws Exception {
		String out = TestData.ROOT + "/extra/";
		new File(out).mkdirs();
		// extra.param switches on find.extra.genes, and "-motifs aaaa" fixes the motif to be
		// analysed.
		TestData.write("data/params/extra.param", "find.extra.genes=true\n");
		assertEquals(1, cgiScope("-qg", GENES, "-overrideParamFile", "extra.param", "-motifs", "aaaa", "-oft", out + "JID.txt"));
		int without = 0;
		// Indices 10 to 79 are genes G11 to G80, the ones outside the query. A gene counts as
		// without the motif when neither aaaa nor its reverse complement tttt occurs in it.
		for (String gene : TestData.lines("data/genomes/" + TestData.ORGANISM + "_upstreamSequences.raw").subList(10, 80))
			if (!gene.contains("aaaa") && !gene.contains("tttt"))
				without++;
		assertTrue(unzip(new File(out + JOB + ".txt.zip")).contains("Number of genes without this motif: " + without + "\n"));
	}

	@Test
	public void unknownGenesAndInvalidFastaAreLoggedWithTheirCodes() throws Exception {
		// An unknown gene name must log code 2. A FASTA file whose sequence contains the letters
		// x, y and z must log code 5.
		assertEquals(2, cgiScope("-qg", "G1 NOSUCHGENE"));
		File fasta = TestData.write("bad.fasta", ">G1\nacgtxyz\n");
		assertEquals(5, cgiScope("-sgi", fasta.getPath()));
	}

	@Test
	public void webScopeMailsTheResultsOfItsQueryGenes() throws Exception {
		// WebScope's single mail must have "CommandLine" in its subject.
		WebScope.main(new String[] { "-pf", TestData.ORGANISM + ".param", "-qg", GENES, "-ea", "user@example.com" });
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertTrue(received[0].getSubject().contains("CommandLine"));
	}
}

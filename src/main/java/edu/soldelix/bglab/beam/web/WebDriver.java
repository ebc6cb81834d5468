package edu.soldelix.bglab.beam.web;

import edu.soldelix.bglab.beam.CGIDriver;
import edu.soldelix.bglab.beam.CGIScope;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.util.UberProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import javax.mail.MessagingException;

/**
 * Searches the query genes as CGIDriver does and mails the results, as text, to an address.
 */
public class WebDriver extends CGIDriver {

	private final String emailAddress;

	/**
	 * @param name         the driver's name
	 * @param emailAddress where the results go; none when empty or null
	 * @param properties
	 * @param queryGenes   the gene names, separated by spaces or ';'
	 * @throws IOException          when the gene lists can't be read
	 * @throws UnknownGeneException when a query gene is not known
	 */
	public WebDriver(String name, String emailAddress, UberProperties properties, String queryGenes)
			throws IOException, UnknownGeneException {
		super(name, withQuery(properties, queryGenes));
		this.emailAddress = emailAddress;
	}

	private static UberProperties withQuery(UberProperties properties, String queryGenes) {
		properties.setProperty("query.genes", queryGenes == null ? "" : queryGenes);
		return properties;
	}

	/**
	 * Runs the search and mails its text results, with the results also attached.
	 */
	@Override
	public void run() {
		try {
			runBeamPlus();
			if (emailAddress == null || emailAddress.length() == 0)
				return;
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			outputResultsAsText(text);
			sendEmail(emailAddress, "SCOPE results: " + getName(), text.toString(), "results.txt");
		} catch (IOException | MessagingException e) {
			throw new RuntimeException("in " + getName(), e);
		}
	}

	/**
	 * Mails the body through the SMTP server on localhost, with the body also attached under the
	 * given name; no attachment when the name is null.
	 * 
	 * @param to
	 * @param subject
	 * @param body
	 * @param attachmentName
	 * @throws IOException        when the attachment can't be written
	 * @throws MessagingException when the mail can't be sent
	 */
	public static void sendEmail(String to, String subject, String body, String attachmentName)
			throws IOException, MessagingException {
		if (attachmentName == null) {
			CGIScope.postMail(to, subject, body, "SCOPE<SCOPE@localhost>", Collections.emptyList(), Collections.emptyList());
			return;
		}
		File attachment = File.createTempFile("scope", ".txt");
		attachment.deleteOnExit();
		try (FileWriter out = new FileWriter(attachment)) {
			out.write(body);
		}
		CGIScope.postMail(to, subject, body, "SCOPE<SCOPE@localhost>", Arrays.asList(attachment),
				Arrays.asList(attachmentName));
	}
}

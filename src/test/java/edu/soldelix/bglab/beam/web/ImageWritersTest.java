/*
 * Exercises the two image writers of the web package: a socket server that answers drawGenes
 * requests with a GIF, and a drawer that turns a text map into a PNG. Each result is read back
 * with ImageIO and checked by its size.
 */
package edu.soldelix.bglab.beam.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import edu.soldelix.bglab.TestData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageWritersTest {

	@Test
	public void serverAnswersADrawGenesRequestWithAGif() throws Exception {
		ServerSocketImageWriter server = new ServerSocketImageWriter();
		// As a daemon thread, the server does not keep the JVM alive after the tests end.
		server.setDaemon(true);
		server.start();
		try (Socket socket = new Socket("localhost", ServerSocketImageWriter.PORTNUM)) {
			OutputStream out = socket.getOutputStream();
			// The returned image must be as wide as the request's WIDTH of 600.
			out.write(("GET /?SEPARATION=20&ACTION=drawGenes&WIDTH=600&GENES=G1___800;G2___600"
					+ "&MOTIFS=CG___20___G1___-120___G2___-300 HTTP/1.0\r\n\r\n").getBytes());
			out.flush();
			BufferedImage gif = ImageIO.read(socket.getInputStream());
			assertEquals(600, gif.getWidth());
		}
		// A request without arguments gets the error strip, and its socket is closed.
		try (Socket socket = new Socket("localhost", ServerSocketImageWriter.PORTNUM)) {
			// The timeout bounds the read, so a server that never answers fails the test instead
			// of hanging it.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
			assertNotNull(ImageIO.read(socket.getInputStream()));
		}
	}

	@Test
	public void mapDrawerWritesAPngOfTheGivenWidthAndGaps() throws Exception {
		// The map lists 2 genes with their lengths, then 16 motifs, each with one line on G1, at
		// positions -20, -35 and so on up to -245.
		StringBuilder map = new StringBuilder("2\nG1,300\nG2,250\n16\n");
		for (int i = 0; i < 16; i++)
			map.append("motif").append(i).append("\n1\nG1,-").append(20 + 15 * i).append('\n');
		File png = new File(TestData.ROOT, "map.png");
		// The arguments are the map file, a width of 500, a gap of 40 and the output PNG.
		GeneMapImageDrawer.main(new String[] { TestData.write("map.txt", map.toString()).getPath(), "500", "40",
				png.getPath() });
		BufferedImage image = ImageIO.read(png);
		assertEquals(500, image.getWidth());
		// For two genes at a gap of 40, the height must be 162 pixels.
		assertEquals(2 * 40 + 40 + 22 + 20, image.getHeight());
	}
}

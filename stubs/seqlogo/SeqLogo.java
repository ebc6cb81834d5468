/*
 * Plain stand-in for WebLogo 2's seqlogo renderer, which is not rebuilt here: it reads the
 * aligned sequences of -f FILE, one a line, and writes -o BASE.gif with, for each column, its
 * bases stacked from the least to the most frequent, each letter as tall as its frequency. It
 * takes -w WIDTH (pixels per column are WIDTH * 4, default 20) and passes over WebLogo's other
 * flags. Install it as seqlogo with: java stubs/seqlogo/SeqLogo.java ARGS (see README).
 */
package seqlogo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Draws a simple sequence logo as a GIF.
 */
public class SeqLogo {

	private static final String BASES = "acgt";
	private static final Color[] COLORS = { Color.GREEN.darker(), Color.BLUE, Color.ORANGE, Color.RED };
	private static final int HEIGHT = 100;

	/**
	 * @param args -f FILE -o BASE [-w WIDTH] and WebLogo's other flags
	 * @throws Exception when the file can't be read or the image written
	 */
	public static void main(String[] args) throws Exception {
		String in = null, out = null;
		int columnWidth = 20;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-f"))
				in = args[++i];
			else if (args[i].equals("-o"))
				out = args[++i];
			else if (args[i].equals("-w"))
				columnWidth = 4 * Integer.parseInt(args[++i]);
		}
		List<String> seqs = new ArrayList<>();
		for (String line : Files.readAllLines(new File(in).toPath()))
			if (line.trim().length() > 0)
				seqs.add(line.trim().toLowerCase());
		int length = 0;
		for (String s : seqs)
			length = Math.max(length, s.length());
		BufferedImage img = new BufferedImage(Math.max(1, length * columnWidth), HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), HEIGHT);
		Font font = new Font(Font.MONOSPACED, Font.BOLD, HEIGHT);
		for (int col = 0; col < length; col++) {
			int[] counts = new int[BASES.length()];
			for (String s : seqs)
				if (col < s.length() && BASES.indexOf(s.charAt(col)) >= 0)
					counts[BASES.indexOf(s.charAt(col))]++;
			double y = HEIGHT;
			for (int b : order(counts)) {
				double h = HEIGHT * counts[b] / (double) seqs.size();
				if (h < 1)
					continue;
				g.setColor(COLORS[b]);
				g.setFont(font.deriveFont(AffineTransform.getScaleInstance(columnWidth / (0.6 * HEIGHT), h / (0.75 * HEIGHT))));
				g.drawString(String.valueOf(Character.toUpperCase(BASES.charAt(b))), col * columnWidth, (float) y);
				y -= h;
			}
		}
		g.dispose();
		ImageIO.write(img, "gif", new File(out + ".gif"));
	}

	/** @return the base indices from the least to the most frequent */
	private static int[] order(int[] counts) {
		return java.util.stream.IntStream.range(0, counts.length).boxed()
				.sorted((a, b) -> counts[a] - counts[b]).mapToInt(Integer::intValue).toArray();
	}
}

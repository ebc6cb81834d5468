/*
 * Turns a gene map text file into a PNG picture of genes with coloured motif hits. main takes the
 * input path, image width, vertical gap between genes and output path from its arguments, then
 * passes the list built by parseMapFile to drawGenes. drawGenes sizes the image and draws a length
 * scale across the top. It then moves the graphics origin down by the gap before each gene, so
 * every Gene and MotifInstance draws at y = 0. All positions share one pixels-per-base factor, set
 * so the longest gene fills the space left of a name column.
 */
package edu.soldelix.bglab.beam.web;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class GeneMapImageDrawer {
	private static final Color[] COLOR_PROGRESSION = { new Color(255, 0, 0),
			new Color(0, 255, 0), new Color(0, 0, 255), new Color(255, 255, 0),
			new Color(0, 255, 255), new Color(255, 0, 255),
			new Color(255, 128, 0), new Color(128, 0, 255),
			new Color(255, 128, 128), new Color(0, 100, 0),
			new Color(128, 128, 255), new Color(100, 0, 0),
			new Color(0, 0, 100), new Color(128, 128, 128),
			new Color(60, 60, 60) };
	private static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;
	private static final Color FONT_COLOR = Color.BLACK;
	private static final String FONTNAME = "Arial";
	private static final Color GENE_COLOR = Color.BLACK;
	private static final int GENE_THICKNESS = 1;
	private static final int MOTIF_THICKNESS = 11;
	private static final int MIN_MOTIF_WIDTH = 3;
	private static final int SCALE_THICKNESS = 2;
	private static final int TICK_HEIGHT = 8;
	private static final int NAME_OFFSET = 10;
	private static final int FONTSIZE = 12;
	private static final int LEFT_PADDING = 20;
	private static final int MAX_NAME_WIDTH = 80;

	private static BufferedImage drawGenes(int width, int separation,
			List<Gene> genes) {
		int usableWidth = width - LEFT_PADDING;
		// One gap per gene plus one spare, then the scale band; 3 genes with gap 40 give 160 + (22
		// + 20) = 202 pixels.
		int height = genes.size() * separation + separation;
		int scaleHeight = 22 + separation / 2;
		/**
		 * Here we add in the size of the scale image to the height.
		 */
		height += scaleHeight;

		Font font = new Font(FONTNAME, Font.PLAIN, FONTSIZE);

		Iterator<Gene> iter = genes.iterator();
		int maxNameLen = 0;
		int maxGeneLen = 0;
		while (iter.hasNext()) {
			Gene gene = iter.next();
			maxNameLen = Math.max(maxNameLen, gene.name.length());
			maxGeneLen = Math.max(maxGeneLen, gene.length);

		}

		// Allows 0.75 of the font size per character plus one spare character, capped at 80; a
		// 6-character longest name gives 7 * 12 * 0.75 = 63 pixels.
		int nameWidth = (int) ((maxNameLen + 1) * FONTSIZE * .75);
		nameWidth = Math.min(nameWidth, MAX_NAME_WIDTH);

		// With width 600, a 63-pixel name column and a longest gene of 2000, the factor is (580 -
		// 63) / 2000 = 0.2585 pixels per base.
		double scalingFactor = (double) (usableWidth - nameWidth) / maxGeneLen;
		BufferedImage img = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img.createGraphics();
		g2.setFont(font);
		g2.setBackground(DEFAULT_BACKGROUND_COLOR);
		g2.clearRect(0, 0, width, height);

		// Translations accumulate on g2, so every later step draws 20 pixels in from the left
		// edge.
		g2.translate(LEFT_PADDING, 0);

		// Draw the scale
		drawScale(g2, maxGeneLen, scalingFactor);
		// Moves below the scale band, so the first translation in the gene loop lands one gap
		// under the scale.
		g2.translate(0, scaleHeight);

		// draw genes

		iter = genes.iterator();
		while (iter.hasNext()) {
			// The origin is never reset, so each gene sits one gap below the one before.
			g2.translate(0, separation);
			Gene gene = iter.next();
			// The left edge of the name column is passed as the canvas width; each gene ends there
			// and its name is drawn to its right.
			gene.draw(g2, usableWidth - nameWidth, scalingFactor);
		}

		g2.dispose();
		return img;
	}

	/**
	 * Ticks are walked leftwards from the right end every 100 bases and labelled with their
	 * distance from that end. From 2100 bases on, only every fifth tick gets a label and a long
	 * tick; for example, with 2500 the labels are 0, 500, …, 2500.
	 */
	private static void drawScale(Graphics2D g2, int maxLen, double scalingFac) {
		g2.setColor(Color.BLACK);
		int fontsize = (int) g2.getFont().getSize2D();
		g2.fillRect(0, 2 * fontsize + TICK_HEIGHT, (int) (maxLen * scalingFac),
				SCALE_THICKNESS);
		g2.drawRect(0, 2 * fontsize + TICK_HEIGHT, (int) (maxLen * scalingFac),
				SCALE_THICKNESS);
		int maxTick = 100;
		int markEvery = 100;

		if (maxLen / maxTick > 20) {
			markEvery = 500;
		}

		for (int i = maxLen; i >= 0; i -= maxTick) {
			int scaled_i = (int) (i * scalingFac);
			if ((maxLen - i) % markEvery == 0) {
				TextLayout layout = new TextLayout((maxLen - i) + "",
						g2.getFont(), g2.getFontRenderContext());
				// Shifting by the text's centre puts each label over its tick.
				float center = (float) layout.getBounds().getCenterX();

				layout.draw(g2, scaled_i - center, (float) 1.5 * fontsize);
				g2.drawLine(scaled_i, 2 * fontsize, scaled_i, 2 * fontsize
						+ TICK_HEIGHT);

			} else {
				g2.drawLine(scaled_i, 2 * fontsize + TICK_HEIGHT / 2, scaled_i,
						2 * fontsize + TICK_HEIGHT);
			}
		}
	}

	public static void main(String[] args) {

		try {
			// Read the datafile.
			List<Gene> genes = parseMapFile(new FileReader(args[0]));
			// read in the width, spaces between genes, and output file
			// from the command line parameters
			int width = Integer.parseInt(args[1]);
			int separation = Integer.parseInt(args[2]);
			BufferedImage img = drawGenes(width, separation, genes);
			ImageIO.write(img, "png", new File(args[3]));
		} catch (Exception e) {
			// Missing arguments, bad numbers or unreadable input are only printed, and no image is
			// written.
			e.printStackTrace();
		}
	}

	/**
	 * Expects a gene count, that many "name,length" lines, then a motif count and, for each motif,
	 * its name line, an instance count and that many "geneName,start" lines.
	 */
	private static List<Gene> parseMapFile(Reader r) throws IOException {
		LineNumberReader lnr = new LineNumberReader(r);
		String line = lnr.readLine();
		int nGenes = Integer.parseInt(line);
		List<Gene> genes = new ArrayList<GeneMapImageDrawer.Gene>(nGenes);
		HashMap<String, Gene> geneMap = new HashMap<String, GeneMapImageDrawer.Gene>(
				nGenes);
		for (int i = 0; i < nGenes; i++) {
			line = lnr.readLine();
			String[] fields = line.split(",");
			Gene g = new Gene(fields[0], Integer.parseInt(fields[1]));
			// With a repeated gene name, both genes stay in the list, but the map keeps the later
			// one, so motif hits attach only to it.
			genes.add(g);
			// Store a ref to the gene for adding motifs.
			geneMap.put(g.name, g);
		}
		line = lnr.readLine();
		int nMotifs = Integer.parseInt(line);
		for (int i = 0; i < nMotifs; i++) {
			line = lnr.readLine();
			// Motif i takes colour i, the colours repeating after the last. A motif's length is the
			// length of its name.
			Motif m = new Motif(line, line.length(), COLOR_PROGRESSION[i % COLOR_PROGRESSION.length]);
			line = lnr.readLine();
			int nInstances = Integer.parseInt(line);
			for (int j = 0; j < nInstances; j++) {
				line = lnr.readLine();
				String[] fields = line.split(",");
				// A name not declared in the gene section gives null here, and the next call
				// throws.
				Gene g = geneMap.get(fields[0]);
				g.addMotif(m, Integer.parseInt(fields[1]));
			}
		}
		return genes;
	}

	/**
	 * A Gene is a line on the page with a name and zero or more motif hits on
	 * it. Each hit has its own displacement relative to the beginning of the
	 * gene and a motif.
	 */
	public static class Gene {
		ArrayList<MotifInstance> hits;
		final int length;
		final String name;

		Gene(String name, int length) {
			this.name = name;
			this.length = length;
			this.hits = new ArrayList<MotifInstance>();
		}

		public void addMotif(Motif m, int start) {
			hits.add(new MotifInstance(m, start));
		}

		public void draw(Graphics2D g2, int canvasWidth, double scalingFac) {
			// The bar ends at canvasWidth, so genes of different lengths line up on the right.
			int relLen = (int) (scalingFac * length);
			g2.setColor(GENE_COLOR);
			g2.fillRect(canvasWidth - relLen, 0, relLen, GENE_THICKNESS);
			g2.setColor(FONT_COLOR);
			// Names of 10 or more characters keep their first five and last three characters;
			// "ABCDEFGHIJKL" becomes "ABCDE...JKL".
			String displayName = name.length() < 10 ? name : name.substring(0,
					5) + "..." + name.substring(name.length() - 3);
			FontRenderContext frc = g2.getFontRenderContext();
			TextLayout layout = new TextLayout(displayName, g2.getFont(), frc);
			layout.draw(g2, canvasWidth + NAME_OFFSET,
					g2.getFont().getSize2D() / 4);

			// Hits are drawn from the last added to the first, so an earlier hit paints over a
			// later one where they overlap.
			for (int i = hits.size() - 1; i >= 0; i--) {
				hits.get(i).draw(g2, canvasWidth, scalingFac);
			}
		}

		@Override
		public String toString() {
			// A gene with one hit prints as "g1,500(ACGTAC,6,40;)"; each hit is followed by ';'.
			String s = "" + name + "," + length + "(";
			for (int i = 0; i < hits.size(); i++) {
				s += hits.get(i) + ";";
			}
			return s + ")";
		}
	}

	public static class Motif {
		final Color color;
		final int length;
		final String name;

		/**
		 * Create a new motif
		 * 
		 * @param name
		 *            The name of the motif.
		 * @param length
		 *            The length of the motif as it exists on the gene.
		 * @param color
		 *            The color to render this motif with.
		 */
		Motif(String name, int length, Color color) {
			this.name = name;
			this.length = length;
			this.color = color;
		}

		@Override
		public String toString() {
			return "" + name + "," + length;
		}
	}

	public static class MotifInstance {
		final Motif m;
		final int relativeStart;

		MotifInstance(Motif motif, int start) {
			this.m = motif;
			this.relativeStart = start;
		}

		public void draw(Graphics2D g2, int canvasWidth, double scalingFac) {
			// At least 3 pixels wide, so motifs that are very short after scaling stay visible.
			int relLen = Math.max((int) (scalingFac * m.length),
					MIN_MOTIF_WIDTH);
			g2.setColor(m.color);
			// The y offset of -(11 - 1) / 2 = -5 lets the 1-pixel gene line run through the middle
			// of the 11-pixel box.
			g2.fillRect(canvasWidth + (int) (scalingFac * relativeStart), -(MOTIF_THICKNESS - GENE_THICKNESS) / 2,
					relLen, MOTIF_THICKNESS);
		}

		@Override
		public String toString() {
			return "" + m + "," + relativeStart;
		}
	}
}

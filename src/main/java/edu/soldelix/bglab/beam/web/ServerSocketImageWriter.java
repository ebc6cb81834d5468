package edu.soldelix.bglab.beam.web;

import Acme.JPM.Encoders.GifEncoder;

import edu.soldelix.bglab.io.FileWriters;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * <p>
 * This is a simple and lightweight implementation of a homemade webserver. It responds to two actions given in the
 * query string of a GET request: <b>drawGenes</b> (the default), which returns a GIF map of genes with their motif
 * hits, and <b>seqLogo</b>, which returns a sequence logo GIF.
 * </p>
 * 
 * <p>
 * For drawGenes, GENES is a ";"-separated list of name___length entries, and MOTIFS is a ";"-separated list of
 * name___length___gene___start___gene___start... entries.
 * </p>
 * 
 * Sample Code to test the server with a curl call
 * 
 * <pre>
 * curl &quot;http://localhost:6211/?SEPARATION=10&ACTION=drawGenes&WIDTH=1000&GENES=BBT02___800;BBT03___800&MOTIFS=CG___2___BBT02___12___BBT03___28&quot; -o ~/Desktop/foo.gif
 * </pre>
 * 
 * The main instance (every instance of ServerSocketImageWriter, more specifically) contains the following data:
 * <ol>
 * <li>ServerSocket serverSocket</li>
 * </ol>
 */

public class ServerSocketImageWriter extends Thread
{
	// Set of default colors to use if none are provided
	// These colors were chosen to act as a progression,
	// i.e. no colors are extraordinarily similar, and
	// the list is broad enough to allow some skipping
	// around
	public static final Color[] COLOR_PROGRESSION = new Color[] {

	new Color(255, 0, 0), //red
			new Color(0, 255, 0), //green
			new Color(0, 0, 255), //blue
			new Color(255, 255, 0), //yellow
			new Color(0, 255, 255), //turquoise
			new Color(255, 0, 255), //magenta
			new Color(255, 128, 0), //orange
			new Color(128, 0, 255), //violet
			new Color(255, 128, 128), //light red
			new Color(0, 100, 0), //dark green
			new Color(128, 128, 255), //light blue
			new Color(100, 0, 0), //dark red
			new Color(0, 0, 100), //dark blue
			new Color(128, 128, 128), //grey
			new Color(60, 60, 60) //darker grey
							};

	// The background color by default
	// (if the query does not specify a color to use)
	private static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;
	// Font color that we don't expect to change
	private static final Color FONT_COLOR = Color.BLACK;
	// Font we use
	protected final static String FONTNAME = "Arial";
	// *************   Gene drawing parameters & defaults   *************
	// Color of a gene
	private static final Color GENE_COLOR = Color.BLACK;
	// Thickness of a gene
	private static final int GENE_THICKNESS = 1;
	// Thickness of a motif, and its minimum width
	private static final int MOTIF_THICKNESS = 11;
	private static final int MIN_MOTIF_WIDTH = 3;
	// Thickness of the line @ the top
	private static final int SCALE_THICKNESS = 2;
	// Height of each scale marker
	private static final int TICK_HEIGHT = 8;
	// offset between end of the gene & beginning of name
	private static final int NAME_OFFSET = 10;
	// font size
	private static final int FONTSIZE = 12;
	// padding on the left
	private static final int LEFT_PADDING = 20;
	private static final int MAX_NAME_WIDTH = 80;
	private static final int ERROR_STRING_HEIGHT = 15;

	// Delimiters we need in the Query String argument
	public static final String INSTANCE_DELIMITER = ";";
	public static final String FIELD_DELIMITER = "___";

	public static final int PORTNUM = 6211;

	public static final String SERVER = "imagehost.example";

	public static final char SPACE = '~';
	private ServerSocket serverSocket;

	private static String getStreamContents(InputStream in) throws IOException
	{
		byte[] inBytes = new byte[in.available()];
		in.read(inBytes);
		return new String(inBytes);
	}

	/**
	 * Starts the server.
	 * 
	 * @param args
	 *            ignored
	 */
	public static void main(String[] args)
	{
		ServerSocketImageWriter server = new ServerSocketImageWriter();
		server.start();
	}

	/**
	 * Allocates a new ServerSocketImageWriter listening on PORTNUM.
	 */
	public ServerSocketImageWriter()
	{
		super("ServerSocketImageWriter");
		try
		{
			serverSocket = new ServerSocket(PORTNUM);
		}
		catch (IOException e)
		{
			System.err.println("Exception: couldn't create socket.");
			e.printStackTrace();
			System
					.exit(1);
		}
	}

	/* Puts the necessary genes onto the canvas */

	protected BufferedImage drawGenes(HashMap<String, String> queryArgs, HashMap<String, Gene> genes)
	{
		// Pulls basic specifications out of the query
		int width = Integer.parseInt(queryArgs.get("WIDTH"));
		int usableWidth = width - LEFT_PADDING;
		int separation = Integer.parseInt(queryArgs.get("SEPARATION"));

		//Declares reference objects for dimensions, size of font, etc
		int height = genes.size() * separation + separation;//counteracts collision @ bottom
		int scaleHeight = 22 + separation / 2;
		height += scaleHeight;

		Font font = new Font(FONTNAME, Font.PLAIN, FONTSIZE);
		Iterator<Gene> iter = genes.values().iterator();

		//Derive what is necessary to know before any drawing can be done 
		//Max length of name and max length of actual sequence 
		int maxNameLen = 0;
		int maxGeneLen = 0;
		while (iter.hasNext())
		{
			Gene gene = iter.next();
			maxNameLen = Math.max(maxNameLen, gene.name.length());
			maxGeneLen = Math.max(maxGeneLen, gene.length);
		}

		int nameWidth = (int) ((maxNameLen + 1) * FONTSIZE * 0.75);
		nameWidth = Math.min(nameWidth, MAX_NAME_WIDTH);

		// Generate the drawing
		double scalingFactor = ((double) (usableWidth - nameWidth)) / maxGeneLen;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img.createGraphics();
		g2.setFont(font);
		g2.setBackground(DEFAULT_BACKGROUND_COLOR);
		g2.clearRect(0, 0, width, height);
		//	Scale-specific translations
		g2.translate(LEFT_PADDING, 0);//move to left edge + padding
		drawScale(g2, maxGeneLen, scalingFactor);
		g2.translate(0, scaleHeight);

		//Each gene's translations
		iter = genes.values().iterator();
		while (iter.hasNext())
		{
			g2.translate(0, separation);//down one line 
			iter.next().draw(g2, usableWidth - nameWidth, scalingFactor);
		}

		g2.dispose();
		return img;
	}

	/**
	 * Parses the query, draws the genes it describes and writes the image as a GIF to the stream.
	 * 
	 * @param query
	 *            the query string
	 * @param os
	 *            the stream to write the image to
	 * @throws Exception
	 */
	public void drawGenes(String query, BufferedOutputStream os) throws Exception
	{
		//Parse String into a hashmap
		HashMap<String, String> queryArgs = parseQueryString(query);
		HashMap<String, Gene> genes = parseGenes(queryArgs);
		//Draw the genes
		BufferedImage img = this.drawGenes(queryArgs, genes);
		//write image to stream
		drawImage(os, img);

	}

	private void drawImage(BufferedOutputStream os, BufferedImage image) throws Exception
	{

		GifEncoder encoder = new GifEncoder(image, os);
		encoder.encode();
		os.flush();
	}

	/* Handles the necessary translations on a graphics context to draw the scale */
	protected void drawScale(Graphics2D g2, int maxLen, double scalingFac)
	{
		g2.setColor(Color.BLACK);
		int fontsize = (int) g2.getFont().getSize2D();
		//Create top line
		g2.fillRect(0, 2 * fontsize + TICK_HEIGHT, (int) (maxLen * scalingFac), SCALE_THICKNESS);
		g2.drawRect(0, 2 * fontsize + TICK_HEIGHT, (int) (maxLen * scalingFac), SCALE_THICKNESS);
		//draws a marker every 100, with a number and a longer line every markEvery
		//From right to left, counting the distance from the right end
		int markEvery = 100;
		//Each basepair requires some space - so if we have to mark a lot 
		if (maxLen / 100 > 20) markEvery = 500;

		for (int i = maxLen; i >= 0; i -= 100)
		{
			int scaled_i = (int) (i * scalingFac);
			if ((maxLen - i) % markEvery == 0)
			{ // only write every markEvery-th number
				TextLayout layout = new TextLayout((maxLen - i) + "", g2.getFont(), g2.getFontRenderContext());
				float center = (float) layout.getBounds().getCenterX();

				layout.draw(g2, scaled_i - center, 1.5f * fontsize);

				g2.drawLine(scaled_i, 2 * fontsize, scaled_i, 2 * fontsize + TICK_HEIGHT);
			}
			else
			{
				//Draw short marker
				g2.drawLine(scaled_i, 2 * fontsize + TICK_HEIGHT / 2, scaled_i, 2 * fontsize + TICK_HEIGHT);
			}
		}
	}

	protected void drawSeqLogo(BufferedOutputStream os, HashMap<String, String> query) throws Exception
	{
		String file = "/common/tmp/" + Math.random();
		String motifs = query.get("MOTIFS");
		FileWriters.writeFile(query.get("MOTIFS").split(FIELD_DELIMITER), file);

		String width = query.get("WIDTH");
		String options = "-F GIF -c -a -n -Y -e -b";
		// only a plain number may be passed on to the command line
		if (width != null && width.matches("\\d+"))
		{
			options += " -w " + width;
		}
		String cmd = "/common/Applications/SCOPE/weblogo/seqlogo -f " + file + " -o " + file + " " + options;
		Process process = Runtime.getRuntime().exec(cmd);
		process.waitFor();

		String err = getStreamContents(process.getErrorStream());
		String out = getStreamContents(process.getInputStream());

		if (!err.equals("") || !out.equals(""))
		{
			System.out.println("ERROR: In seqlogo " + err + "\nmotifs: " + motifs);
			System.out.println("STDOUT: In seqlogo " + out);

		}

		FileInputStream imgStream = new FileInputStream(file + ".gif");
		byte[] contents = new byte[imgStream.available()];
		imgStream.read(contents);
		imgStream.close();
		os.write(contents);
		os.flush();
		new File(file).delete();
		new File(file + ".gif").delete();

	}

	protected BufferedImage drawString(String st)
	{
		int charWidth = 8;
		int width = st.length() * charWidth;
		int height = ERROR_STRING_HEIGHT;

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setBackground(Color.orange);
		g2.clearRect(0, 0, width, height);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.black);
		Font font = new Font(FONTNAME, Font.PLAIN, FONTSIZE);
		g2.setFont(font);

		TextLayout tl = new TextLayout(st, font, g2.getFontRenderContext());
		Rectangle2D r = tl.getBounds();
		float xOffset = (float) ((width - r.getWidth()) / 2.0);
		float yOffset = (float) ((height - r.getHeight()) / 2.0 + r.getHeight());
		tl.draw(g2, xOffset, yOffset);
		g2.dispose();
		return img;

	}

	//Gets the query String from the request String
	//Currently for all types of query strings
	protected String getQueryString(String s)
	{
		int begin = s.indexOf('?');
		int end = s.indexOf(' ', begin);
		return s.substring(begin + 1, end).replace(SPACE, ' ');
	}

	/**
	 * This will take a hashmap of the query arguments and pull out the genes from them.
	 * 
	 * @param map
	 *            the map of the query arguments
	 * @return a map consisting of pairs of gene names and objects
	 */
	protected HashMap<String, Gene> parseGenes(HashMap<String, String> map)
	{
		String geneString = map.get("GENES");

		//each gene is given as name___length

		String[] genePairs = geneString.split(INSTANCE_DELIMITER);
		HashMap<String, Gene> genes = new LinkedHashMap<String, Gene>();
		for (String element : genePairs)
		{
			int idx = element.indexOf(FIELD_DELIMITER);
			Gene gene = new Gene(element.substring(0, idx), Integer.parseInt(element.substring(idx + FIELD_DELIMITER.length())));
			genes.put(gene.name.toUpperCase(), gene);
		}

		String[] motifs = map.get("MOTIFS").split(INSTANCE_DELIMITER);
		for (int i = 0; i < motifs.length; i++)
		{
			String[] fields = motifs[i].split(FIELD_DELIMITER);
			String name = fields[0];
			int length = Integer.parseInt(fields[1]);
			Motif m = new Motif(name, length, COLOR_PROGRESSION[i % COLOR_PROGRESSION.length]);

			for (int j = 2; j < fields.length; j += 2)
			{
				String gene = fields[j];
				int start = Integer.parseInt(fields[j + 1].trim());
				genes.get(gene.toUpperCase()).addMotif(m, start);
			}
		}
		return genes;
	}

	/**
	 * Parses a String into a color, following the specification of "#RRGGBB" for red, green and blue. If a null String is
	 * passed, the default color is returned. <br />
	 * <br />
	 * Ex: <ul>
	 * <li>CCCCCC is a light grey, hex RGB</li>
	 * <li>000000 is pure black, hex RGB</li>
	 * <li>FFFFFF is pure white, hex RGB</li>
	 * <li>FF0000 is pure red, hex RGB</li>
	 * <li>00FF00 is pure green, hex RGB</li>
	 * <li>0000FF is pure blue, hex RGB</li>
	 * </ul>
	 * 
	 * It is all based on HEX RGB (00-FF)
	 * 
	 * @param hex
	 *            the color string, with or without a leading "#"
	 * @return the parsed color
	 */
	protected Color parseHexColor(String hex)
	{
		if (hex == null || hex.length() == 0) return DEFAULT_BACKGROUND_COLOR;

		if (hex.startsWith("#")) hex = hex.substring(1);

		int r = Integer.parseInt(hex.substring(0, 2), 16);
		int g = Integer.parseInt(hex.substring(2, 4), 16);
		int b = Integer.parseInt(hex.substring(4, 6), 16);

		return new Color(r, g, b);
	}

	/* Given a query String, parses out each of the arguments into a hashmap */
	protected HashMap<String, String> parseQueryString(String query)
	{
		//Split each around the "&"
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		String[] keyValuePairs = query.split("&");
		for (String element : keyValuePairs)
		{
			String[] pair = element.split("=", 2);
			map.put(pair[0].toUpperCase(), pair.length > 1 ? pair[1] : "");
		}
		return map;
	}

	/**
	 * Given a request over the server socket, it runs, serving the images.
	 */
	@Override
	public void run()
	{
		Socket clientSocket = null;
		while (serverSocket != null)
		{
			// Listen and save each request to clientSocket
			try
			{
				clientSocket = serverSocket.accept();
			}
			catch (IOException e)
			{
				System.err.println("Exception: couldn't connect to client socket");
				e.printStackTrace();
				System
						.exit(1);
			}

			HashMap<String, Gene> genes;
			if (clientSocket != null)
			{
				try
				{
					InputStreamReader isr = new InputStreamReader(clientSocket.getInputStream());
					BufferedReader is = new BufferedReader(isr);
					BufferedOutputStream os = new BufferedOutputStream(clientSocket.getOutputStream());

					//Gets the request socket data
					String line;
					while (!((line = is.readLine()) == null || line.indexOf("GET") >= 0))
					{
					}
					String query = getQueryString(line);

					//Determine which action to take
					//And do it
					HashMap<String, String> queryArgs = parseQueryString(query);
					Calendar calendar = new GregorianCalendar();
					System.out.print(calendar.getTime() + "\t" + queryArgs.get("HOST"));

					String action = queryArgs.get("ACTION");

					if (action == null || action.equalsIgnoreCase("drawGenes"))
					{

						BufferedImage img;
						try
						{
							System.out.println("\tACTION:drawGenes");
							genes = parseGenes(queryArgs);
							img = drawGenes(queryArgs, genes);
						}
						catch (Exception e)
						{
							img = this.drawString("Malformed query, " + query + ", " + e.getMessage());
							e.printStackTrace();
						}
						this.drawImage(os, img);
					}
					else if (action.equalsIgnoreCase("seqLogo"))
					{
						System.out.println("\tACTION:seqLogo");
						drawSeqLogo(os, queryArgs);
					}
					os.flush();
					os.close();
					is.close();
					clientSocket.close();
				}
				catch (Exception e)
				{
					System.err.println("Exception: " + e);
					e.printStackTrace();
					try
					{
						clientSocket.close();
					}
					catch (IOException closeFailure)
					{
						System.err.println("Exception: " + closeFailure);
					}
				}
			}
		}

	}

	/**
	 * This is the definition of a gene used for this graphical representation.
	 * 
	 * @see Motif
	 * @see MotifInstance
	 */
	private static class Gene
	{
		ArrayList<MotifInstance> hits;
		final int length;
		final String name;

		Gene(String name, int length)
		{
			this.name = name;
			this.length = length;
			hits = new ArrayList<MotifInstance>();
		}

		public void addMotif(Motif m, int start)
		{
			hits.add(new MotifInstance(m, start));
		}

		/** Draws the gene line, its name and its motif instances, right-aligned at canvasWidth. */
		public void draw(Graphics2D g2, int canvasWidth, double scalingFac)
		{
			int relLen = (int) (scalingFac * length);
			g2.setColor(GENE_COLOR);
			g2.fillRect(canvasWidth - relLen, 0, relLen, GENE_THICKNESS);

			g2.setColor(FONT_COLOR);

			//Draw name
			String displayName = name.length() < 10 ? name : name.substring(0, 5) + "..." + name.substring(name.length() - 3);
			FontRenderContext frc = g2.getFontRenderContext();
			TextLayout layout = new TextLayout(displayName, g2.getFont(), frc);

			layout.draw(g2, canvasWidth + NAME_OFFSET, g2.getFont().getSize2D() / 4f);

			for (int i = hits.size() - 1; i >= 0; i--)
			{
				MotifInstance m = hits.get(i);
				m.draw(g2, canvasWidth, scalingFac);
			}

		}

		/** Returns a String representation of the Gene. For debugging purposes. */
		@Override
		public String toString()
		{
			String s = name + "," + length + "(";
			for (int i = 0; i < hits.size(); i++)
			{
				s += hits.get(i) + ";";
			}
			return s + ")";
		}
	}

	/**
	 * This is the definition of a motif for the graphical representation.
	 * 
	 * @see Gene
	 * @see MotifInstance
	 */
	private static class Motif
	{
		final Color color;
		final int length;
		final String name;

		Motif(String name, int length, Color color)
		{
			this.name = name;
			this.length = length;
			this.color = color;
		}

		@Override
		public String toString()
		{
			return name + "," + length;
		}
	}

	/**
	 * This is the definition of a motif instance _in a gene_ for the graphical representation.
	 * 
	 * @see Motif
	 * @see Gene
	 */
	private static class MotifInstance
	{
		final Motif m;
		/** Position relative to the start of the gene */
		final int relativeStart;

		MotifInstance(Motif motif, int start)
		{
			m = motif;
			relativeStart = start;
		}

		/** Draws the motif instance, presumably within a Gene currently. */
		public void draw(Graphics2D g2, int canvasWidth, double scalingFac)
		{
			int relLen = Math.max((int) (scalingFac * m.length), MIN_MOTIF_WIDTH);
			g2.setColor(m.color);
			g2.fillRect(canvasWidth + (int) (scalingFac * relativeStart), -(MOTIF_THICKNESS - GENE_THICKNESS) / 2, relLen,
					MOTIF_THICKNESS);
		}

		/** Returns a String representation of the MotifInstance; for debugging. */
		@Override
		public String toString()
		{
			return m + "," + relativeStart;
		}
	}

}

/*
 * Stand-in for the Acme GIF encoder, which no package registry serves: the members
 * ServerSocketImageWriter uses, handing on to javax.imageio's GIF writer.
 */
package Acme.JPM.Encoders;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image to a stream as a GIF.
 */
public class GifEncoder {

	private final Image image;
	private final OutputStream out;

	/**
	 * @param image
	 * @param out
	 */
	public GifEncoder(Image image, OutputStream out) {
		this.image = image;
		this.out = out;
	}

	/**
	 * Writes the GIF.
	 * 
	 * @throws IOException
	 */
	public void encode() throws IOException {
		BufferedImage img = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_RGB);
		img.getGraphics().drawImage(image, 0, 0, null);
		if (!ImageIO.write(img, "gif", out))
			throw new IOException("No GIF writer");
	}
}

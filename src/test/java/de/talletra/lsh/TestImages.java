package de.talletra.lsh;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws the JPEGs that the tests index: a coloured ground with a white disc.
 */
class TestImages {
	static final Color[] GROUNDS = { Color.RED, Color.GREEN, Color.BLUE };

	static File drawJpeg(File file, Color ground) throws IOException {
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(ground);
		g.fillRect(0, 0, 120, 90);
		g.setColor(Color.WHITE);
		g.fillOval(30, 20, 50, 50);
		g.dispose();
		ImageIO.write(img, "jpg", file);
		return file;
	}

	/** Draws img0.jpg, img1.jpg and img2.jpg on the three grounds. */
	static File drawFolder(File dir) throws IOException {
		dir.mkdirs();
		for (int i = 0; i < GROUNDS.length; i++) {
			drawJpeg(new File(dir, "img" + i + ".jpg"), GROUNDS[i]);
		}
		return dir;
	}
}

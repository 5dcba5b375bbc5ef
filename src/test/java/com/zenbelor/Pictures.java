package com.zenbelor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Smooth test pictures, written as P5/P6 files or built in memory, and their distance. */
public class Pictures
{
	public static int sample(int x, int y, int band)
	{
		// Band 0 spans 48..207 (128 - 60 - 20 up to 128 + 60 + 39 - 20), and each band adds 10.
		// Every band stays within 0..255, so write() and setSample store it exactly.
		return (int)(128 + 60 * Math.sin((x + 13 * band) / 7.0) * Math.cos(y / 5.0) + (x + y) % 40 - 20 + 10 * band);
	}

	/** bands 1 gives a P5 (grey) picture, 3 a P6 (RGB) one. */
	public static File write(File file, int w, int h, int bands) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		// Binary PNM header with maxval 255 and a single newline before the raw samples.
		out.write(((bands == 1 ? "P5" : "P6") + "\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				for(int b = 0; b < bands; b++)
					out.write(sample(x, y, b));
		out.close();
		return file;
	}

	public static BufferedImage image(int w, int h, int bands)
	{
		BufferedImage image = new BufferedImage(w, h, bands == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				for(int b = 0; b < bands; b++)
					image.getRaster().setSample(x, y, b, sample(x, y, b));
		return image;
	}

	/** Mean absolute difference between a picture and the samples it was made of. */
	public static double error(BufferedImage image, int bands)
	{
		double sum = 0;
		for(int y = 0; y < image.getHeight(); y++)
			for(int x = 0; x < image.getWidth(); x++)
				for(int b = 0; b < bands; b++)
					sum += Math.abs(image.getRaster().getSample(x, y, b) - sample(x, y, b));
		// Averaged over every sample of the first `bands` bands.
		return sum / (image.getWidth() * image.getHeight() * bands);
	}
}

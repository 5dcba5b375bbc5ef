package com.zenbelor.image;

import java.awt.image.BufferedImage;

/**
 * Muestra una matriz de niveles de gris [fila][columna] como imagen de 8 bpp.
 */
public class PGMEncoder
{
	private int width;
	private int height;
	private int[] buffer;

	/**
	 * KLT results may fall outside 0..255, so each value is rounded and clamped to that range.
	 */
	public PGMEncoder(double[][] matrix)
	{
		// Rows are taken to be as long as the first one; an empty matrix fails here.
		height = matrix.length;
		width = matrix[0].length;
		buffer = new int[width * height];
		int k = 0;
		for(int j = 0; j < height; j++)
		{
			for(int i = 0; i < width; i++)
			{
				final long value = Math.round(matrix[j][i]);
				// For example -3.6 rounds to -4 and becomes 0; 255.5 rounds to 256 and becomes
				// 255.
				buffer[k++] = (int)(value < 0 ? 0 : (value > 255 ? 255 : value));
			}
		}
	}

	public void showImage(String title)
	{
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		// Row-major buffer, one sample per pixel for the single grey band.
		image.getRaster().setPixels(0, 0, width, height, buffer);
		ImageCanvas.showImage(title, image);
	}
}

/*
 * Reads a binary PGM stream: text header lines, then one unsigned byte per sample, stored as ints.
 * getVector parses the header and caches the samples. getMatrix reshapes them into rows using the
 * width and height set by getVector, so getVector or getImage must run first. getImage copies the
 * samples into a BufferedImage of the given type, which showImage and main display in an AWT
 * frame. The stream is closed after the first read, so a decoder parses its input once.
 */
package com.zenbelor.image;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PGMDecoder
{
	private int width;
	private int height;
	private DataInputStream inputStream;
	private int[] buffer;
	private double[][] matrix;
	protected String filename;
	protected String ImageType;
	protected String HeaderId;
	protected int BandCount;
	protected int ColorType;
	
	/**
	 * ImageType appears only in the error message; HeaderId is the expected first line; BandCount
	 * is the number of samples per pixel, and ColorType is passed to BufferedImage.
	 */
	public PGMDecoder(InputStream stream, String ImageType, String HeaderId, int BandCount, int ColorType) throws IOException
	{
		inputStream = new DataInputStream(new BufferedInputStream(stream));
		this.ImageType = ImageType;
		this.HeaderId = HeaderId;
		this.BandCount = BandCount;
		this.ColorType = ColorType;
	}

	public PGMDecoder(InputStream stream) throws IOException
	{
		this(stream, "PGM", "P5", 1, BufferedImage.TYPE_BYTE_GRAY);
	}
	
	public PGMDecoder(String filename) throws IOException
	{
		this(new FileInputStream(filename));
		this.filename = filename;
	}

	public int[] getVector() throws IOException
	{
		// Cached result; this check also keeps a second call from reading the stream, which is
		// closed after the first.
		if(buffer != null) return buffer;
		try
		{
			String imageType = getLine();		
			if(!imageType.equalsIgnoreCase(HeaderId))
				throw new IOException("Header inválido: La imagen no es del tipo " + ImageType);

			final String imageSize = getLine();
			// Width and height must be on one line, split at the first space, so "640 480" gives
			// 640 and 480.
			final int index = imageSize.indexOf(" ");
			if(index == -1)
				throw new IOException("Header inválido: No se puede determinar el tamaño de la imagen");
			width = Integer.parseInt(imageSize.substring(0, index));
			height = Integer.parseInt(imageSize.substring(index + 1));
			// The product is computed as a long so an oversized header is rejected instead of
			// overflowing the array size.
			if(width <= 0 || height <= 0 || (long)width * height * BandCount > Integer.MAX_VALUE)
				throw new IOException("Header inválido: Tamaño de imagen inválido");

			final String pixelRange = getLine();
			// Only a maximum value of exactly 255 is accepted, one byte per sample.
			if(Integer.parseInt(pixelRange) != 255)
				throw new IOException("Solo se puede decodificar imagenes de 8 bpp");
		
			final byte[] bytes = new byte[width * height * BandCount];
			// Throws EOFException if the stream holds fewer samples than the header declares.
			inputStream.readFully(bytes);
			buffer = new int[bytes.length];
			for(int i = 0; i < bytes.length; i++)
			{
				// bytes con signo a rango 0..255
				buffer[i] = bytes[i] >= 0 ? bytes[i] : bytes[i] + 256;
			}
			return buffer;
		}
		finally
		{
			// Runs on failure too, so a failed call leaves the stream closed and a retry cannot
			// read it.
			inputStream.close();
		}
	}
	
	/**
	 * Reads the first width times height samples, so for BandCount above 1 the later bands are not
	 * included.
	 */
	public double[][] getMatrix()
	{
		if(matrix != null) return matrix;
		matrix = new double[height][width];
		int k = 0;
		for(int j = 0; j < height; j++)
		{
			for(int i = 0; i < width; i++)
			{
				matrix[j][i] = buffer[k++];
			}
		}
		return matrix;
	}
	
	public Image getImage() throws IOException
	{
		final int[] buffer = getVector();
		final BufferedImage image = new BufferedImage(width, height, ColorType);
		final WritableRaster raster = image.getRaster();
		raster.setPixels(0, 0, width, height, buffer);
		return image;
	}

	private String getLine() throws IOException
	{
		String line;
		do
		{
			line = inputStream.readLine();
			if(line == null) throw new IOException("Formato inválido");
			line = line.trim();
		}
		while(line.startsWith("#"));
		return line;
	}
	
	public void showImage()
	{
		try
		{
			final Frame frame = new Frame("PGMDecoder (u)2004, Diego Martinez" + (filename != null ? " - '"+filename+"'" : ""));
			frame.add(new ImageCanvas(getImage()));
			frame.addWindowListener(
				new WindowAdapter()
				{
					public void windowClosing(WindowEvent evt)
					{
						// Closing this window disposes only the frame, whereas the frame built in
						// main exits the process.
						evt.getWindow().dispose();
					}
				});
			frame.pack();
			frame.show();
		}
		catch(Throwable e)
		{
			e.printStackTrace(); 
		}
	}
	
	public static void main(String[] args)
	{
		System.err.println("PGMDecoder, (u)2004, Diego Martinez");
		System.err.println();
		if(args.length < 1)
		{
			System.err.println("Argumento: Nombre de archivo .pgm");
			return;
		}
		try
		{
			final String file = args[0];
			Frame frame = new Frame("PGMDecoder (u)2004, Diego Martinez - '"+file+"'");
			frame.add(new ImageCanvas(new PGMDecoder(file).getImage()));
			frame.addWindowListener(
				new WindowAdapter()
				{
					public void windowClosing(WindowEvent evt)
					{
						System.exit(0);
					}
				}
			);
			frame.pack();
			frame.show();
		}
		catch(Throwable e)
		{ 
			e.printStackTrace(); 
		}
	}
}

package com.zenbelor.image;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Componente AWT que dibuja una imagen a su tamaño real.
 */
public class ImageCanvas extends Canvas
{
	/**
	 * Kept as given; paint and getPreferredSize read it on every call.
	 */
	private Image image;

	public ImageCanvas(Image image)
	{
		this.image = image;
	}

	public void paint(Graphics g)
	{
		// Passing the canvas as observer repaints it as more of a loading image arrives.
		g.drawImage(image, 0, 0, this);
	}

	/**
	 * The preferred size is the image's, so pack() fits the window to the picture.
	 */
	public Dimension getPreferredSize()
	{
		// An image still loading reports -1 for its sizes; a BufferedImage always knows them.
		return new Dimension(image.getWidth(this), image.getHeight(this));
	}

	/**
	 * Muestra la imagen en una ventana con el título dado; al cerrarla solo se libera esa ventana.
	 */
	public static void showImage(String title, Image image)
	{
		final Frame frame = new Frame(title);
		frame.add(new ImageCanvas(image));
		frame.addWindowListener(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent evt)
				{
					// Disposes only the window closed; other windows showing images stay open.
					evt.getWindow().dispose();
				}
			});
		frame.pack();
		frame.show();
	}
}

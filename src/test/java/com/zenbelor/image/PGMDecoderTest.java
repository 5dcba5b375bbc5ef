/*
 * Feeds hand-built byte streams to PGMDecoder: a P5 picture with a comment line must come back as
 * rows of grey levels, while a P6 header or a maximum value of 65535 must be refused with the
 * exact messages shown.
 */
package com.zenbelor.image;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PGMDecoderTest
{
	private static PGMDecoder decoder(String header, int[] pixels) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(header.getBytes("US-ASCII"));
		for(int i = 0; i < pixels.length; i++) bytes.write(pixels[i]);
		return new PGMDecoder(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private static void assertRefused(String header, String message)
	{
		try
		{
			// Six zero pixels match the 3x2 header; the constructor and getVector both sit inside
			// the try, so a refusal from either is caught.
			decoder(header, new int[6]).getVector();
			fail("accepted " + header);
		}
		catch(IOException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void readsGreyLevelsPastACommentLine() throws IOException
	{
		PGMDecoder decoder = decoder("P5\n# comentario\n3 2\n255\n", new int[]{0, 127, 128, 200, 255, 1});
		decoder.getVector();
		// The header "3 2" means 3 columns and 2 rows, so the six bytes fill two rows of three.
		double[][] matrix = decoder.getMatrix();
		assertEquals(2, matrix.length);
		assertArrayEquals(new double[]{0, 127, 128}, matrix[0], 0);
		assertArrayEquals(new double[]{200, 255, 1}, matrix[1], 0);
	}

	@Test
	public void refusesOtherTypesAndDepths()
	{
		assertRefused("P6\n3 2\n255\n", "Header inválido: La imagen no es del tipo PGM");
		assertRefused("P5\n3 2\n65535\n", "Solo se puede decodificar imagenes de 8 bpp");
	}
}

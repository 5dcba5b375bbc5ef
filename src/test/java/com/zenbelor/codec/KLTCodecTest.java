package com.zenbelor.codec;

import static org.junit.Assert.*;

import com.zenbelor.Pictures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class KLTCodecTest
{
	private static BufferedImage roundTrip(BufferedImage input, int coefficients, byte outputType) throws Exception
	{
		KLTEncoder encoder = new KLTEncoder(input);
		encoder.setNumberOfCoefficients(coefficients);
		encoder.setOutputImageType(outputType);
		KLTDecoder decoder = new KLTDecoder(new ByteArrayInputStream(encoder.encodeImage()));
		assertEquals(outputType, decoder.getImageType());
		return (BufferedImage)decoder.decode();
	}

	@Test
	public void greyPictureComesBackCloseAndWorseWithFewerCoefficients() throws Exception
	{
		BufferedImage input = Pictures.image(40, 24, 1);
		BufferedImage all = roundTrip(input, 64, (byte)0);
		assertEquals(40, all.getWidth());
		assertEquals(24, all.getHeight());
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, all.getType());
		double full = Pictures.error(all, 1);
		assertTrue("error " + full, full < 2.5);
		double few = Pictures.error(roundTrip(input, 3, (byte)0), 1);
		assertTrue("error " + few + " vs " + full, few > full + 5.0);
	}

	@Test
	public void rgbPictureComesBackClose() throws Exception
	{
		BufferedImage decoded = roundTrip(Pictures.image(32, 24, 3), 64, (byte)2);
		assertEquals(32, decoded.getWidth());
		assertEquals(24, decoded.getHeight());
		double error = Pictures.error(decoded, 3);
		assertTrue("error " + error, error < 2.5);
	}

	@Test
	public void oddSizedYCrCbPictureDecodesToItsSize() throws Exception
	{
		BufferedImage decoded = roundTrip(Pictures.image(37, 29, 3), 64, (byte)3);
		assertEquals(37, decoded.getWidth());
		assertEquals(29, decoded.getHeight());
		double error = Pictures.error(decoded, 3);
		assertTrue("error " + error, error < 10.0);
	}

	@Test
	public void bitStreamRoundTripsChannelsAndUnencodedFields() throws Exception
	{
		HuffmanMultiplexerBitStream out = new HuffmanMultiplexerBitStream();
		int[] symbols = {0x35, 0x12, 0x35, 0, 0x35, 0x7f};
		for(int i = 0; i < symbols.length; i++)
		{
			out.write(0, symbols[i]);
			out.writeUnencodedBitStream(i * 5 + 1, 7);
		}
		out.write(1, 9);
		out.write(1, 9);
		out.write(4, 300);
		out.writeUnencodedBitStream(0xABCD, 16);
		out.write(4, 2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.encodeIntoByteArray(bytes);

		HuffmanMultiplexerBitInputStream in = new HuffmanMultiplexerBitInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for(int i = 0; i < symbols.length; i++)
		{
			assertEquals(symbols[i], in.read(0));
			assertEquals(i * 5 + 1, in.readUnencoded(7));
		}
		assertEquals(9, in.read(1));
		assertEquals(9, in.read(1));
		assertEquals(300, in.read(4));
		assertEquals(0xABCD, in.readUnencoded(16));
		assertEquals(2, in.read(4));
		try
		{
			in.read(0);
			fail("read past the element count");
		}
		catch(KLTException e)
		{
		}
	}
}

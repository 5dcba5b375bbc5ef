/*
 * Checks the KLT codec end to end in memory: pictures are encoded to a byte array, decoded again
 * and compared with the generating sample function through mean absolute error. Further tests
 * cover a basis stored in a separate file, dark pixels after heavy truncation, the length of a
 * Huffman code and the multiplexed bit stream read back in write order.
 */
package com.zenbelor.codec;

import static org.junit.Assert.*;

import com.zenbelor.Pictures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class KLTCodecTest
{
	/**
	 * Encoder defaults are kept apart from the coefficient count and output type; the decoder must
	 * report the same type before the picture is returned.
	 */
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
		// With 3 coefficients the error must exceed the full run by more than 5 levels, so the
		// count has a visible effect.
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
		// Odd sides check that decoding crops back to 37x29; the error bound here is 10 rather
		// than 2.5.
		BufferedImage decoded = roundTrip(Pictures.image(37, 29, 3), 64, (byte)3);
		assertEquals(37, decoded.getWidth());
		assertEquals(29, decoded.getHeight());
		double error = Pictures.error(decoded, 3);
		assertTrue("error " + error, error < 10.0);
	}

	/** Grey picture in vertical stripes: flat halves (100 and 160), or black with white bars. */
	private static BufferedImage stripes(int w, int h, boolean flat)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				image.getRaster().setSample(x, y, 0, flat ? (x < w / 2 ? 100 : 160) : ((x / 5 + y / 7) % 3 == 0 ? 255 : 0));
		return image;
	}

	@Test
	public void flatAreasComeBackExactlyWithTheBasisEmbeddedOrApart() throws Exception
	{
		// Equal DC between blocks and basis entries near zero give zero-length values
		BufferedImage input = stripes(96, 72, true);
		BufferedImage[] decoded = new BufferedImage[2];
		decoded[0] = roundTrip(input, 64, (byte)0);

		// The first encoder only writes the basis to the temporary file; the second reads it with
		// embedding off, so the file must exist before the second encodeImage, and the decoder is
		// pointed at it too.
		File kltc = File.createTempFile("stripes", ".kltc");
		KLTEncoder first = new KLTEncoder(input);
		first.setNumberOfCoefficients(64);
		first.setKLTBaseOutputName(kltc.getPath());
		first.encodeImage();
		KLTEncoder encoder = new KLTEncoder(input);
		encoder.setNumberOfCoefficients(64);
		encoder.setEmbedKLTVectors(false);
		encoder.setKLTBaseName(kltc.getPath());
		KLTDecoder decoder = new KLTDecoder(new ByteArrayInputStream(encoder.encodeImage()));
		decoder.setKLTBaseName(kltc.getPath());
		decoded[1] = (BufferedImage)decoder.decode();
		assertTrue(kltc.delete());

		// Both the embedded and the separate-basis results must equal the input sample for sample.
		for(int i = 0; i < 2; i++)
			for(int y = 0; y < 72; y++)
				for(int x = 0; x < 96; x++)
					assertEquals(input.getRaster().getSample(x, y, 0), decoded[i].getRaster().getSample(x, y, 0));
	}

	@Test
	public void undershootBelowBlackComesBackBlack() throws Exception
	{
		BufferedImage input = stripes(64, 48, false);
		BufferedImage decoded = roundTrip(input, 4, (byte)0);
		double sum = 0;
		int count = 0;
		for(int y = 0; y < 48; y++)
			for(int x = 0; x < 64; x++)
				if(input.getRaster().getSample(x, y, 0) == 0)
				{
					sum += decoded.getRaster().getSample(x, y, 0);
					count++;
				}
		// Only pixels that were 0 are averaged; with 4 coefficients their decoded mean must stay
		// under 30.
		assertTrue("mean " + sum / count, sum / count < 30);
	}

	@Test
	public void huffmanCodeIsOptimalWhateverTheOrderOfFrequencies()
	{
		// 0 appears 4 times, 1 three, 2 twice and 3 once: 4*1 + 3*2 + 2*3 + 1*3 = 19 bits
		HuffmanEncoder encoder = new HuffmanEncoder(new int[]{0, 0, 0, 0, 1, 1, 1, 2, 2, 3});
		int bits = 0;
		for(int i = 0; i < encoder.getSymbols().length; i++)
			bits += (4 - encoder.getSymbols()[i].getSymbol()) * encoder.getSymbols()[i].getSize();
		assertEquals(19, bits);
	}

	@Test
	public void bitStreamRoundTripsChannelsAndUnencodedFields() throws Exception
	{
		HuffmanMultiplexerBitStream out = new HuffmanMultiplexerBitStream();
		int[] symbols = {0x35, 0x12, 0x35, 0, 0x35, 0x7f};
		for(int i = 0; i < symbols.length; i++)
		{
			out.write(0, symbols[i]);
			// Raw 7-bit fields 1, 6, ..., 26 are interleaved with channel 0 symbols; reads must
			// repeat the same order of channels and raw fields.
			out.writeUnencodedBitStream(i * 5 + 1, 7);
		}
		out.write(1, 9);
		out.write(1, 9);
		out.write(4, 300);
		out.writeUnencodedBitStream(0xABCD, 16);
		out.write(4, 2);
		out.write(2, -7);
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
		assertEquals(-7, in.read(2));
		// Channel 0 received six symbols, so a seventh read must throw KLTException.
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

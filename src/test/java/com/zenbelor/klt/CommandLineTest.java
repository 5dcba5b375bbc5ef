/*
 * Runs the klt command line on P5 and P6 files written to a temporary folder, with "c" selecting
 * encoding and "d" decoding, and checks the messages on standard error and the decoded .klti
 * files. Covers help text, comments, grey output from colour input, a basis kept in a separate
 * .kltc file, progress output and rejected values or pictures.
 */
package com.zenbelor.klt;

import static org.junit.Assert.*;

import com.zenbelor.Pictures;
import com.zenbelor.codec.KLTDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs java -jar klt.jar with these arguments and returns what it wrote to System.err. */
	private static String run(String[] args) throws Exception
	{
		// Standard error is swapped for an autoflushing UTF-8 buffer and restored in finally, so a
		// throwing run leaves the real stream in place for later tests.
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true, "UTF-8"));
		try
		{
			KLTCommandLineSupport.main(args);
		}
		finally
		{
			System.setErr(err);
		}
		return bytes.toString("UTF-8");
	}

	private File picture(String name, int w, int h, int bands) throws Exception
	{
		return Pictures.write(new File(folder.getRoot(), name), w, h, bands);
	}

	private File sibling(File file, String extension)
	{
		String name = file.getPath();
		// Replaces the text after the last dot: ".../pic.pgm" with ".klti" gives ".../pic.klti".
		return new File(name.substring(0, name.lastIndexOf('.')) + extension);
	}

	@Test
	public void withoutCommandPrintsHelp() throws Exception
	{
		// No command, or an unknown one such as "x", prints both usage lines; "c" alone prints the
		// encoder options.
		assertTrue(run(new String[0]).contains("java -jar klt.jar c ARGS_CODIFICADOR"));
		assertTrue(run(new String[]{"x"}).contains("java -jar klt.jar d ARGS_DECODIFICADOR"));
		assertTrue(run(new String[]{"c"}).contains("-kNombre"));
	}

	@Test
	public void greyPictureEncodesToKltiThatDecodesClose() throws Exception
	{
		File pgm = picture("pic.pgm", 45, 37, 1);
		String err = run(new String[]{"c", "-q90", "-mCompresión", pgm.getPath()});
		File klti = sibling(pgm, ".klti");
		// The message must name the output path and its exact length in bytes.
		assertTrue(err, err.contains(klti.getPath()) && err.contains(klti.length() + " bytes"));
		KLTDecoder decoder = new KLTDecoder(klti.getPath());
		// The comment is written and read in the default charset
		assertEquals(new String("Compresión".getBytes()), decoder.getComment());
		BufferedImage image = (BufferedImage)decoder.decode();
		assertEquals(45, image.getWidth());
		assertEquals(37, image.getHeight());
		assertTrue(Pictures.error(image, 1) < 2.5);
	}

	@Test
	public void colourPictureEncodesAsGrey() throws Exception
	{
		File ppm = picture("pic.ppm", 33, 20, 3);
		run(new String[]{"c", "-t0", ppm.getPath()});
		KLTDecoder decoder = new KLTDecoder(sibling(ppm, ".klti").getPath());
		assertEquals(0, decoder.getImageType());
		BufferedImage image = (BufferedImage)decoder.decode();
		double error = 0;
		for(int y = 0; y < 20; y++)
			for(int x = 0; x < 33; x++)
			{
				// The expected grey level uses the weights 0.289, 0.587 and 0.114 on the three
				// sample bands; the mean gap must stay under 3.
				double luma = 0.289 * Pictures.sample(x, y, 0) + 0.587 * Pictures.sample(x, y, 1) + 0.114 * Pictures.sample(x, y, 2);
				error += Math.abs(image.getRaster().getSample(x, y, 0) - luma);
			}
		assertTrue(error / (33 * 20) < 3.0);
	}

	@Test
	public void basisKeptApartServesTheDecoderAndAnotherPicture() throws Exception
	{
		File a = picture("a.pgm", 45, 37, 1);
		run(new String[]{"c", "-e", a.getPath()});
		// With -e the basis lands beside the picture as a.kltc, and decoding a.klti without -k
		// must find and report it.
		File kltc = sibling(a, ".kltc");
		assertTrue(kltc.isFile());
		String err = run(new String[]{"d", sibling(a, ".klti").getPath()});
		assertTrue(err, err.contains("Utilizando coeficientes del archivo: '" + kltc.getPath() + "'"));
		assertTrue(err, err.contains("Tamaño de la imagen: 45x37"));

		File b = picture("b.pgm", 40, 32, 1);
		// Picture b is encoded with a's basis and kept unembedded, so its decoder must be given
		// the .kltc file before decode.
		run(new String[]{"c", "-k" + kltc.getPath(), "-e", b.getPath()});
		KLTDecoder decoder = new KLTDecoder(sibling(b, ".klti").getPath());
		assertFalse(decoder.getKLTVectorsEmbeded());
		decoder.setKLTBaseName(kltc.getPath());
		assertTrue(Pictures.error((BufferedImage)decoder.decode(), 1) < 2.5);

		assertTrue(kltc.delete());
		// Once the .kltc file is gone, decoding a.klti must ask for one with -k.
		err = run(new String[]{"d", sibling(a, ".klti").getPath()});
		assertTrue(err, err.contains("Debe indicar un archivo de coeficientes (.kltc) mediante el argumento -k"));
	}

	@Test
	public void progressShowsEachDictionaryAndItsEntropy() throws Exception
	{
		String err = run(new String[]{"c", "-p", picture("pic.pgm", 24, 16, 1).getPath()});
		assertTrue(err, err.contains("Progreso: 100%") && err.contains("Entropia de la fuente"));
	}

	@Test
	public void wrongValueOrPictureWritesNoFile() throws Exception
	{
		File pgm = picture("pic.pgm", 24, 16, 1);
		// A quality of 150 and output type 1 are refused with their messages, and no .klti
		// appears.
		assertTrue(run(new String[]{"c", "-q150", pgm.getPath()}).contains("La calidad debe ser entre 0 y 100"));
		assertTrue(run(new String[]{"c", "-t1", pgm.getPath()}).contains("Tipo de imagen de salida no soportado: 1"));
		assertFalse(sibling(pgm, ".klti").exists());

		File text = folder.newFile("notes.txt");
		java.nio.file.Files.write(text.toPath(), "hola\n".getBytes());
		// A text file fails at the header and likewise leaves no .klti behind.
		assertTrue(run(new String[]{"c", text.getPath()}).contains("Header inválido"));
		assertFalse(sibling(text, ".klti").exists());
	}
}

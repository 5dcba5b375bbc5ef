/*
 * Command-line encoder: reads a binary grey (.pgm) or colour (.ppm) picture, applies the options
 * to a KLTEncoder and writes the result beside the input as .klti. Option values are kept as raw
 * strings while the arguments are scanned, then parsed and applied inside one try block, so a bad
 * number or a rejected value stops the run there. After encoding, the output size and its bits per
 * pixel go to standard error.
 */
package com.zenbelor.klt;

import com.zenbelor.codec.KLTEncoder;
import com.zenbelor.codec.KLTException;
import com.zenbelor.image.PGMDecoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

/**
 * Codifica imágenes .pgm (gris) o .ppm (color) en archivos .klti
 */
public class EncodeKLT
{
  public static void main(String[] args)
  {
    System.err.println("EncodeKLT v1.0, (u)2004, Pablo Ortiz Medina");
    System.err.println();

    // Only the last argument can name the image.
    if (args.length==0 || !new File(args[args.length-1]).isFile())
    {
      // Reached when there are no arguments or the last one is not an existing regular file; the
      // usage text is printed and nothing is written.
      System.err.println("USO: com.zenbelor.klt.EncodeKLT [Argumentos] Nombre de archivo .pgm o .ppm");
      System.err.println();
      System.err.println("Argumentos:");
      System.err.println("\t-qN Calidad entre 0 y 100 (por defecto 75)");
      System.err.println("\t-bN Tamaño del bloque entre 1 y 255 (por defecto 8)");
      System.err.println("\t-cN Coeficientes conservados por bloque, entre 1 y el bloque al cuadrado (por defecto todos)");
      System.err.println("\t-tN Tipo de imagen de salida: 0 gris, 2 RGB, 3 YCrCb (por defecto el original)");
      System.err.println("\t-mTexto Comentario");
      System.err.println("\t-kNombre Codificar usando la base de la klt a partir del archivo .kltc");
      System.err.println("\t-e No embeber la base de la klt: se guarda en un archivo .kltc");
      System.err.println("\t-n Mostrar cada canal luego de la KLT");
      System.err.println("\t-p Mostrar progreso y estadísticas");
      return;
    }
    String imagefile=args[args.length-1];

    // Values are kept as given and parsed inside the try, so a bad number is reported there.
    String quality=null, blockSize=null, coefficients=null, outputType=null;
    String comment=null, kltBaseFile=null;
    boolean embed=true, showBands=false, showProgress=false;
    // The loop stops before the last argument, so the picture name is never read as an option.
    for (int i=0; i<args.length-1; i++)
    {
      String ctl = args[i].trim();
      // Empty arguments and a lone '-' are skipped; the length check keeps charAt(1) from
      // throwing.
      if (ctl.length()==0) continue;
      if (ctl.charAt(0)!='-') System.err.println("Ignorando parametro: '"+ctl+"'");
      else if (ctl.length()==1) continue;
      else
      {
        // The value follows the letter with no space, so '-q90' gives "90"; for the flags -e, -n
        // and -p it is ignored.
        String option = ctl.substring(2);
        switch (ctl.charAt(1))
        {
          case 'q':
            quality=option;
            break;
          case 'b':
            blockSize=option;
            break;
          case 'c':
            coefficients=option;
            break;
          case 't':
            outputType=option;
            break;
          case 'm':
            comment=option;
            break;
          case 'k':
            kltBaseFile = option;
            // Only a name with no dot at all gets the extension: '-kbase' becomes "base.kltc",
            // while '-kbase.v1' is kept as given.
            if (kltBaseFile.indexOf('.')==-1)
              kltBaseFile+=".kltc";
            break;
          case 'e':
            embed=false;
            break;
          case 'n':
            showBands=true;
            break;
          case 'p':
            showProgress=true;
            break;
          default:
            System.err.println("Argumento no reconocido: "+ctl);
        }
      }
    }

    // pic.pgm da pic.klti (y pic.kltc con -e)
    String basename = imagefile;
    int dot = basename.lastIndexOf('.');
    // Cut only when the last dot follows the last separator: "pic.pgm" gives "pic", but a dot in a
    // folder name leaves the path whole.
    if (dot > basename.lastIndexOf(File.separatorChar))
      basename = basename.substring(0, dot);
    String kltfile = basename+".klti";

    // A KLTException prints only its message; anything else, including a NumberFormatException
    // from an option value, prints a stack trace.
    try
    {
      // Lee la imagen...
      PGMDecoder decoder;
      // Only a lower-case .ppm suffix selects the P6 reader with three bands; every other name
      // goes to the PGM reader.
      if (imagefile.endsWith(".ppm"))
        decoder = new PGMDecoder(new FileInputStream(imagefile), "PPM", "P6", 3, BufferedImage.TYPE_3BYTE_BGR);
      else
        decoder = new PGMDecoder(imagefile);
      Image image = decoder.getImage();

      KLTEncoder ekl = new KLTEncoder(image);
      if (quality!=null) ekl.setQuality(Integer.parseInt(quality));
      if (blockSize!=null) ekl.setBlockSize(Integer.parseInt(blockSize));
      // Runs after setBlockSize so the default keeps every coefficient of the chosen block: -b16
      // without -c gives 256.
      ekl.setNumberOfCoefficients(coefficients!=null ? Integer.parseInt(coefficients) : ekl.getBlockSize()*ekl.getBlockSize());
      if (comment!=null) ekl.setComment(comment);
      if (kltBaseFile!=null) ekl.setKLTBaseName(kltBaseFile);
      if (!embed)
      {
        ekl.setEmbedKLTVectors(false);
        ekl.setKLTBaseOutputName(basename+".kltc");
      }
      ekl.setShowBands(showBands);
      ekl.setShowProgress(showProgress);
      // Dejar este comando al final de la secuencia
      if (outputType!=null) ekl.setOutputImageType((byte)Integer.parseInt(outputType));

      // Codifica y guarda la imagen
      ekl.encodeImage(kltfile);

      long size = new File(kltfile).length();
      System.err.println("Archivo generado: "+kltfile);
      if (!embed)
        System.err.println("Base de la klt guardada en: "+basename+".kltc");
      System.err.println("Tamaño: "+size+" bytes");
      // Bits per pixel is the file size in bits over the pixel count: 1200 bytes for a 40x30
      // picture give 9600 / 1200 = 8.0.
      System.err.println("BitsPerPixel: "+(size*8.0 / (image.getWidth(null)*image.getHeight(null))));
    }
    catch (KLTException e) {System.err.println(e.getMessage());}
    catch (Throwable e) {e.printStackTrace();}
  }
}

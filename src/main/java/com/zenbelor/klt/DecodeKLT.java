/*
 * Reads a KLT-coded image file named by the last argument and prints its size, type, block size,
 * comment and bits per pixel to standard error. It then finds the basis-coefficient file when the
 * vectors are not embedded, and finally decodes and displays the image. Arguments before the last
 * are options: -n turns on per-band display and -kName names a coefficient file. The decoder gets
 * its base file and band flag before decode() is called.
 */
package com.zenbelor.klt;

import com.zenbelor.codec.KLTConstants;
import com.zenbelor.codec.KLTDecoder;
import com.zenbelor.image.ImageCanvas;

import java.io.File;

/**
 * Decodifica imágenes .klt
 */
public class DecodeKLT
{
  public static void main(String[] args)
  {
    System.err.println("DecodeKLT v1.0, (u)2004, Pablo Ortiz Medina");
    System.err.println();
    String kltfile=null;

    // Parámetros...
    if (args.length>0)
    {
      // The last argument is tried as given, then with ".klti" appended, so "foto" resolves to
      // "foto.klti" when only that file exists.
      if (new File(args[args.length-1]).isFile())
        kltfile=args[args.length-1];
      else if (new File(args[args.length-1]+".klti").isFile())
        kltfile=args[args.length-1]+".klti";
    }

    if (kltfile==null)
    {
      System.err.println("USO: com.zenbelor.klt.DecodeKLT [Argumentos] Nombre de archivo .klti");
      System.err.println();
      System.err.println("Argumentos:");
      System.err.println("\t-kNombre Codificar usando la base de la klt a partir del archivo .kltc");
      System.err.println("\t-n Mostrar decodificación de cada canal");
      return;
    }

    boolean useExternalKLTBase=false;
    boolean showBands = false;
    String kltBaseFile = null;
    // The loop stops before the last argument because that one is the image file name.
    for (int i=0; i<args.length-1; i++)
    {
      String ctl = args[i].trim();
      if (ctl.length()==0) continue;
      if (ctl.charAt(0)!='-') System.err.println("Ignorando parametro: '"+ctl+"'");
      else if (ctl.length()==1) continue;
      else
      {
        // Text after the two-character flag is the option value, so "-kbase" gives "base".
        String option = ctl.substring(2);
        switch (ctl.charAt(1))
        {
          case 'n':
            showBands=true;
            break;
          case 'k':
            useExternalKLTBase = true;
            kltBaseFile = option;
            // A name with no dot gets ".kltc" added: "base" becomes "base.kltc", while "base.dat"
            // is kept.
            if (kltBaseFile.indexOf('.')==-1)
              kltBaseFile+=".kltc";
            break;
          default:
            System.err.println("Argumento no reconocido: "+ctl);
        }
      }
    }

    try
    {
      // Lee el archivo...
      KLTDecoder dkl = new KLTDecoder(kltfile);
      System.err.println("Tamaño de la imagen: "+dkl.getImageSize().x+"x"+dkl.getImageSize().y);
      System.err.println("Tipo de la imagen: "+getImageType(dkl.getImageType()));
      System.err.println("Tamaño del bloque: "+dkl.getBlockSize());
      System.err.println("Comentario: "+dkl.getComment());
      // File bytes times 8 divided by the pixel count; a 1000-byte file for a 100x100 image gives
      // 0.8.
      System.err.println("BitsPerPixel: "+(new File(kltfile).length()*8.0 / (dkl.getImageSize().x*dkl.getImageSize().y)));

      // Verifica si están embebidos...
      if (dkl.getKLTVectorsEmbeded())
        System.err.println("Coeficientes de la base: embebidos");
      else
      {
        // Without -k, the coefficient file name is derived from the image name, so "img.klt1.klti"
        // becomes "img.klt1.kltc".
        if (!useExternalKLTBase)
        {
          // Suponemos el tradicional nombre* (*imagenXX.kltX.kltc)
          kltBaseFile = kltfile;                                 // imagenXX.kltX[.klti]
          if (kltBaseFile.endsWith(".klti"))
            kltBaseFile = kltBaseFile.substring(0, kltBaseFile.length()-".klti".length())+".kltc";  // imagenXX.kltX.kltc
          if (kltBaseFile.indexOf('.')==-1)
            kltBaseFile+=".kltc";                                // imagen.kltc

          // If the derived file does not exist, decoding stops with a request to use -k.
          if (!new File(kltBaseFile).isFile())
          {
            System.err.println("Debe indicar un archivo de coeficientes (.kltc) mediante el argumento -k");
            return;
          }
          else useExternalKLTBase = true;
        }
      }

      // When the vectors are embedded and no -k was given, no base name is set on the decoder.
      if (useExternalKLTBase)
      {
        System.err.println("Utilizando coeficientes del archivo: '"+kltBaseFile+"'");
        dkl.setKLTBaseName(kltBaseFile);
      }

      dkl.setShowBands(showBands);

      System.err.println();

      // Decodifica y despliega la imagen
      ImageCanvas.showImage(kltfile, dkl.decode());
    } catch (Throwable e) {e.printStackTrace();}
  }

  /**
   * Maps the decoder's image-type code to a Spanish label, or "Desconocido" for any other code.
   */
  private static String getImageType(int imagetype)
  {
    switch (imagetype)
    {
      case KLTConstants.IMAGE_RGB:
        return "Color RGB";
      case KLTConstants.IMAGE_GRAY:
        return "Escala de grises";
      case KLTConstants.IMAGE_YCrCb:
        return "Color YCrCb";
    }
    return "Desconocido";
  }
}

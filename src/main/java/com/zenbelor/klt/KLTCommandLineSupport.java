/*
 * Dispatches a command line to the encoder or the decoder. A first argument of "c" or "d", in
 * either case, selects the tool, and the remaining arguments go to its main. A missing or
 * different first argument prints usage and returns.
 */
package com.zenbelor.klt;

/**
 * Soporte para línea de comandos
 */
public class KLTCommandLineSupport
{
  public static void main(String[] args)
  {
    // Primer argumento debe ser c(codificar) o d(decodificar)
    if (args.length==0 || !(args[0].equalsIgnoreCase("c") || args[0].equalsIgnoreCase("d")))
    {
      // Ayuda...
      System.err.println("KLTEncoder/KLTDecoder - Stub de linea de comandos");
      System.err.println();
      System.err.println("Uso: java -jar klt.jar c ARGS_CODIFICADOR -> Invoca el codificador");
      System.err.println("Uso: java -jar klt.jar d ARGS_DECODIFICADOR -> Invoca el decodificador");
      System.err.println();
      System.err.println("Ejecute: 'java -jar klt.jar c' para ver opciones del codificador");
      System.err.println("         'java -jar klt.jar d' para ver opciones del decodificador");
      System.err.println();
      return;
    }

    // Ajusta los parámetros
    String[] cmdargs = new String[args.length-1];
    // Drops only the first argument, so "d foto" hands the decoder just "foto".
    System.arraycopy(args, 1, cmdargs, 0, cmdargs.length);

    if (args[0].equalsIgnoreCase("c"))
    {
      EncodeKLT.main(cmdargs);
    }
    else
    {
      DecodeKLT.main(cmdargs);
    }
  }
}

package com.zenbelor.codec;

import com.zenbelor.image.PGMEncoder;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementación del decodificador KLT.
 */
public class KLTDecoder implements KLTConstants {
	
	/**
	 * Indica sí el KLTDecoder abrió el FileInputStream
	 */
	private boolean ownerInputStream = false;
	/**
	 * Flujo del cual se lee la imagen comprimida
	 */
	private DataInputStream dataStream;
	/** Comentario al pie de la imagen */
	private String comment = "";
	/** Calidad de la imagen comprimida */
	private int quality;
	/** Cantidad de coeficientes utilizados */
	private int coefficients;
	/** Indica si se aplico o no el método de cuantización */
	private boolean useQuantization;
	/** Indica si la imagen contiene los vectores base de la KLT en el
	 * archivo de salida. En caso de ser false se requiere que use un archivo
	 * de coeficientes (.kltc)
	 */
	private boolean embedKLTVectors;
	/** Tipo de imagen comprimida */
	private byte imageType;
	/** Ancho de la imagen */
	private int imageWidth;
	/** Altura de la imagen */
	private int imageHeight;
	/** Imagen descomprimida */
	private BufferedImage image;
	/** Decodificador de Huffman */
	private HuffmanMultiplexerBitInputStream huffmanDecoder;
	/** Flujo con los coeficientes de la KLT (sí corresponde) */
	private HuffmanMultiplexerBitInputStream externalKLTReader;
	/** Archivo de coeficientes (.kltc) abierto, se cierra al terminar de decodificar */
	private InputStream kltInputStream;
	/** Matriz que almacena la imagen descomprimida */
	private double[][][] imageMatrix;
	/** Canal actual que se esta procesando */
	private int currentBand;
	/** Tamaño [ancho] del bloque */
	protected int BLOCK_WIDTH;
	/** Tamaño [cantidad de elementos] del bloque */
	protected int BLOCK_SIZE;
	/** Indica si se muestran los canales por separado */
	private boolean showBands = false;
	/** Indica si se utiliza un archivo de coeficetnes (.kltc) */
	private boolean useExternalKLTBase = false;
	/** Nombre del archivo que contiene los coeficientes de la KLT */
	private String externalKLTBaseInputName;
	
	/**
	 * Construye un KLTDecoder a partir de un archivo en disco
	 * @param filename Nombre del archivo en disco 
	 */
	public KLTDecoder(String filename) throws IOException {
		this(new FileInputStream(filename));
		// This is set only after the delegated constructor returns. Only a stream opened here is
		// closed after decoding.
		ownerInputStream = true;
	}
	
	/**
	 * El constructor de KLTDecoder
	 */
	public KLTDecoder(InputStream inputStream) throws IOException {
		dataStream = new DataInputStream(inputStream);
		// The header is parsed eagerly, so size, type and comment are available before decode(),
		// and a bad header fails here.
		readHeader();
	}
	
	/**
	 * Indica si se mostraran los diferentes canales de la imagen
	 * al mismo momento de decodificarlos. 
	 * @param showBands "true" Muestra los canales, "false" en contrario.
	 */
	public void setShowBands(boolean showBands) {
		this.showBands = showBands;
	}

	/**
	 * Obtiene si se mostraran los canales
	 * @return Si "true" se muestran los canales.
	 */
	public boolean getShowBands() {
		return this.showBands;
	}

	/**
	 * Obtiene el comentario de la imagen comprimida
	 * @return String Conteniendo el comentario.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Devuelve el tamaño de bloque de la imagen.
	 * @return Tamaño del bloque
	 */
	public int getBlockSize() {
		return BLOCK_WIDTH;
	}
	
	/**
	 * Devuelve el tipo de imagen que fue comprimida
	 * @return Tipo de la imagen
	 */
	public int getImageType() {
		return imageType;
	}
	
	/**
	 * Devuelve las medidas de la imagen
	 * @return Punto con las dimensiones de la imagen.
	 */
	public Point getImageSize() {
		return new Point(imageWidth, imageHeight);
	}
	
	/**
	 * Devuelve si la imagen comprimida tiene embebida la base de vectores
	 * necesaria para descomprimir.
	 * @return boolean "true" la imagen tiene la base embebida, "false" es necesaria.
	 */
	public boolean getKLTVectorsEmbeded() {
		return embedKLTVectors;
	}
	
	/**
	 * Establece el nombre del archivo que contiene 
	 * los la base de vectores de la KLT
	 * @param kltBaseName Nombre del archivo con la base de vectores.
	 */
	public void setKLTBaseName(String kltBaseName) {
		// Once this is set, the basis is always read from the file, even when the image embeds
		// one. It only takes effect if called before decode().
		useExternalKLTBase = true;
		externalKLTBaseInputName = kltBaseName;
	}
	
	/**
	 * Esta función descomprime la imagen comprimida
	 * en el <i>InputStream</i> informado en el 
	 * constructor de esta instancia.
	 * @return La imagen descomprimida
	 * @throws KLTException
	 */
	public Image decode() throws KLTException {
		try {
			// The decoded image is cached. Later calls return it without touching the stream,
			// which may already be closed.
			if (this.image == null)
			    decodeImage();
			
			return image;
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new KLTException("Ocurrio un error de IO al decodificar la imagen: " + e.getMessage());
		}
	}
	
	private void decodeImage () throws IOException, KLTException {
		
		try {
			decompressImage();
		} finally {
			// Runs even when decoding fails, closing the owned stream and any .kltc file.
			if (ownerInputStream)
				dataStream.close();
			if (kltInputStream != null)
				kltInputStream.close();
		}
			
	}

	/**
	 * Lee de la parte previa de datos de la imagen o Header
	 * @throws IOException Error de entrada/salida
	 * @throws KLTException Error del codec
	 */
	private void readHeader() throws IOException, KLTException {
		
		// El header esta formado de que comienza con una cadena en texto
		// --> KLTConstants.FORMAT_STRING, que debe coincidir con el esperable para esta versión
		// Se lee entonces el tamaño esperado esta cadena y se compara con lo esperado:
		
		byte[] tmp = new byte[KLTConstants.FORMAT_STRING.length()];
		
		dataStream.readFully(tmp);
		
		if (!new String(tmp).equals(KLTConstants.FORMAT_STRING)) 
			throw new KLTException("El archivo no tiene el format correcto [FormatString]");
     	
     	// Se lee entonces cuantos bytes del comentario
     	short commentSize = dataStream.readShort();
     	
     	// y se lee, si es que corresponde el comentario propiamente dicho
     	if (commentSize > 0) {
     		tmp = new byte[commentSize];
     		dataStream.readFully(tmp);
			this.comment = new String(tmp);
	 	}
		 	
	 	// byte que contiene el tipo de imagen y si se embeben 
	 	// los valores de la KLT
	 	// |          Bits            | Significado                               |
	 	// | -------------------------| ------------------------------------------|
	 	// |<-- 7 -->..<-- 3 -->      | No usados                                 |
	 	// |<-- 2 --><-- 1 -->        | Indica el tipo de imagen                  |
	 	// |<-- 0 -->                 | Indica sí se embiben los coef. de la KLT  |
	 	
		byte flags = dataStream.readByte();
		// Example: flags 0x05 gives an embedded basis and type (5>>1)&3 = 2, which is RGB.
		this.embedKLTVectors = (flags & 0x1) != 0;
		this.imageType = (byte)((flags >> 1) & 0x3);
		
		// byte que contiene el tamaño del bloque utilizado
		// 8 bits 0-255 [1..255], no tiene sentido el 0
		// | Bits en Big Endian	| Significado                              |
	 	// | ---------------------| -----------------------------------------|
	 	// |<-- 7-->..<-- 0-->		|  Tamaño del bloque                               |	 	

		setBlockSize(dataStream.readByte() & 0xFF);
		
		// byte que contiene la calidad utilizada para comprimir
		// 8 bits 0-255, no tiene sentido el 0
		// | Bits en Big Endian	| Significado                              |
	 	// | ---------------------| -----------------------------------------|
	 	// |<-- 7-->..<-- 0-->		|  Calidad									 |	 	
		setQuality(dataStream.readByte() & 0xFF);

 		// Cargamos el ancho de la imagen 
 		// 2 bytes de 8 bits cada uno: 16 bits, para un rango de [0-32767]
		imageWidth = dataStream.readShort();

		// Cargamos la altura de la imagen 
 		// 2 bytes de 8 bits cada uno: 16 bits, para un rango de [0-32767]
		imageHeight = dataStream.readShort();		

		if ((imageWidth <= 0) || (imageHeight <= 0))
			throw new KLTException("Dimensiones de la imagen inválidas: " + imageWidth + "x" + imageHeight);

	}
	
	/**
	 * Descomprime la Imagen
	 * @throws IOException Error de entrada/salida
	 */
	private void decompressImage() throws IOException {
		
		switch (imageType) {
			case IMAGE_GRAY:
				this.imageMatrix = new double[1][imageHeight][imageWidth];
				break;
			case IMAGE_RGB:
			case IMAGE_YCrCb:
				this.imageMatrix = new double[3][imageHeight][imageWidth];
				break;
			default:
				throw new KLTException("Tipo de imagen no definido: " + imageType);
		}
		
		// Cargamos el decodificador Huffman
		huffmanDecoder = new HuffmanMultiplexerBitInputStream(dataStream);
		
		// Basis rows are read from the image stream after each band's blocks, unless a .kltc file
		// was set. In that case they come from that file instead.
		HuffmanMultiplexerBitInputStream kltReader = huffmanDecoder;
		
		// Cargamos el stream para los coeficientes de la KLT sí es necesario
		if (useExternalKLTBase) {
			
			// The .kltc file may reset BLOCK_WIDTH and BLOCK_SIZE, so it must be opened before the
			// per-band block arrays are sized below.
			openExternalKLTBase();
			
			kltReader = externalKLTReader;
			
		} else {
			
			// Si no existe un archivo en disco que informe los coeficientes para 
			// la base de la KLT se debe verificar que la base fue posible obtenerla
			// de la decodificación de la imagen comprimida
		    
			if (!embedKLTVectors)  
				throw new KLTException("La imagen no tiene la base de la KLT embebida y no se ha especificado un archivo de coeficientes (.kltc)");
		
		}
	
		int cantBands = imageMatrix.length;
		
		double[][][] imageBand = new double[cantBands][imageHeight][imageWidth];
		
		// Decodificamos cada canal de la imagen
		for (currentBand = 0; currentBand < cantBands; currentBand++) {

			// Inicializamos un vector para almacenar los coeficientes codificados
			double [][] encodedImageMatrixCoeffs = new double[getCantBlocks(currentBand)][BLOCK_SIZE];
			
			// Inicializamos DC
			double lastDC = 0;
			
			// Iteramos a traves de los bloques y los decodificamos
			for (int i = 0; i < encodedImageMatrixCoeffs.length; i++) {
				// All blocks of a band are read before that band's basis rows, matching the order
				// in the stream.
				lastDC = decodeBlock(encodedImageMatrixCoeffs[i], lastDC);
			}
			
			// Cargar los coeficientes para la KLT
			// El primer coeficiente inutilizado
			int currentBandLeastUsedCoeff = kltReader.readUnencoded(16);
			
			// Los valores usados para cada vector base en la KLT
			double[][] invBasis = new double[BLOCK_SIZE][BLOCK_SIZE];
			
			for (int i = BLOCK_SIZE-1; i >= currentBandLeastUsedCoeff; i--) {
				for (int j = 0; j < BLOCK_SIZE; j++) {
					int cantBitsNeeded = kltReader.read(DC_CHANNEL);
					// The VLI already divides by 200, so the value is divided by 20000 in total: a
					// raw magnitude of 20000 gives 1.0.
					invBasis[i][j] = getDoubleFromVLI(kltReader, cantBitsNeeded)/KLT_COEFF_MULTIPLIER;
				}
			}
			
			if ((imageType == IMAGE_YCrCb) && (currentBand != 0)) {
				// Chroma bands of YCrCb are coded at half size, rounded up: a width of 7 gives 4.
				imageBand[currentBand] = KLTHelper.apply(invBasis, (imageWidth+1)/2, (imageHeight+1)/2, BLOCK_WIDTH, encodedImageMatrixCoeffs);
			} else {
				// Devolvemos la matriz original en el tamaño correspondiente del canal:
				imageBand[currentBand] = KLTHelper.apply(invBasis, imageWidth, imageHeight, BLOCK_WIDTH, encodedImageMatrixCoeffs);
			}
			
			// Mostramos (opcional) la imagen descomprimida
			if (showBands) {
				PGMEncoder decodedImage = new PGMEncoder(imageBand[currentBand]);
				decodedImage.showImage(getBandName());
			}
			// This is only a collection hint and does not affect the output.
			System.gc();
		}

		// Decodificación del espacio de color si corresponde
		if (imageType == IMAGE_YCrCb) {
		    // Chroma is expanded to full size first so that all three planes index the same pixels
		    // during conversion.
		    imageBand = expandSubSampling(imageBand);
			imageBand = KLTHelper.convertToRGB(imageBand);
		}
		
		image = new BufferedImage(imageWidth, imageHeight, getBufferedImageType());
		
		// Samples are interleaved per pixel in band order, so with 3 bands pixel (i,j) starts at
		// index 3*(j*width+i).
		int[] imageData = new int[imageHeight*imageWidth*cantBands];
		
		// Cargamos los datos de la imagen en el raster de la imagen
		int i, j, k=0;
		
		for (j = 0; j < imageHeight; j++) {
			for (i = 0; i < imageWidth; i++) {
				for (int currentBand = 0; currentBand < cantBands; currentBand++) {
					// Cargamos los coeficientes al raster de la imagen			
					double value = imageBand[currentBand][j][i];
					
					// Values are clamped to 0..255 and then truncated: 254.9 becomes 254 and -3
					// becomes 0.
					if (value > 255)
						value = 255;
					else if (value < 0) 
						value = 0;
					
					imageData[k++] = (int)value;
					
				}
			}
		}
		
		imageBand = null;
		
		image.getRaster().setPixels(0, 0, imageWidth, imageHeight, imageData);
		
	}
	
	/**
	 * Decodifica la información de un bloque a través del decoder 
	 * de Huffman. Devuelve el valor de DC para este bloque
	 * @param vector Vector para recibir los valores del bloque
	 * @param lastDC Valor de DC del bloque anterior
	 * @return double con el valor para DC del bloque
	 */
	private double decodeBlock(double[] vector, double lastDC) throws IOException {
		
		// Se lee del canal de DC la cantidad de bits del valor
		// de la diferencia de DC
		int cantBitsNeeded = huffmanDecoder.read(DC_CHANNEL);
		
		// DC se codifica como la diferencia cuantizada respecto al DC
		// del bloque anterior (0 para el primer bloque del canal).
		double currentDC = dequantizeDC(getDoubleFromVLI(cantBitsNeeded)) + lastDC;

		// El DC se almacena en la última posición del vector
		int curCoef = vector.length - 1;
		// DC occupies the last slot. AC coefficients fill downward from BLOCK_SIZE-2, so RRRR
		// counts skipped slots toward index 0.
		vector[curCoef--] = currentDC;

		// Leemos un simbolo de la corriente (huffmanDecoder) con el formato RRRRSSSS
		// perteneciente al canal de los AC de la banda actual
		int cmd = huffmanDecoder.read(AC_CHANNEL_BASE + currentBand);
			
		// Este es la condición para el fin de bloque 
		while (cmd != EOB) {
		    // Obtenemos el número de ceros (RRRR) leyendo de <i>cmd</i>
			int zeroRunLength = cmd >> 4;
		
		    // El índice del vector es decrementado por el run de zeros: 
			curCoef -= zeroRunLength;
			
			// This keeps corrupt run lengths from writing before index 0 of the block.
			if (curCoef < 0)
				throw new KLTException("Datos del bloque inválidos: coeficiente fuera del bloque");
		    
			// Ahora <i>curCoef</i> se encuentra posicionado en el siguiente 
		    // coeficiente no cero; SSSS indica la cantidad de bits
			// del valor del coeficiente no-cero.
		    cantBitsNeeded = cmd & 0xF;
		    
		    // El bit más significativo del valor es el bit de signo
		    // (1 es negativo, 0 es positivo).
	      	// Ahora por último, leemos el valor.
			vector[curCoef] = dequantizeAC(getDoubleFromVLI(cantBitsNeeded), curCoef--);
				
			cmd = huffmanDecoder.read(AC_CHANNEL_BASE + currentBand);
			
		}
			
		// Retornamos el valor DC que usaremos para decodificar el siguiente bloque 
		return currentDC;
		
	}

	private double getDoubleFromVLI(HuffmanMultiplexerBitInputStream huffmanDecoder, int cantBitsNeeded) throws IOException {
	
		int value = huffmanDecoder.readUnencoded(cantBitsNeeded);
		if (cantBitsNeeded == 0) return 0;	// Sin bits el valor es nulo
	
    // Bit más significativo (2^(n-1)): indica el signo
		int cte = (1 << (cantBitsNeeded-1));
		boolean isNegative = (value & cte) != 0;

		// Se limpia el bit de signo y se suma 2^(n-1) a la magnitud
		value = (value & (~cte)) + cte;
		
		// transformamos el número a negativo si corresponde
		if (isNegative) {
			value = -value;
		}

		// dividimos por la misma constante utilizada en la codificación
		// para recuperar la parte fraccionaria
		return value / FRACTION_MULTIPLIER;
		
	}
	
	private double getDoubleFromVLI(int cantBitsNeeded) throws IOException {
		return getDoubleFromVLI(huffmanDecoder, cantBitsNeeded);	
	}

    /**
     * Dequantiza el coeficiente DC
     * @return El valor del coeficiente DC
     */
	private double dequantizeDC(double value) {
		// The DC difference is scaled by a fixed step of 10, independent of quality.
		return value*DC_QUANTIZER;
	}

    /**
     * Dequantiza y devuelve el coeficiente AC expresado por valor
     * @return Coeficiente AC dequantizado
     */
	private double dequantizeAC(double value, int curCoef) {
		// Se usa: value * Z / (1.01^curCoef * quality)
		// El valor de calidad de 100 le doy mas calidad
		// 1 peor calidad
		if ((imageType == IMAGE_YCrCb) && (currentBand != 0)) {
		    // The step size is multiplier / (1.01^index * quality). At quality 50 and index 0, a
		    // luma value is scaled by 1600 and a chroma value by 4000. Higher indexes get slightly
		    // smaller steps.
		    double denominator = Math.pow(AC_QUANTIZER_FACTOR, curCoef) * quality;
			return value * AC_QUANTIZER_CrCb / denominator;
		} else {
	   		double denominator = Math.pow(AC_QUANTIZER_FACTOR, curCoef) * quality;
			return value * AC_QUANTIZER / denominator;
		}
	}
	
	/**
	 * Devuelve el tipo de imagen entre los java.awt.image.BufferedImage.TYPE_*
	 * según el tipo de imagen definido en <i>KLTConstants</i>
	 * @return java.awt.image.BufferedImage el tipo de imagen
	 */
	private int getBufferedImageType() {
		
		switch (this.imageType) {
			case IMAGE_GRAY:
				return BufferedImage.TYPE_BYTE_GRAY;
			case IMAGE_RGB:
			case IMAGE_YCrCb:
				// Raster samples for this type are set in R, G, B order, which matches bands 0..2
				// of an RGB image.
				return BufferedImage.TYPE_3BYTE_BGR;
		}
		
		// valor desconocido, nunca debería ocurrir
		throw new KLTException("Tipo de imagen no definido: " + imageType);
		
	}

	/**
	 * Establece el tamaño del bloque utilizado
	 * @param blockSize Tamaño
	 * @throws KLTException Error de informe de una tamaño inválido
	 */
	public void setBlockSize(int blockSize) throws KLTException {
		if ((blockSize >= 1) && (blockSize <= 255)) {
			BLOCK_WIDTH = blockSize;
			// A block holds width squared coefficients, so a width of 8 gives 64.
			BLOCK_SIZE  = blockSize*blockSize;
		} else {
			throw new KLTException("El tamaño del bloque debe estar entre 1 y 255");
		}
	}
	
	/**
	 * Devuelve la cantidad de bloques que contendrá la imagen
	 * @return Cantidad entera de bloques
	 */
	private int getCantBlocks(int curBand) {
		int imageWidth = this.imageWidth;
		int imageHeight = this.imageHeight;
		
		if ((imageType == IMAGE_YCrCb) && (curBand != 0)) {
			imageWidth  = (imageWidth+1)/2;
			imageHeight = (imageHeight+1)/2;
		}
		
		// Partial blocks at the edges count as whole blocks: a width of 100 with blocks of 8 gives
		// 13 columns.
		int blocksWidth  = (int)Math.ceil((double)imageWidth/(double)BLOCK_WIDTH);
		int blocksHeight = (int)Math.ceil((double)imageHeight/(double)BLOCK_WIDTH);
		return blocksWidth * blocksHeight;
	}

    /**
     * Establece la calidad de los datos en cuantización para los AC. 
     * Se utiliza como divisor al dequantizar los coeficientes AC.
     * @param quality Calidad entre 1..255 siendo 1 peor y 255 mejor
     */
    private void setQuality(int quality) {
		this.quality = quality;
    }

    /**
     * Expande los submuestreos de la imagen YCrCb 4:2:0 -> 4:4:4
     * @param imageBand Imagen
     * @return Imagen 4:4:4
     */
    private double[][][] expandSubSampling(double[][][] imageBand) {
        
        // Images that are not YCrCb are returned unchanged.
        if (imageType != IMAGE_YCrCb) return imageBand;
        
        double[][][] expandedImageBand = new double[3][imageHeight][imageWidth];
        
        // The luma plane is reused as is, not copied.
        expandedImageBand[0] = imageBand[0];
        for (int j = 0; j < imageHeight; j++)
            for (int i = 0; i < imageWidth; i++) {
                // Nearest-neighbour upsampling: each chroma sample covers 2x2 pixels. For example,
                // pixel (5,3) reads chroma (2,1).
                expandedImageBand[1][j][i] = imageBand[1][j / subsampling_y][i / subsampling_x];
                expandedImageBand[2][j][i] = imageBand[2][j / subsampling_y][i / subsampling_x];
            }
        
        return expandedImageBand;
    }
    
	/**
	 * Devuelve el nombre del canal de color que se esta procesando
	 * @return Nombre del canal
	 */
	private String getBandName() {
		switch (imageType) {
			case IMAGE_GRAY: return "Canal Gris";
			case IMAGE_RGB:  return "Canal " + (currentBand == RED  ? "R" : (currentBand == GREEN  ? "G" : "B"));
			case IMAGE_YCrCb: return "Canal " + (currentBand == AXIS_Y ? "Y" : (currentBand == AXIS_Cr  ? "Cr" : "Cb"));
		}

		return "Desconocido";
				
	}

    /**
     * Abre un archivo (*.kltc) si se especifico uno con la base de la KLT para la imagen
     */
	private void openExternalKLTBase() throws IOException  {
		
		kltInputStream = new BufferedInputStream(new FileInputStream(externalKLTBaseInputName));
			
		byte[] tempBuffer = new byte[4];
			
		kltInputStream.read(tempBuffer);
			
		// The file must begin with the four bytes "kltc" followed by one block-width byte.
		if (!(new String(tempBuffer).equals("kltc"))) {
			throw new KLTException("Archivo de coeficientes de la base de la KLT inválido (" + externalKLTBaseInputName + ")");
		} else {
			int embededBlockWidth = kltInputStream.read() & 0xFF;

			
		// The block width stored in the coefficients file overrides the one from the image header.
		if ((embededBlockWidth != BLOCK_WIDTH)) {
				System.err.println("Warning: El archivo de coeficientes difiere en el tamaño del bloque");
				System.err.println("         Se utilizara como valor " + embededBlockWidth + " en vez de " + BLOCK_WIDTH);
				setBlockSize(embededBlockWidth);
		}
			
				
		this.externalKLTReader = new HuffmanMultiplexerBitInputStream(kltInputStream);
			
		}
			
	}

}

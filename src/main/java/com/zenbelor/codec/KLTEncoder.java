package com.zenbelor.codec;

import Jama.Matrix;

import com.zenbelor.image.PGMEncoder;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Clase principal que encapsula el codificador de imagenes KLT.
 * Al ser instanciada recibe una imagen de tipo Image que puede obtenerse
 * a través de cualquier método y devuelve la imagen codificada según
 * el algoritmo de la KLT.
 * <p>
 * 
 * Esta implementación de codificación de imágenes está diseñado para
 * imágenes en escala de grises o de 24 bits uint8 por pixel para cada canal
 * de color. Realiza una compresión con pérdida. Para esto utiliza primero la transformada de
 * KL (o de Hotelling) y luego aplica codificación "Run-Length" y "Huffman"
 * para disminuir la cantidad de bits necesarios para representar los coeficientes obtenidos,
 * luego de aplicar un factor de quantización controlable por parte del usuario para
 * alcanzar el grado deseado de compresión y/o calidad de la imagen.
 * La transformada de KL depende de la información estadística de la imagen,
 * por lo tanto debe ser codificado cada vector de bases de la transformación junto
 * con la imagen comprimida. Esto puede producir una ineficiencia en el tamaño final
 * del archivo codificado. Para esto se implementa opcionalmente la opción de embeber
 * o no estos vectores de la matriz en el archivo final, teniendo la opción de
 * guardarlo o cargarlo de un archivo determinado.
 * 
 * @see Jama.Matrix
 */
public class KLTEncoder implements KLTConstants {
	/** Imagen a ser codificada. */
	private Image image;

	/** Calidad de la imagen entre 0 y 100. */
	private int quality;

	/** Cantidad de coeficientes indicando cuántos de ellos guardar.
		Debe variar entre 1 y BLOCK_SIZE */
	private int coefficients;

	/** Indica si se desea guardar o no las bases de la matriz de la KLT. */
	private boolean embedKLTVectors;

	/** Objecto que maniobra la codificación y el multiplexado
		de los datos de la imagen en un mismo tren de bits para
		reducir al mínimo posible la cantidad de bits necesarios
		para representar todo el archivo. */
	private HuffmanMultiplexerBitStream huffmanMultiplexer;

	/** Escribir una base de la transformada de Karhunen-Loeve al archivo. */
	private HuffmanMultiplexerBitStream externalKLTWriter;

	/** Obtener una base de la transformada de Karhunen-Loeve desde un archivo. */
	private HuffmanMultiplexerBitInputStream externalKLTReader;

	/** Archivo de la base de la KLT abierto por openExternalKLTBase(). */
	private BufferedInputStream externalKLTInputStream;

	/** Objecto donde guardar el resultado de la compresión. */
	private ByteArrayOutputStream stream;

	/** Flujo de datos para escribir */
	private DataOutputStream dataStream;

	private String comment = "";

	/** Tipo de imagen original cargada */
	private byte imageType;

	/** Tipo de imagen de salida pudiendo ser gris o color. */
	private byte outputImageType;

	/** Ancho de la imagen. */
	private int imageWidth;

	/** Altura de la imagen. */
	private int imageHeight;

	private int[] imageVector;

	/** Cantidad de bandas (colores) a codificar. 1 en caso de ser gris
		y 3 en caso de ser en color. */
	private int cantBands;

	/** Banda actual que se está tratando en el método compressImage(). */
	private int currentBand;

	/** Imagen de entrada almacenando la información por banda,
	* fila y columna. */
	private double[][][] imageMatrix;

	/** Imagen convertida a YCrCb, con la crominancia submuestreada
		a la mitad de resolución. */
	private double[][][] imageMatrixYCrCb;

	/** Menor índice de coeficiente AC no nulo utilizado en la banda actual. */
	private int currentBandLeastUsedCoeff;

	/** Flag indicando si se desea o no mostrar las bandas luego de ser
		comprimidas y descomprimidas para ver la perdida de información.
		Inicialmente esta desactivada. */
	private boolean showBands = false;

	/** Flag indicando si se desea o no mostrar el progreso a través de
		System.err. */
	private boolean showProgress;

	/** Nombre del archivo donde se almacenará la base KTL calculada
	 * cuando 'writeExternalKLTBase' sea true. */
	private String externalKLTBaseOutputName;

	/** Nombre del archivo desde donde se lee la base KTL
	 * cuando 'useExternalKLTBase' sea true. */
	private String externalKLTBaseInputName;


	/** Indica si se debe o no obtener la base KTL calculada de un archivo
	 * externo. False indica que no se necesita utilizar un archivo externo. */
	private boolean useExternalKLTBase = false;

	/** Indica si se debe guardar o no la base KTL calculada luego de
	 * realizar la codificación. */
	private boolean writeExternalKLTBase = false;

	/** Tamaño en píxels del lado de los bloques en que se subdividirá la
	 * imagen original (entre 1 y 255). */
	protected int BLOCK_WIDTH;

	/** Cantidad de coeficientes que contendrá el vector obtenido de cada
	 * bloque (el cuadrado de BLOCK_WIDTH). */
	protected int BLOCK_SIZE;


	public static final boolean DEBUG = true;


	/** Crea un objecto codificador de una imagen con bloques de 8x8,
		calidad 75, vectores de la KLT embebidos y el tipo de imagen
		de salida igual al original.
		<p>
		@param image 
		La imagen a codificar.
	*/
	public KLTEncoder(Image image) {
		// KLTException is unchecked and is caught here, so a failing setter leaves the encoder
		// half configured without propagating the error.
		try {
			this.image = image;
			setImageMatrix();	// Llamada a la función privada que genera imageMatrix
			setBlockSize(8);
			setQuality(75);
			setEmbedKLTVectors(true);
			// Must run after setImageMatrix(), which sets imageType; output type -1 copies it, and
			// choosing grey or YCrCb builds imageMatrixYCrCb from imageMatrix.
			setOutputImageType(IMAGE_DEFAULT);	// Dejar este comando al final de la secuencia
		} catch(KLTException e) {
			e.printStackTrace();
		}
	}

	// Permite colocar un comentario en el archivo final.
	public void setComment(String s) {
		comment = s;
	}

	// Obtiene el comentario almacenado actualmente.
	public String getComment() {
		return comment;
	}

	/** Define la calidad de la imagen. Debe ser un valor
		entre 0 y 100. Mayor valor define menor perdida.
	*/
	public void setQuality(int q) throws KLTException {
		if (q < 0 || q > 100)
			throw new KLTException("La calidad debe ser entre 0 y 100");
		quality = q;
	}

	/** Devuelve el valor actual de la calidad a ser codificada.
	*/
	public int getQuality() {
		return quality;
	}

	/** Establece la cantidad de coeficientes del vector de cada bloque.
		A mayor cantidad, mayor tamaño del archivo final y menor perdida.
		Debe ser un valor mayor a 0 y menor o igual a BLOCK_SIZE
	*/
	public void setNumberOfCoefficients(int n) throws KLTException {
		// BLOCK_SIZE is the square of the block width, so with 8x8 blocks up to 64 coefficients
		// are allowed.
		if (n < 1 || n > BLOCK_SIZE)
			throw new KLTException("La cantidad de coeficientes debe valer entre 1 y " + BLOCK_SIZE);
		coefficients = n;
	}

	/** Devuelve la cantidad actual seleccionada de coeficientes que contendrá
		la decodificación del archivo codificado por parte de este objecto.
	*/
	public int getNumberOfCoefficients() {
		return coefficients;
	}

	/** Define si se debe guardar o no los coeficientes de la transformada
		de la KLT en el archivo final.
	*/
	public void setEmbedKLTVectors(boolean yes) {
		embedKLTVectors = yes;
	}

	/** Obtiene si se debe guardar o no los coeficientes de la transformada
		de la KLT en el archivo final.
	*/
	public boolean getEmbedKLTVectors() {
		return embedKLTVectors;
	}

	public void setBlockSize(int blockSize) throws KLTException {
		if (blockSize < 1 || blockSize > 255)
			throw new KLTException("El tamaño del bloque debe estar entre 1 y 255");
		BLOCK_WIDTH = blockSize;
		BLOCK_SIZE = blockSize * blockSize;
	}

	public int getBlockSize() {
		return BLOCK_WIDTH;
	}

	public void setShowBands(boolean predicate) {
		showBands = predicate;
	}

	/** Devuelve si actualmente  está activo o desactivado el
		el modo de mostrar las bandas pre y post codificadas
		en pantalla. */
	public boolean getShowBands() {
		return showBands;
	}

	/** Codifica la imagen y devuelve el arreglo de bytes resultante.
		@return El buffer de la imagen comprimida.
	*/
	public byte[] encodeImage() throws KLTException, IOException {
		return encode();
	}

	/** Define si se mostrará o no por System.err los datos
		de la imagen a comprimir y el grado de progreso de la
		misma.
		@param b true si se desea mostrar el progreso en System.err,
		false en caso contrario.
	 */
	public void setShowProgress(boolean b) {
		showProgress = b;
	}

	/** Averigua si actualmente se desea mostrar o no el progreso a System.err.
		@return true si se desea mostrar el progreso en System.err, false en
		caso contrario.
	 */
	public boolean getShowProgress() {
		return showProgress;
	}

	/**
	 *	Define el tipo de imagen de salida. Se recomienda definir este valor
	 *	al final de la cadena de definición de parámetros.
	 *	@param outputType El tipo de imagen a obtener una vez descomprimido:
	 *	-1 (igual al original), 0 (gris), 2 (RGB) o 3 (YCrCb con la
	 *	crominancia a mitad de resolución).
	 */
	public void setOutputImageType(byte outputType) throws KLTException {
		switch(outputType) {
		case IMAGE_DEFAULT:
			this.outputImageType = imageType;
			break;
		case IMAGE_RGB:
		case IMAGE_YCrCb:
			// A grey source cannot yield color output, so the request is ignored and the previous
			// output type is kept; otherwise it falls through to the assignment.
			if (imageType == IMAGE_GRAY)
				return;	// No puede convertirse una imagen B/N a color
		case IMAGE_GRAY:
			outputImageType = outputType;
			break;
		default:
			throw new KLTException("Tipo de imagen de salida no soportado: " + outputType);
		}

		if (outputImageType == IMAGE_GRAY) {
			
			cantBands = 1;
			if (imageType == IMAGE_GRAY)
				return;	// En este caso la matriz imageMatrix ya fue realizada al ser instanciado el objecto
			else	// Imagen original en color RGB
				setImageMatrixYCrCb();	// En este caso convertir la imagen a la matriz YCrCb

		} else {	// Salida en color

			cantBands = 3;
			// Output type 2 uses imageMatrix directly, so only YCrCb output needs the converted
			// matrix.
			if (outputType == IMAGE_YCrCb && imageType != IMAGE_GRAY)	// Solo si la imagen original no es B/N
				setImageMatrixYCrCb();	// En este caso convertir la imagen a la matriz YCrCb

		}
		
	}

	/** Obtiene el tipo de imagen de salida.
	 * @return El tipo de imagen de salida actualmente seleccionado.
	 */
	public byte getOutputImageType() {
		return outputImageType;
	}

	/**
	 *	Indica que se desea obtener la base de la transformada de
	 *	Karhunen-Loeve desde un archivo especificado en vez de
	 *	calcularlo.
	 */
	public void setKLTBaseName(String externalKLTbaseName) {
		// Once set, the external base stays enabled for every later encode call.
		useExternalKLTBase = true;
		externalKLTBaseInputName = externalKLTbaseName;
	}

	public String getKLTBaseInputName() {
		return externalKLTBaseInputName;
	}

	/**
	 *	Especifica el nombre del archivo donde guardar el resultado
	 *	de la base de la KLT. Las bases KLT de cada banda, una vez
	 *	calculadas, serán guardadas en un archivo al final del
	 *	proceso de codificación.
	 *	@param externalKLTBase Especifica el archivo donde se guardará
	 *	la base de la KLT o null cuando no se desee guardar.
	 */
	public void setKLTBaseOutputName(String externalKLTBase) {
		externalKLTBaseOutputName = externalKLTBase;
		// Passing null turns off writing of the external base.
		writeExternalKLTBase = (externalKLTBase != null);
	}

	public String getKLTBaseOutputName() {
		return externalKLTBaseOutputName;
	}

	/**
	 * Codifica la imagen y guarda el resultado en el archivo indicado.
	 */
	public void encodeImage(String file) throws KLTException, IOException {
		BufferedOutputStream fileStream;
		byte[] buffer;

		buffer = encodeImage();

		fileStream = new BufferedOutputStream(new FileOutputStream(file));
		try {
			fileStream.write(buffer);
		} finally {
			fileStream.close();
		}
	}

	/** Función protected que devuelve la matriz de bandas
	 * @param i Se define el número de banda, 0 es gris o R de RGB o Y de YCrCb.
	 * 1 es G de RGB ó Cr YCrCb y 2 es B ó Cb.
	 * @return imageMatrixYCrCb[i] si se desea guardar la imagen en escala de grises y la imagen
	 * original es en color o si la salida es YCrCb.
	 * En otro caso retorna imageMatrix[i].
	 */
	protected double[][] getImageMatrix(int i) {
		if (i >= cantBands) {
			throw new KLTException("No existe la banda " + i);
		}

		switch(outputImageType) {
		case IMAGE_GRAY:
			// A grey output from an RGB source uses the Y band of the YCrCb matrix.
			if (imageType == IMAGE_RGB)
				return imageMatrixYCrCb[i];	// Devolver la imagen convertida
			else
				return imageMatrix[i];
		case IMAGE_RGB:
			return imageMatrix[i];
		case IMAGE_YCrCb:
			return imageMatrixYCrCb[i];
		}

		throw new KLTException("Todavia no esta implementado");
	}

	/** Realiza la codificación de la imagen y devuelve los bytes resultantes. */
	private byte[] encode() throws IOException {
		stream = new ByteArrayOutputStream();
		dataStream = new DataOutputStream(stream);
		huffmanMultiplexer = new HuffmanMultiplexerBitStream();
		
		// The writer is created fresh on each encode, and the file is written only after every
		// band is done.
		if (writeExternalKLTBase) {
			externalKLTWriter = new HuffmanMultiplexerBitStream();
		}
		if (useExternalKLTBase) {
			openExternalKLTBase();	// Obtiene el descriptor del archivo
									// y obtiene el tamaño del bloque
									// a utilizar.
		}

		writeHeader();

		try {
			compressImage();
		} finally {
			if (useExternalKLTBase)
				externalKLTInputStream.close();
		}
		
		return stream.toByteArray();
	}

	/** Escribe el encabezado del archivo codificado. */
	private void writeHeader() throws IOException {

		// Marca de formato
		writeString(FORMAT_STRING);

	
		// Escribe el tamaño del comentario
		dataStream.writeShort(comment.getBytes().length);
		// Si el tamaño del comentario es cero entonces
		// no se debe escribir nada al archivo.

		// Escribe el String del comentario
		if (comment.length() > 0)
			writeString(comment);

		// Escribe el byte de las flags
		dataStream.writeByte(getFlags());

		// Tamaño del bloque
		dataStream.write(BLOCK_WIDTH);

		// Calidad
		dataStream.writeByte(quality);

		// Tamaño del ancho de la imagen
		dataStream.writeShort(imageWidth);
	
		// Tamaño de la altura de la imagen
		dataStream.writeShort(imageHeight);

	}

	/**
	 * Realiza la compresión real de la imagen.
	 */
	private void compressImage() throws IOException {
		double lastDC;
		KLTHelper kltHelper;
		double[][] imageMatrixCoeffs;
		double[][] aux2;
		PGMEncoder bandImage;
		
		for (currentBand=0; currentBand<cantBands; currentBand++) {	// Recorrer todas las bandas
		
			if (useExternalKLTBase) {
				// Obtiene de un archivo los vectores de base de la KLT.

				currentBandLeastUsedCoeff = externalKLTReader.readUnencoded(16);	// 16 bits para indicar el valor

				aux2 = new double[BLOCK_SIZE][BLOCK_SIZE];
				// Vectors are read from the highest index down to the stored lower bound, matching
				// the order the writer uses below; rows under that bound stay zero.
				for (int multiBase=BLOCK_SIZE-1; multiBase>=currentBandLeastUsedCoeff; multiBase--) {
					for (int subBase=0; subBase<BLOCK_SIZE; subBase++) {
						int cantBits = externalKLTReader.read(DC_CHANNEL);	// Leer del canal DC los bits necesarios
						// en el próximo número.
						aux2[multiBase][subBase] = getDoubleFromVLI(externalKLTReader, cantBits) / KLT_COEFF_MULTIPLIER;
					}
				}
				kltHelper = new KLTHelper(BLOCK_WIDTH, BLOCK_SIZE, getImageMatrix(currentBand), aux2);	// Comienza el tratamiento del bloque.
			} else {
				kltHelper = new KLTHelper(BLOCK_WIDTH, BLOCK_SIZE, getImageMatrix(currentBand));	// Comienza el tratamiento del bloque.
			}

			// Se reinicia antes de codificar los bloques; encodeBlock() lo
			// va reduciendo según los coeficientes utilizados.
			currentBandLeastUsedCoeff = BLOCK_SIZE - 1;

			// Llamada a la función que realiza la KLT y descarta los coeficientes
			// con valores sucesivamente bajos hasta el coeficiente numCoefs.
			imageMatrixCoeffs = kltHelper.applyKLTByNumberOfCoefficients(this.getNumberOfCoefficients());

			// Verificar si el usuario desea ver la señal desbloqueada
			if (showBands) {
				int realWidth = this.imageWidth;
				int realHeight = this.imageHeight;
				// In YCrCb output the chrominance bands are half size, rounded up, so the preview is
				// rebuilt with those dimensions.
				if (outputImageType == IMAGE_YCrCb && currentBand != 0) {
					realWidth = (realWidth + 1) / 2;
					realHeight = (realHeight + 1) / 2;
				} 
				aux2 = new Matrix(imageMatrixCoeffs).times(kltHelper.invEigenVectors).getArrayCopy();
				bandImage = new PGMEncoder(KLTHelper.unblockRearrange(aux2, realWidth, realHeight, BLOCK_WIDTH));
				bandImage.showImage(getBandName(currentBand));
			}

			// Realizar la codificación del DC y encajar los demás en la huffmanMultiplexer
			lastDC = 0;
			for (int blocks=0; blocks<imageMatrixCoeffs.length; blocks++) {
				if (showProgress)
					System.err.print("\rProgreso: " + (((currentBand)*imageMatrixCoeffs.length + blocks + 1)*100 / (imageMatrixCoeffs.length*cantBands)) + "%\t\t");	// +1 porque el primer bloque es cero
				lastDC = encodeBlock(imageMatrixCoeffs[blocks], lastDC);
			}

			if (showProgress) System.err.println("\nLeastUsedCoeff=" + currentBandLeastUsedCoeff + "  ");
			
			// Si el usuario lo indica, embeberá los coeficientes de los vectores
			// de la base de la KLT en el archivo de salida final. Los ubicara en
			// la zona de la banda actual.
			if (embedKLTVectors) {

				// Almacena hasta qué coeficiente se usó al menos en toda la banda. (16 bits).
				huffmanMultiplexer.writeUnencodedBitStream(currentBandLeastUsedCoeff, 16);

				aux2 = kltHelper.getInvBasis();
				for (int coef=BLOCK_SIZE-1; coef>=currentBandLeastUsedCoeff; coef--) {
					for (int c=0; c<BLOCK_SIZE; c++) {
						// Basis values are scaled by 100 before VLI coding, and the reader divides
						// by 100 again after getDoubleFromVLI.
						double r = aux2[coef][c] * KLT_COEFF_MULTIPLIER;
						int bits = getCantBitsNeeded(r);
						huffmanMultiplexer.write(DC_CHANNEL, bits);	// Cantidad de bits del VLI en el canal DC.
						huffmanMultiplexer.writeUnencodedBitStream(getVLI(bits, r), bits);
					}
				}
				
			}

			if (writeExternalKLTBase) {
				// Guarda SIEMPRE todos los coeficientes, no depende
				// de las otras opciones sino solamente de esta.

				externalKLTWriter.writeUnencodedBitStream(0, 16);	// Todos los coeficientes

				aux2 = kltHelper.getInvBasis();
				for (int coef=BLOCK_SIZE-1; coef>=0; coef--) {
					// Que guarde todos los coeficientes

					for (int c=0; c<BLOCK_SIZE; c++) {
						double r = aux2[coef][c] * KLT_COEFF_MULTIPLIER;
						int bits = getCantBitsNeeded(r);
						externalKLTWriter.write(DC_CHANNEL, bits);	// Cantidad de bits del VLI en el canal DC.
						externalKLTWriter.writeUnencodedBitStream(getVLI(bits, r), bits);
					}
				}
			}
		}


		// Vuelca el tren de bits codificado al stream de salida.
		huffmanMultiplexer.encodeIntoByteArray(stream);
		if (showProgress) huffmanMultiplexer.printStatics();

		// Guarda en un archivo los valores de los vectores de la base de la KLT
		// de cada banda.
		if (writeExternalKLTBase) {
			try {
				FileOutputStream os = new FileOutputStream(externalKLTBaseOutputName);

				// The file holds a tag, one byte with the block width, and then the bit stream of
				// bases for every band.
				os.write("kltc".getBytes());	// Encabezado del archivo
				os.write(BLOCK_WIDTH);	// El tamaño del bloque a utilizar

				ByteArrayOutputStream tmp = new ByteArrayOutputStream();
				externalKLTWriter.encodeIntoByteArray(tmp);
				tmp.close();

				os.write(tmp.toByteArray());
				os.close();
			} catch (IOException ioe) {
				System.err.println("Warning: No se pudo guardar la base de la KLT en el archivo '" + externalKLTBaseOutputName + "'"); 
				System.err.println(ioe.toString());
			}
		}
	}// fin compressImage()

	/**
	 * Codifica en el buffer externo multiplexado el bloque vectorial que recibe.
	 * Utiliza DPCM para codificar el término DC, y RunLengthCoding para los
	 * coeficientes AC cuantizados, escribiendo para cada término no nulo el par
	 * (cantidad de ceros, cantidad de bits) seguido de su valor en VLI.
	 */
	private double encodeBlock(double[] vector, double lastDC) {
		// The DC term is the last element of the coefficient vector; it is coded as the difference
		// from the previous block's DC (DPCM), so the band starts with lastDC = 0.
		double currentDC = quantizeDC(vector[vector.length - 1]);	// El DC actual es el ultimo, los demas son
		// coeficientes AC.
		int realBits = getCantBitsNeeded(currentDC - lastDC);	// Cantidad de bits requeridos para almacenar el
		// valor absoluto
		huffmanMultiplexer.write(DC_CHANNEL, realBits);
		huffmanMultiplexer.writeUnencodedBitStream(getVLI(realBits, currentDC - lastDC), realBits);
										
		int curCoef;
		for (curCoef=vector.length-2; curCoef>=0; curCoef--) {
			double quantizedAC = 0;
			int cantZeros;

			// Walks from high index to low counting quantized zeros; when it exits with curCoef ==
			// -1 every remaining AC term was zero and only the EOB symbol is written.
			for (cantZeros=0; curCoef>=0; curCoef--) {
				quantizedAC = quantizeAC(vector[curCoef], curCoef);
				if (isZero(quantizedAC))
					cantZeros++;
				else
					break;
			}
			if (curCoef == -1) {
				// Marca EOB en el stream de la banda actual
				huffmanMultiplexer.write(currentBand, EOB);
				return currentDC;	// Ya no quedan más coeficientes para codificar
			}
			// Tracks the lowest AC index still non-zero in this band, so only basis vectors from
			// that index up need to be embedded.
			if (curCoef < currentBandLeastUsedCoeff) {
				currentBandLeastUsedCoeff = curCoef;
			}

			// The symbol packs the zero run in the high 4 bits and the VLI length in the low 4, so
			// with a run of 3 and 5 bits it is 0x35; a run of 16 or more would overflow into bits
			// above the low byte.
			cantZeros <<= 4;	// Colocarlo en los 4 MSB
			int cantBits = getCantBitsNeeded(quantizedAC);	// La cantidad de bits que ocupará el número en VLI
			// The bit count must fit in the low 4 bits of the run/size symbol, so 15 is the upper
			// limit.
			if (cantBits > 15) {
				throw new KLTException("Un coeficiente de alterna puede necesitar a lo sumo 15 bits para ser codificado"); 
			}
			huffmanMultiplexer.write(currentBand, cantZeros | cantBits);	// Cantidad de ceros + Cantidad de bits significativos
			huffmanMultiplexer.writeUnencodedBitStream(getVLI(cantBits, quantizedAC), cantBits);
		}
		// Marca EOB en el stream de la banda actual
		huffmanMultiplexer.write(currentBand, EOB);
		return currentDC;
	}

	/**
	 * Determina si un coeficiente cuantizado se considera nulo.
	 */
	private boolean isZero(double d) {

		// Values count as zero when their magnitude times 200 is at most 1.5, that is when they
		// would round to 0 or 1 on the VLI scale.
		d = Math.abs(d) * FRACTION_MULTIPLIER;
		if (d <= 1.5)
			return true;
		return false;
	}


	/** Obtiene la cantidad de bits necesarios para representar el valor d
		en VLI (0 para el valor nulo).
	*/
	private int getCantBitsNeeded(double d) {

		int l;

		if (d < 0) d = -d;
		// Values are coded at a scale of 200, so 0.05 becomes 10 and needs ceil(log2(11)) = 4
		// bits; 0 needs no bits and 1 only the sign bit.
		l = (int) Math.round(d*FRACTION_MULTIPLIER);
		if (l < 2) return l; // 0 no necesita bits y 1 solo el del signo
		return (int) Math.ceil(Math.log(l+1) / KLTConstants.LOG_2);
	}


	/** Devuelve el valor equivalente en VLI del valor d usando la
		cantidad de bits indicada; el bit más significativo marca el signo.
	*/
	private int getVLI(int bits, double d) {
		int signo = 0;

		if (d < 0) {
			d = -d;
			// The top bit of the field carries the sign; the magnitude is stored minus 2^(bits-1).
			// For 0.05 with 4 bits: 10 - 8 = 2, and -0.05 gives 8 + 2 = 10.
			signo = 1 << (bits-1);
		}
		d = Math.round(d * FRACTION_MULTIPLIER);
		return signo + (int)d - (1 << (bits-1));
	}

	private byte getFlags() {
		int flags = 0;

		// Bits 1-2 hold the output image type and bit 0 says whether the KLT vectors are embedded.
		flags = (outputImageType & 3) << 1;

		if (embedKLTVectors)
			flags |= 1;	

		return (byte)flags;
	}

	private void writeString(String s) throws IOException {
		stream.write(s.getBytes());
	}

	/** Devuelve un String con el nombre de la banda seleccionada según el
	 * tipo de imagen de salida actual (útil para mostrarla por pantalla).
	 * @param i Número de banda (0, 1 o 2)
	 */
	private String getBandName(int i) {
		switch(outputImageType) {
		case IMAGE_GRAY:
			return "Canal Gris";
		case IMAGE_YCrCb:
			return "Canal " + (i==0 ? "Y" : (i==1 ? "Cr" : "Cb"));
		case IMAGE_RGB:
			return "Canal " + (i==0 ? "R" : (i==1 ? "G" : "B"));
		}

		return "Desconocido";
	}


	/** Función que encierra el calculo para obtener el matriz imageMatrix
	 * según sea una imagen en color o en escala de grises. */
	private void setImageMatrix() {
		int pixelIndex, i, j;

		// Only a TYPE_BYTE_GRAY BufferedImage is read as grey; any other image is read as RGB through
		// PixelGrabber after MediaTracker waits for it to load.
		if (image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_BYTE_GRAY) {
			BufferedImage bi = (BufferedImage)image;
			imageType = IMAGE_GRAY;
			imageWidth = bi.getWidth();
			imageHeight = bi.getHeight();
			imageMatrix = new double[1][imageHeight][imageWidth];

			// Obtiene el Raster de la imagen en escala de grises
			Raster raster = bi.getData();
			
			// Copia los píxels a un int[] para luego cargar la matriz
			int[] p = new int[imageHeight*imageWidth];
			raster.getPixels(0,0,imageWidth, imageHeight, p);
			
			pixelIndex = 0;
			for(i=0; i<imageHeight; i++) {
				for(j=0; j<imageWidth; j++) {
					int rgb = p[pixelIndex++];
					imageMatrix[0][i][j] = rgb & 0xff;	// Gris
				}
			}
		} else {

			Component comp = new Component() {
			};
		
			MediaTracker cache = new MediaTracker(comp);
		
			cache.addImage(image, 0);
		
			// Esperar hasta que baje la imagen completamente
			try {
				cache.waitForID(0);
			} catch(InterruptedException e) {}
		
			imageWidth = image.getWidth(comp);
			imageHeight = image.getHeight(comp);
			imageType = IMAGE_RGB;
		
			imageMatrix = new double[3][imageHeight][imageWidth];
		
			// Obtiene los píxels RGB de la imagen
			pixelIndex = 0;
			int[] p = new int[imageWidth*imageHeight];
			PixelGrabber pg = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, p, 0, imageWidth);
			try {pg.grabPixels();} catch (InterruptedException e) {}

			for(i=0; i<imageHeight; i++) {
				for(j=0; j<imageWidth; j++) {
					int rgb = p[pixelIndex++];
					imageMatrix[0][i][j] = (rgb >> 16) & 0xff;
					imageMatrix[1][i][j] = (rgb >> 8) & 0xff;
					imageMatrix[2][i][j] = rgb & 0xff;			
				}
			}
		}
	
	}

	/** Realiza la función de pasar la imagen a YCrCb y almacenarla en imageMatrixYCrCb.
	 * Es importante que previamente se haya ejecutado setImageMatrix para tener cargada
	 * la imagen original.	 */
	private void setImageMatrixYCrCb() {
		double[][][] tmp = KLTHelper.convertToYCrCb(imageMatrix);
		int i, j;
		int tmpW, tmpH;	// Tamaño de las bandas de crominancia submuestreadas
	
		// Conserva la banda de luminancia intacta
		imageMatrixYCrCb = new double[3][][];
		imageMatrixYCrCb[0] = tmp[0];
	
		// Decimar las señales de crominancia tomando los valores promediados
		tmpW = (imageWidth+2-1)>>1;		// (xxx + 2 - 1) / 2  divido por 2 y tomo el entero superior
		tmpH = (imageHeight+2-1)>>1;
		imageMatrixYCrCb[1] = new double[tmpH][tmpW];

		imageMatrixYCrCb[2] = new double[tmpH][tmpW];
		
		// Promediar cada bloque de 2x2 de la crominancia
		int x = 0, y = 0;
		for(i=0; i<imageHeight; i+=2) {		// Ordenada Y
			x = 0;
			for(j=0; j<imageWidth; j+=2) {	// Abcisa x
				double mediumValueCr = 0, mediumValueCb = 0;
				int h, k, cantValues;
				cantValues = 0;
				for(h=0; h<2; h++)		// Verticales
					for(k=0; k<2; k++) {	// Horizontal
						// Out-of-range reads on odd edges are skipped, and cantValues counts only
						// the pixels actually added, so edge averages use 1 or 2 values.
						try {
							mediumValueCr += tmp[1][i+h][j+k];
							mediumValueCb += tmp[2][i+h][j+k];
							cantValues++;
						} catch (ArrayIndexOutOfBoundsException ae) { }	// No se puede obtener el valor definido fuera del array
					}
				imageMatrixYCrCb[1][y][x] = mediumValueCr / cantValues;
				imageMatrixYCrCb[2][y][x++] = mediumValueCb / cantValues;
			}
			y++;
		}//for i,j
	
	}

	/** Cuantización parcial rápida para los coeficientes DC.
	 */
	private double quantizeDC(double c) {
		return c / DC_QUANTIZER;
	}

	/** Cuantización parcial rápida para los coeficientes AC. */
	private double quantizeAC(double c, int curCoef) {
		// Chrominance bands use a larger divisor, so they are quantized more coarsely; a higher
		// quality and a higher coefficient index both make the quantized value larger.
		if (outputImageType == IMAGE_YCrCb && currentBand != 0)  // Bandas de crominancia
			return c / AC_QUANTIZER_CrCb * quality * Math.pow(AC_QUANTIZER_FACTOR, curCoef);
		else
			return c / AC_QUANTIZER * quality * Math.pow(AC_QUANTIZER_FACTOR, curCoef);
	}

	/** Inversa de la cuantización parcial rapida para los coeficientes DC. */
	private double dequantizeDC(double c) {
		return c * DC_QUANTIZER;
	}

	/** Inversa de la cuantización parcial rápida para los coeficientes AC. */
	private double dequantizeAC(double c, int curCoef) {
		if (imageType == IMAGE_YCrCb && currentBand != 0)
			return c * AC_QUANTIZER_CrCb / (Math.pow(AC_QUANTIZER_FACTOR, curCoef) * quality);
		else
			return c * AC_QUANTIZER / (Math.pow(AC_QUANTIZER_FACTOR, curCoef) * quality);
	}


	private double getDoubleFromVLI(HuffmanMultiplexerBitInputStream ofRealBits, int bits) throws IOException {

		int s = ofRealBits.readUnencoded(bits);	// Lee los bits en formato VLI

		// El bit más significativo indica el signo; se lo quita del valor.
		if (bits == 0) return 0;	// Sin bits el valor es nulo
		boolean negative = ((s & (1 << (bits-1))) != 0);
		s &= ~(1 << (bits-1));

		// Se suma el valor base para la cantidad de bits.
		s += 1 << (bits-1);

		if (negative) s = -s;

		// Escala
		return s / FRACTION_MULTIPLIER;
	}


	/** Realiza la apertura del archivo. Verifica la marca 'kltc' y lee
	 * un byte con el ancho del bloque; si difiere de BLOCK_WIDTH se
	 * utiliza el del archivo.
	 */
	private void openExternalKLTBase() throws IOException {
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(externalKLTBaseInputName));
		externalKLTInputStream = is;	// Se cierra al terminar encode()
		int i;	// Temporal
		byte[] b = new byte[4];
		is.read(b);	// Obtener el tag

		if (!(new String(b).equals("kltc"))) {
			is.close();
			throw new KLTException("Archivo de coeficientes de la base de la KLT inválido (" + externalKLTBaseInputName + ")");
		}
		// If the file's block width differs, the encoder switches to it; this runs before
		// writeHeader, so the header records the width actually used.
		if ((i = is.read() & 0xFF) != BLOCK_WIDTH) {
			System.err.println("Warning: El archivo de coeficientes difiere en el tamaño del bloque");
			System.err.println("         Se utilizara como valor " + i + " en vez de " + BLOCK_WIDTH);
			setBlockSize(i);	// Ajustar los datos respectivamente.
		}

		// Lector de los coeficientes de la base contenidos en el archivo.
		externalKLTReader = new HuffmanMultiplexerBitInputStream(is);

	}

}// class KLTEncoder

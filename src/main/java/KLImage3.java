import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import com.zenbelor.image.PGMDecoder;
import com.zenbelor.image.PGMEncoder;

/**
 * Splits a grayscale image into square blocks, treats each block as a sample vector and applies a
 * Karhunen-Loeve transform built from the eigenvectors of the block covariance, then rebuilds the
 * image from a reduced set of components.
 */
public class KLImage3 {

    //Tamaño en pixels de cada bloque (los bloques son siempre cuadrados)
    public int BLOCK_WIDTH = 8;

    //Cantidad de vectores que vamos a conservar para la decodificación
    public int cantVectors = 11;

    public static void main(String[] args) {
        try {
            KLImage3 klImage = new KLImage3();

            // With no arguments it processes "house.pgm"; a second argument overrides cantVectors
            // and must parse as an int or the exception is printed and nothing is shown.
            if(args.length != 0) {
                if(args.length > 1)
                    klImage.cantVectors = Integer.parseInt(args[1]);
                klImage.process(args[0]);
            } else {
                klImage.process("house.pgm");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reordena los pixels de la imagen en bloques de MxM
     *
     * i.e. una imagen 176x144 con bloques 8x8 se convierte en una matriz
     * de 396x64, en donde cada fila es un vector de 64 elementos con los
     * elementos de 1 bloque MxM en orden de izquierda a derecha y arriba
     * hacia abajo en la imagen original
     *
     * Los bloques están ordenados desde la esquina superior izquierda y a
     * partir de ahí, de izquierda a derecha, y cuando se alcanzó el borde
     * derecho de la imagen, se vuelve a la primer columna, bajando una
     * fila.
     *
     * @param imageMatrix Matriz que contiene la imagen
     * @return Matriz de cantBlocks * (BLOCK_WIDTH*BLOCK_WIDTH) clonada de imageMatrix
     */
    public double[][] blockRearrange(double[][] imageMatrix) {

        int pixelsWidth  = imageMatrix[0].length; // columnas
        int pixelsHeight = imageMatrix.length;   // filas

        // Cantidad de bloques a lo ancho y a lo alto de la imagen
        int blocksWidth  = (int)Math.ceil((double)pixelsWidth / BLOCK_WIDTH);
        // Ceiling division gives partial blocks at the right and bottom edges, e.g. 177 pixels
        // wide with 8-pixel blocks gives 23 blocks, not 22.
        int blocksHeight = (int)Math.ceil((double)pixelsHeight / BLOCK_WIDTH);

        // El tamaño de la matriz resultante va a ser blockWidth * blockHeight
        double[][] matrixNbyM = new double[blocksHeight*blocksWidth][BLOCK_WIDTH*BLOCK_WIDTH];

        // Recorremos la matriz y copiamos cada bloque en una fila de la nueva
        // matrix en orden de izquierda a derecha y de arriba hacia abajo
        int k = 0;
        // Rows of the result follow block order left to right, then top to bottom;
        // unblockRearrange reads them back in the same order, so both loops must stay matched.
        for(int j=0; j<blocksHeight; j++) {
            for(int i=0; i<blocksWidth; i++) {
               matrixNbyM[k++] = getBlockAsVector(imageMatrix, i, j);
            }
        }

        return matrixNbyM;
    }

    /**
     * Copia los valores de un bloque en particular dado su ubicación
     * en la imagen original
     *
     * Se asume que los bloques están ordenados desde la esquina superior
     * izquierda y a partir de ahí, de izquierda a derecha, y cuando se alcanzó
     * el borde derecho de la imagen, se vuelve a la primer columna, bajando
     * una fila.
     *
     * @param imageMatrix Matriz original que contiene la imagen
     * @param x Coordenada X del bloque
     * @param y Coordenada Y del bloque
     * @return Bloque copiado como vector
     */
    public double[] getBlockAsVector(double[][] imageMatrix, int x, int y) {

        // Assumes a non-empty rectangular image; every row is taken to be as long as row 0.
        double[] vector = new double[BLOCK_WIDTH*BLOCK_WIDTH];
        int k = 0;

        // Pasamos la coordenada en bloques a pixel
        x*=BLOCK_WIDTH;
        y*=BLOCK_WIDTH;

        // Copiamos el recuadro que delimitan los bordes en orden de arriba a
        // abajo y de izquierda a derecha
        int _x = x;
        for(int j=0; j<BLOCK_WIDTH; j++) {
            for(int i=0; i<BLOCK_WIDTH; i++) {
                // Reads the pixel before advancing, so the last in-range column or row is repeated
                // rather than indexed past the edge.
                vector[k++] = imageMatrix[y][x];

                // The column index stops at the last column, so an overhanging block repeats that
                // column for its remaining entries.
                if(x < imageMatrix[0].length - 1) {
                    x++;
                } 

                // En caso de que el bloque sobresalga a la derecha de la
                // imagen se repite la ultima columna (cuando calculemos la
                // inversa se elimina la columna duplicada de izquierda a
                // derecha)
            }
            // Same clamp for rows: a block hanging below the image repeats the last row.
            if(y < imageMatrix.length - 1) {
                y++;
            }

            // Each block row starts again at the block's left edge in pixels.
            x = _x;
        }

        return vector;
    }

    /**
     * Método inverso a blockRearrange
     */
    public double[][] unblockRearrange(double[][] imageMatrix, int pixelsWidth, int pixelsHeight) {
        // Width and height must be the original image size; with them the padding copied in by
        // getBlockAsVector is dropped.
        double[][] matrix = new double[pixelsHeight][pixelsWidth];

        // Cantidad de bloques a lo ancho y a lo alto de la imagen
        int blocksWidth  = (int)Math.ceil((double)pixelsWidth / BLOCK_WIDTH);
        int blocksHeight = (int)Math.ceil((double)pixelsHeight / BLOCK_WIDTH);

        // Recorremos la matriz y copiamos cada fila en un bloque de la nueva
        // matrix en orden de izquierda a derecha y de arriba hacia abajo
        int k = 0;
        int y = 0;
        for(int j=0; j<blocksHeight; j++) {
            int _y = y;
            int x = 0;
            for(int i=0; i<blocksWidth; i++) {
                double v[] = imageMatrix[k++];
                // Every block in a block row starts at the same top pixel row; _y holds it because
                // y advances inside the block.
                y = _y;
                int _x = x;
                for(int blockJ=0; blockJ<BLOCK_WIDTH; blockJ++){
                    x = _x;
                    for(int blockI=0; blockI<BLOCK_WIDTH; blockI++) {
                        matrix[y][x++] = v[blockJ*BLOCK_WIDTH + blockI];

                        /*
                        * Como estamos re-armando la matriz con la cantidad
                        * original de columnas, en caso de que el bloque se haya
                        * "salido" a la derecha se duplicó la ultima columna, asi
                        * que en cuento agotamos las columnas disponibles
                        * obviamos la duplicada
                        */
                        if(x == pixelsWidth) {
                            // Skips the remaining entries of this block row once the image's right
                            // edge is reached, so repeated columns are not written.
                            break;
                        }
                    }
                    y++;

                    /*
                        * Como estamos re-armando la matriz con la cantidad
                        * original de filas, en caso de que el bloque se haya
                        * "salido" para abajo se duplicó la ultima fila, asi
                        * que en cuento agotamos las filas disponibles
                        * obviamos la duplicada
                        */
                    if(y == pixelsHeight) {
                        // Stops at the bottom edge; after the last block row y equals
                        // pixelsHeight, which also ends later blocks in that row after one pass.
                        break;
                    }

                }

            }
        }

        return matrix;
    }

    /**
     *
     * @param cantToLeave Cantidad de vectores característicos a conservar
     * @return Vectores característicos pruneados
     */
    public Matrix pruneEigenVectors(Matrix eigenVectors, int cantToLeave) {

        // Works on a copy so the caller's matrix is not changed.
        Matrix matrix = new Matrix(eigenVectors.getArrayCopy());
        int size = eigenVectors.getColumnDimension(); // Es una matriz NxN
        // cantToLeave must be between 0 and size; a larger value makes cantToPrune negative and
        // the setMatrix call invalid.
        int cantToPrune = size - cantToLeave;

        // Anula las primeras cantToPrune filas
        Matrix toReplace = new Matrix(cantToPrune, size);
        // Zeroes whole rows 0 to cantToPrune-1; with cantToPrune 0 the row range is empty.
        matrix.setMatrix(0, cantToPrune -1, 0, size -1, toReplace);

        return matrix;
    }

    /**
    *
    * @param inputMatrix Matriz cuya matriz de covarianza se quiere calcular
    * @return Matriz de covarianza
    */
    public Matrix cov(Matrix inputMatrix) {
        int m = inputMatrix.getRowDimension();
        int n = inputMatrix.getColumnDimension();

        // Inicializa la nueva matriz
        Matrix X = new Matrix(n ,n);

        // Uses the sample divisor m-1; a single-row input (m = 1) divides by zero and yields NaN
        // or infinity.
        int degrees = m - 1;

        // Each of the n*n entries recomputes both column means, so the cost is O(n^2 * m).
        for(int i=0; i<n; i++) {
            for(int j=0; j<n; j++) {
                double c =0;
                double s1 = 0, s2 = 0;

                // Itera por filas
                for(int k=0; k<m; k++) {
                    s1 += inputMatrix.get(k,i);
                    s2 += inputMatrix.get(k,j);
                }

                // Calcula las medias de las columnas i y j
                s1 /= m;
                s2 /= m;

                for(int k=0; k<m; k++) {
                   c += (inputMatrix.get(k,i) - s1) * (inputMatrix.get(k,j) - s2);
                }

                X.set(i,j, c / degrees);
            }
        }

        return X;
    }

    public void process(String file) throws Exception {

        // Cargamos la imagen en una matriz del tamaño original
        PGMDecoder decoder = new PGMDecoder(file);
        decoder.showImage();

        double[][] imageMatrix = decoder.getMatrix();
        int imageWidth = imageMatrix[0].length;
        int imageHeight = imageMatrix.length;

        // Convertimos grupos de pixels en vectores y re-armamos la matriz como
        // NxM
        double[][] imageMatrixCoeffs = blockRearrange(imageMatrix);
        Matrix pcaMatrix = new Matrix(imageMatrixCoeffs);

        // Calculamos la matriz de covarianza
        Matrix covariance = cov(pcaMatrix);

        // Calculamos los valores y vectores característicos
        EigenvalueDecomposition evd = covariance.eig();
        Matrix eigenVectors = evd.getV();
        Matrix eigenValues = evd.getD();

        // Jama's eig returns eigenvalues in ascending order, so the first rows of the inverse
        // belong to the smallest ones; pruning the leading rows keeps the largest cantVectors
        // components.
        eigenValues.print(eigenValues.getColumnDimension(), eigenValues.getRowDimension());

        // The inverse is taken before any pruning; multiplying the full transform by the full
        // inverse would return the original blocks.
        Matrix invEigenVectors = eigenVectors.inverse();


        //==============================================================================
        //Codificación KLT

        //Transformada
        Matrix kltImage = pcaMatrix.times(eigenVectors);


        //==============================================================================
        //Decodificación KLT

        // Conservamos solo cantVectors vectores característicos
        Matrix invEigenVectorsPrunned = pruneEigenVectors(invEigenVectors, cantVectors);

        //Transformada inversa
        Matrix kltDecodedImage = kltImage.times(invEigenVectorsPrunned);

        double[][] decodedImageMatrixCoeffs = unblockRearrange(kltDecodedImage.getArrayCopy(), imageWidth, imageHeight);
        PGMEncoder decodedImage = new PGMEncoder(decodedImageMatrixCoeffs);
        decodedImage.showImage(file);

    }
}

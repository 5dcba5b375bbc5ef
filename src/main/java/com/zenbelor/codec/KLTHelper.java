/*
 * Splits a grayscale image into square blocks, derives a Karhunen-Loève basis from the block
 * covariance, and turns blocks into basis coefficients or back. The constructor that takes only
 * the image runs blockRearrange, cov and an eigen decomposition, which fills pcaMatrix,
 * eigenVectors and invEigenVectors. The constructor that takes a basis skips the decomposition.
 * applyKLTByNumberOfCoefficients projects the blocks and zeroes leading coefficients. getInvBasis
 * and the static apply then rebuild pixels through unblockRearrange. convertToYCrCb and
 * convertToRGB apply a fixed 3x3 matrix to every pixel of a three-channel image.
 */
package com.zenbelor.codec;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

public class KLTHelper
{
	/**
	 * Side length of a square block in pixels.
	 */
	private int BLOCK_WIDTH;
	/**
	 * Length of each block vector; getBlockAsVector writes BLOCK_WIDTH squared entries into it, so
	 * it must be at least that.
	 */
	private int BLOCK_SIZE;
	
	private int imageWidth;
	private int imageHeight;

	private double[][] imageMatrix;
	
	/**
	 * One row per block and one column per pixel of the block, in the order blockRearrange
	 * produces.
	 */
	public Matrix pcaMatrix;
	public Matrix eigenValues;
	/**
	 * Columns are the eigenvectors of the block covariance, so multiplying a block row by this
	 * matrix yields its coefficients.
	 */
	public Matrix eigenVectors;
	public Matrix invEigenVectors;
	
	public KLTHelper(int BLOCK_WIDTH, int BLOCK_SIZE, double[][] imageMatrix)
	{
		this.BLOCK_WIDTH = BLOCK_WIDTH;
		this.BLOCK_SIZE = BLOCK_SIZE;
		this.imageMatrix = imageMatrix;
		initialize();
	}

	/*
	 * Constructor que no hace PCA: usa la base inversa recibida.
	 */
	public KLTHelper(int BLOCK_WIDTH, int BLOCK_SIZE, double[][] imageMatrix, double[][] invBasis)
	{
		// BLOCK_SIZE is taken as BLOCK_WIDTH squared here, and because no decomposition runs,
		// eigenValues stays null.
		this.BLOCK_WIDTH = BLOCK_WIDTH;
		this.BLOCK_SIZE = BLOCK_WIDTH * BLOCK_WIDTH;
		this.imageMatrix = imageMatrix;
		double[][] imageMatrixCoeffs = blockRearrange(imageMatrix);
		pcaMatrix = new Matrix(imageMatrixCoeffs);
		invEigenVectors = new Matrix(invBasis);
		// The forward basis is recovered by inverting the received one, so
		// applyKLTByNumberOfCoefficients works without PCA.
		eigenVectors = invEigenVectors.inverse();
	}

	public double[][] blockRearrange(double[][] imageMatrix)
	{
		final int pixelsWidth = imageMatrix[0].length;
		final int pixelsHeight = imageMatrix.length;
		// Partial blocks count as whole ones: a 10x6 image with BLOCK_WIDTH 4 gives 3 by 2, so 6
		// rows of 16 values.
		final int blocksWidth = (int)Math.ceil((double)pixelsWidth / BLOCK_WIDTH);
		final int blocksHeight = (int)Math.ceil((double)pixelsHeight / BLOCK_WIDTH);

		double[][] matrixNbyM = new double[blocksHeight * blocksWidth][BLOCK_SIZE];
		
		int k = 0;
		for(int j = 0; j < blocksHeight; j++)
		{
			for(int i = 0; i < blocksWidth; i++)
			{
				matrixNbyM[k++] = getBlockAsVector(imageMatrix, i, j);
			}
		}

		return matrixNbyM;
	}
	
	/**
	 * x and y are block indices, not pixels, and the block is read row by row into the vector.
	 */
	public double[] getBlockAsVector(double[][] imageMatrix, int x, int y)
	{
		final double[] vector = new double[BLOCK_SIZE];
		int k = 0;
		x *= BLOCK_WIDTH;
		y *= BLOCK_WIDTH;
		final int _x = x;
		for(int j = 0; j < BLOCK_WIDTH; j++)
		{
			for(int i = 0 ; i < BLOCK_WIDTH; i++)
			{
				vector[k++] = imageMatrix[y][x];
				// At the right edge the column index stops advancing, so the last column repeats:
				// in a 10-wide image, block 2 reads columns 8, 9, 9, 9.
				if(x < (imageMatrix[0].length - 1)) x++;
			}
			// The same clamping repeats the last image row for blocks that overhang the bottom
			// edge.
			if(y < (imageMatrix.length - 1)) y++;
			x = _x;
		}
		return vector;
	}
	
	/**
	 * Inverse of blockRearrange: row k of imageMatrix is placed as block k in row-major block
	 * order, and samples that fall past pixelsWidth or pixelsHeight are dropped.
	 */
	public static double[][] unblockRearrange(double[][] imageMatrix, int pixelsWidth, int pixelsHeight, int BLOCK_WIDTH)
	{
		final double[][] matrix = new double[pixelsHeight][pixelsWidth];
		final int blocksWidth = (int)Math.ceil((double)pixelsWidth / BLOCK_WIDTH);
		final int blocksHeight = (int)Math.ceil((double)pixelsHeight / BLOCK_WIDTH);
		int k = 0;
		int y = 0;
		for(int j = 0; j < blocksHeight; j++)
		{
			int _y = y;
			int x = 0;
			for(int i = 0; i < blocksWidth; i++)
			{
				final double[] block = imageMatrix[k++];
				// Each block restarts at the top row of its block row; x is left advanced by the
				// previous block, so it becomes the next block's left edge.
				y = _y;
				int _x = x;
				for(int blockJ = 0; blockJ < BLOCK_WIDTH; blockJ++)
				{
					x = _x;
					for(int blockI = 0; blockI < BLOCK_WIDTH; blockI++)
					{
						matrix[y][x++] = block[blockJ * BLOCK_WIDTH + blockI];
						if(x == pixelsWidth) break;
					}
					y++;
					if(y == pixelsHeight) break;
				}
			}
		}
		return matrix;
	}
	
	public Matrix pruneEigenVectors(Matrix vectors, int cantToLeave)
	{
		final Matrix matrix = new Matrix(eigenVectors.getArrayCopy());
		final int size = eigenVectors.getColumnDimension();
		int cantToPrune = size - cantToLeave;
		// Zeroes the first size minus cantToLeave rows of a copy of eigenVectors, leaving the
		// trailing rows.
		matrix.setMatrix(0, cantToPrune - 1, 0, size - 1, new Matrix(cantToPrune, size));
		return matrix;
	}
	
	public void pruneCoeffs(double[][] matrix, int cantToLeave)
	{
		final int size = matrix.length;
		// Zeroes the first BLOCK_SIZE minus cantToLeave entries of every row in place, so only the
		// last cantToLeave coefficients of each block remain; for BLOCK_SIZE 16 and 4 kept,
		// entries 0 to 11 become zero.
		final int cantToPrune = BLOCK_SIZE - cantToLeave;
		double[] zeros = new double[cantToPrune];
		for(int i = 0; i < size; i++)
		{
			System.arraycopy(zeros, 0, matrix[i], 0, zeros.length);
		}
	}
	
	public void initialize()
	{
		imageWidth = imageMatrix[0].length;
		imageHeight = imageMatrix.length;

		double[][] imageMatrixCoeffs = blockRearrange(imageMatrix);
		pcaMatrix = new Matrix(imageMatrixCoeffs);
		// Treats each block as one sample and each pixel position as a variable, giving a
		// BLOCK_SIZE by BLOCK_SIZE symmetric matrix.
		final Matrix covariance = cov(pcaMatrix);
		final EigenvalueDecomposition evd = covariance.eig();
		eigenVectors = evd.getV();
		eigenValues = evd.getD();
		// Stored so the basis can be handed to the static apply for decoding.
		invEigenVectors = eigenVectors.inverse();
	}

	/**
	 * @param cantCoeffs
	 * @return los coeficientes KLT de la imagen, dejando solo los ultimos cantCoeffs de cada bloque.
	 */
	public double[][] applyKLTByNumberOfCoefficients(int cantCoeffs)
	{
		// Row k of the product is the coefficient vector of block k.
		final Matrix kltImage = pcaMatrix.times(eigenVectors);
		final double[][] kltImageMatrix = kltImage.getArrayCopy();
		pruneCoeffs(kltImageMatrix, cantCoeffs);
		return kltImageMatrix;
	}
	
	public double[][] getInvBasis()
	{
		return invEigenVectors.getArrayCopy();
	}
	
	/*
	 * Decodifica los coeficientes de los vectores base con la matriz de autovectores.
	 */
	public static double[][] apply(double[][] invBasis, int imageWidth, int imageHeight, int BLOCK_WIDTH, double[][] coeffs)
	{
		// Coefficient rows times the inverse basis give back pixel block vectors, which
		// unblockRearrange then lays out at the image size.
		final Matrix invEigenVectors = new Matrix(invBasis);
		final Matrix kltImageMatrix = new Matrix(coeffs);
		final Matrix kltDecodedImage = kltImageMatrix.times(invEigenVectors);
		return unblockRearrange(kltDecodedImage.getArrayCopy(), imageWidth, imageHeight, BLOCK_WIDTH);
	}

   /** Covarianza de columnas:
       *     Cov(i,j) = sum(dev(:,i) .* dev(:,j)) / (m-1)
       * */
	public Matrix cov(Matrix inputMatrix)
	{
		int m = inputMatrix.getRowDimension();
		int n = inputMatrix.getColumnDimension();
		Matrix X = new Matrix(n, n);

		// Uses the m minus 1 sample divisor; with a single row it is zero, and every entry becomes
		// 0 divided by 0.
		int degrees = m - 1;
		for(int i = 0; i < n; i++)
		{
			for(int j = 0; j < n; j++)
			{
				double c = 0.0;
				double s1 = 0.0;
				double s2 = 0.0;
				for(int k = 0; k < m; k++)
				{
					s1 += inputMatrix.get(k, i);
					s2 += inputMatrix.get(k, j);
				}
				s1 /= m;
				s2 /= m;
				for(int k = 0; k < m; k++)
				{
					c += (inputMatrix.get(k, i) - s1) * (inputMatrix.get(k, j) - s2);
				}
				X.set(i, j, c / degrees);
			}	
		}
		return X;
	}


	private static final double[][] RGBToYCrCbMatrix = {
		{0.289, 0.587, 0.114},
		{-0.1687, -0.3313, 0.5},
		{0.5, -0.4187, -0.0813}
	};
	private static final double[][] YCrCbToRGBMatrix = {
		{1.009, 0.0, 1.417},
		{1.011, -0.344, -0.701},
		{1.01, 1.772, 0.0015}
	};
	
	/**
	 * Channels are indexed first, then rows, then columns; the pixels are flattened into a 3 by
	 * width times height matrix so one multiplication converts every pixel.
	 */
	private static double[][][] convertColorSpace(Matrix cvtMatrix, double[][][] imageMatrix)
	{
		final int imageWidth = imageMatrix[0][0].length;
		final int imageHeight = imageMatrix[0].length;
		final double[][] inputMatrix = new double[3][imageWidth * imageHeight];
		int k = 0;
		for(int j = 0; j < imageHeight; j++)
		{
			for(int i = 0; i < imageWidth; i++)
			{
				inputMatrix[0][k] = imageMatrix[0][j][i];
				inputMatrix[1][k] = imageMatrix[1][j][i];
				inputMatrix[2][k++] = imageMatrix[2][j][i];
			}
		}
		double[][] result = cvtMatrix.times(new Matrix(inputMatrix)).getArray();
		
		double[][][] resultMatrix = new double[3][imageHeight][imageWidth];
		k = 0;
		for(int j = 0; j < imageHeight; j++)
		{
			for(int i = 0; i < imageWidth; i++)
			{
				resultMatrix[0][j][i] = result[0][k];
				resultMatrix[1][j][i] = result[1][k];
				resultMatrix[2][j][i] = result[2][k++];
			}
		}
		return resultMatrix;
	}

	
	public static double[][][] convertToYCrCb(double[][][] imageMatrix)
	{
		return convertColorSpace(new Matrix(RGBToYCrCbMatrix), imageMatrix);
	}
	
	public static double[][][] convertToRGB(double[][][] imageMatrix)
	{
		return convertColorSpace(new Matrix(YCrCbToRGBMatrix), imageMatrix);
	}
}

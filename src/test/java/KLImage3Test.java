/*
 * Tests two KLImage3 helpers: cutting a 13x19 picture into blocks and joining them back must
 * restore every sample, and pruning eigenvectors must zero leading rows of a copy.
 */
import static org.junit.Assert.*;

import Jama.Matrix;

import org.junit.Test;

public class KLImage3Test
{
	@Test
	public void unblockRearrangeUndoesBlockRearrangeOnUnevenSides()
	{
		KLImage3 demo = new KLImage3();
		double[][] image = new double[13][19];
		// Distinct values y*19+x make any misplaced sample fail.
		for(int y = 0; y < 13; y++)
			for(int x = 0; x < 19; x++)
				image[y][x] = y * 19 + x;
		double[][] blocks = demo.blockRearrange(image);
		assertEquals(2 * 3, blocks.length);
		double[][] back = demo.unblockRearrange(blocks, 19, 13);
		for(int y = 0; y < 13; y++)
			assertArrayEquals(image[y], back[y], 0);
	}

	@Test
	public void pruneEigenVectorsZeroesTheLeadingRowsOfACopy()
	{
		double[][] values = new double[4][4];
		for(int i = 0; i < 4; i++)
			for(int j = 0; j < 4; j++)
				values[i][j] = i * 4 + j + 1;
		Matrix vectors = new Matrix(values);
		double[][] pruned = new KLImage3().pruneEigenVectors(vectors, 1).getArray();
		for(int i = 0; i < 4; i++)
			for(int j = 0; j < 4; j++)
			{
				// With 1 kept, rows 0 to 2 become zero and row 3 stays.
				assertEquals(i < 3 ? 0 : values[i][j], pruned[i][j], 0);
				assertEquals(i * 4 + j + 1, vectors.get(i, j), 0);
			}
	}
}

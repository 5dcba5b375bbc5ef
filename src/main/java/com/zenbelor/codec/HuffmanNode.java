/*
 * Holds one node of a Huffman code tree. A leaf carries a symbol and its probability, and a
 * combined node carries two children and the sum of their probabilities. Calling setNode once on
 * the root hands codewords down the tree: node1 gets bit 0 and node2 gets bit 1 at each level. Bit
 * k of a codeword is stored in long k/64 at position k%64, and getSize gives the codeword length.
 */
package com.zenbelor.codec;

public class HuffmanNode {

    private long[] nodeStream;
    private int size;
    private double probability;
    private HuffmanNode node1, node2;
    private boolean isComplex = false;
    private int symbol;
    private boolean isValid = false;

    public HuffmanNode(int symbol, double probability) {
        this.symbol = symbol;
        this.probability = probability;
        // The size stays -1 until setNode gives the leaf its codeword.
        this.size = -1;
    }
    public HuffmanNode(HuffmanNode node1, HuffmanNode node2) {
        this.probability = (node1.getProbability() + node2.getProbability());
        this.node1 = node1;
        this.node2 = node2;
        this.isComplex = true;
    }

    public double getProbability() {
        return probability;
    }

    public void setNode(long[] node, int size) {

        // Each leaf may receive a codeword only once.
        if(isValid) {
            throw new Error("Este nodo ya tiene una codeword asociada: " + toString());
        }

        if(isComplex) {
            int pos = size % 64;
            // The codeword grows by one long when it has filled a multiple of 64 bits, and also at
            // the start with an empty array. For example, at size 64 pos is 0, so the array grows
            // to two longs and the new bit goes to bit 0 of the second one.
            if(pos == 0) {
                // Se agotó el long actual, agrega uno nuevo
                long[] newNode = new long[node.length + 1];
                System.arraycopy(node, 0, newNode, 0, node.length);
                node = newNode;
            }

            size++;

            // Each child gets its own copy, so the two branches never share an array.
            long nodeStream1[] = (long[]) node.clone();
            long nodeStream2[] = (long[]) node.clone();

            nodeStream2[node.length-1] |= 1L << pos;

            node1.setNode(nodeStream1, size);
            node2.setNode(nodeStream2, size);
        } else {
            // A root that is itself a leaf, as with a source of a single symbol, gets the one-bit
            // codeword 0.
            if(size == 0) {
                size++;

                node = new long[]{0};
            }
            
            nodeStream = node;
            this.size = size;
            isValid = true;
        }

        
    }

    public int getSymbol() {
        return symbol;
    }

    public long[] getNode() {
        return nodeStream;
    }
    public int getSize() {
        return size;
    }

    public String toString() {
        String ret = Integer.toHexString(symbol) + " [prob="+ ensure20(getProbability()) +  "]: ";

        // Each long gives 64 bits and the last one the rest of size; a leaf with no codeword
        // (size -1) prints none.
        int pos;

        for(int i=0; i*64<size; i++) {
            long node = nodeStream[i];

            for(pos = Math.min(64, size - i*64); pos>0; pos--) {
                ret += (node & 0x1);
                node >>= 1;
            }
        }

        return ret;
    }

    private String ensure20(double value) {
        String retVal = Double.toString(value);

        while(retVal.length() < 20) {
            retVal += "0";
        }

        return retVal;
    }

    public boolean isValid() {
        return isValid;
    }

}

/*
 * Decodes a bit-packed stream laid out like the one HuffmanMultiplexerBitStream writes: a 32-bit
 * element count, then for each of the MAX_CHANNELS channels a presence bit followed, if set, by
 * that channel's dictionary. After that come the elements, each either raw bits or a Huffman
 * codeword. The constructor reads the header and rebuilds one decoding tree per channel in ROOTs.
 * The caller must then call read or readUnencoded in the same order and with the same channels and
 * widths used when writing, because nothing in the data marks which kind comes next.
 */
package com.zenbelor.codec;

import java.io.IOException;
import java.io.InputStream;

public class HuffmanMultiplexerBitInputStream {

    public static boolean DEBUG = false;

    private int curByte = 0;
    private int nextCurByte;
    private int nextNextCurByte;
    private byte curPos = 0;

    private static final int UNENCODED = HuffmanMultiplexerBitStream.UNENCODED;
    private static final int MAX_CHANNELS = HuffmanMultiplexerBitStream.MAX_CHANNELS;
    private static final double LOG_2 = Math.log(2);

    private FSMNode[] ROOTs = new FSMNode[MAX_CHANNELS];
    private InputStream stream;

    private int elementsLeft;

    private static final StringBuffer NO_DEBUG = new StringBuffer(
                                                        "{Para ver el simbolo " +
                                                        "setear la constante " +
                                                        "DEBUG en true}"
                                                    );

    public HuffmanMultiplexerBitInputStream(InputStream inputStream) throws IOException {
        this.stream = inputStream;

        // Every read and readUnencoded call takes one element from this count.
        this.elementsLeft = (int) readBitStream(32);

        readDictionaries();
    }

    public int readUnencoded(int cantBits) throws IOException {
        // The post-decrement tests the old value, so the call that finds zero throws, and
        // elementsLeft keeps going negative after that.
        if((elementsLeft--) <= 0) {
            throw new KLTException("Se ha intentado leer más simbolos de los" +
                                             " que contiene el stream");
        }
        return (int) readBitStream(cantBits);
    }

    public int read(int channel) throws IOException {
        if((elementsLeft--) <= 0) {
            throw new KLTException("Se ha intentado leer más simbolos de los" +
                                             " que contiene el stream");
        }
        return decode(ROOTs[channel]);
    }


    /**
     * Walks the tree from ROOT, one bit per step, until it reaches a node that holds a symbol. The
     * read bits appear in the error message only when DEBUG is true.
     */
    private int decode(FSMNode ROOT) throws IOException {
        StringBuffer decodedString;
        if(DEBUG) {
            decodedString = new StringBuffer();
        } else {
            decodedString = NO_DEBUG;
        }

        FSMNode node = ROOT;
        boolean bit;
        do {
            bit = readBit();

            if(DEBUG) decodedString.append(bit ? "1" : "0");

            // exists is checked before get, because get would create an empty branch and the walk
            // would then run on past invalid input.
            if(node.exists(bit) == false) {
                throw new IOException("No se pudo decodificar la entrada '" +
                                      decodedString.toString() + "'");
            }

            node = node.get(bit);
        } while(node.isValid() == false);

        return node.getSymbol();
    }

    private void readDictionaries() throws IOException {

        for(int i=0; i<MAX_CHANNELS; i++) {
            ROOTs[i] = new FSMNode();

            // A 0 bit marks a channel with no dictionary, and its root stays empty.
            if(readBit() == true) {
                readDictionary(ROOTs[i]);
            }
        }

    }

    private void readDictionary(FSMNode ROOT) throws IOException {
        int cantSymbols = (int) readBitStream(16);

        // This is the width of each codeword-length field, ceil(log2(count+1)). For example, 5
        // symbols give ceil(log2 6) = 3 bits.
        int maxBitsPerSymbol = getCantBitsNeeded(cantSymbols);

        for(int i=0; i<cantSymbols; i++) {

            // The 2 bits hold the symbol's byte count minus one, so a symbol takes 8 to 32 bits.
            int cantBytesThisSymbol = ((int) readBitStream(2)) + 1;
            int symbol = (int) readBitStream(8*cantBytesThisSymbol);
            int size = (int) readBitStream(maxBitsPerSymbol);

            // The codeword bits themselves follow the length, and addFsmNode reads them.
            addFsmNode(ROOT, symbol, size);

        }
    }

    /**
     * Reads one codeword bit per level and creates the inner nodes on demand through get. On the
     * last bit it hangs the leaf. If two codewords end at the same branch, set throws.
     */
    private void addFsmNode(FSMNode node, int symbol, int left) throws IOException {

        if(left == 1) {
            node.set(readBit(), new FSMNode(symbol));
        } else {
            addFsmNode(node.get(readBit()), symbol, left-1);
        }

    }

    private int getCantBitsNeeded(int size) {
        return (int) Math.ceil(
                Math.log(size + 1)
                / LOG_2);
    }


    /**
     * A new byte is loaded only when the position wraps to 0; bits come out lowest first because
     * curByte is shifted right. The stream must not end before the last element.
     */
    private boolean readBit() throws IOException {
        // A new byte is loaded only when the position wraps to 0; bits come out lowest first
        // because curByte is shifted right. The stream must not end before the last element.
        if(curPos++ == 0) {
            curByte = stream.read();
            if(curByte < 0) throw new IOException("El stream terminó antes de lo esperado");
        }

        curPos %= 8;

        boolean bit = (curByte & 1) == 1;

        curByte >>= 1;

        return bit;
    }

    /**
     * Bit i of the result is the i-th bit read, so the bits 1, 0, 1 give 5.
     */
    private long readBitStream(int size) throws IOException {

        long retValue = 0;

        for(int i=0; i<size; i++) {
            retValue |= (readBit() == true ? 1 : 0) << i;
        }

        return retValue;
    }

    /**
     * A decoding-tree node. Leaves are built with a symbol and report isValid true, while inner
     * nodes only link the 0 and 1 branches.
     */
    class FSMNode {

        private boolean isValid = false;

        private int symbol;

        private FSMNode
                node0 = null,
                node1 = null;

        public FSMNode() {

        }

        public FSMNode(int symbol) {
            this.isValid = true;
            this.symbol = symbol;
        }

        public FSMNode get(boolean bit) {
            if(bit) {
                return get1();
            } else {
                return get0();
            }

        }

        public FSMNode get0() {
            if(node0 == null)
                node0 = new FSMNode();

            return node0;
        }

        public FSMNode get1() {
            if(node1 == null)
                node1 = new FSMNode();

            return node1;
        }

        /**
         * set is used only for leaves and refuses to overwrite an existing branch.
         */
        public void set(boolean bit, FSMNode node) {
            if(bit) {
                set1(node);
            } else {
                set0(node);
            }
        }

        public void set0(FSMNode node) {
            if(node0 != null) {
                throw new IllegalArgumentException("Error al crear la maquina de estados finitos");
            }
            
            node0 = node;
        }

        public void set1(FSMNode node) {
            if(node1 != null) {
                throw new IllegalArgumentException("Error al crear la maquina de estados finitos");
            }

            node1 = node;
        }

        public boolean isValid() {
            return isValid;
        }

        public int getSymbol() {
            return symbol;
        }

        public boolean exists(boolean bit) {
            if(bit) {
                return node1 != null;
            } else {
                return node0 != null;
            }
        }

    }

}

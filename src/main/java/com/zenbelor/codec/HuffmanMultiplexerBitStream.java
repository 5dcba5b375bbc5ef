package com.zenbelor.codec;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Buffers writes on up to MAX_CHANNELS Huffman channels plus raw bit fields, then builds one
 * dictionary per channel and writes everything as a single bit stream.
 */
public class HuffmanMultiplexerBitStream {

    private int[] channelWrites;

    private Vector streamData;

    private HuffmanEncoder[] encoders;

    public static final int
            UNENCODED = 0x80000001;

    public static final int MAX_CHANNELS = 5;


    private ByteArrayOutputStream stream;

    public HuffmanMultiplexerBitStream() {
        this.streamData = new Vector();
        this.channelWrites = new int[MAX_CHANNELS];
    }

    public void encodeIntoByteArray(ByteArrayOutputStream stream) {

        if(encoders == null) {
            // Dictionaries are built once from the buffered data; writes made afterwards are not
            // counted in them, and encode rejects unseen symbols.
            setDictionaries();
        }

        this.stream = stream;

        this.curByte = 0;
        this.curPos = 0; // Posición de escritura en curByte

        // Escribe la cantidad de elementos

        writeBitStream(this.streamData.size(), 32);

        // Escribe los diccionarios

        writeDictionaries();

        // Escribe los datos

        for(Enumeration enumeration = this.streamData.elements(); enumeration.hasMoreElements(); ) {
            StreamData streamData = (StreamData) enumeration.nextElement();

            int channel = streamData.channel;

            // Si no está codificado simplemente escribe sus bits tal cual son


            if(channel == UNENCODED) {

                writeBitStream(streamData.data, streamData.size);

            // Si está codificado lo pasa por el encoder
            } else {

                HuffmanNode node = encoders[channel].encode(streamData.data);

                writeBitStream(node.getNode(), node.getSize());
            }

        }

        // Flushes the partly filled last byte; its unused high bits stay 0.
        if(curPos != 0) stream.write(curByte);
    }

    public int getCantObjectsWritten() {
        return this.streamData.size();
    }

    public void writeUnencodedBitStream(int data, int size) {
        streamData.addElement(new StreamData(UNENCODED, data, size));
    }

    /**
     * channel must be 0 to MAX_CHANNELS-1, or the counter update throws.
     */
    public void write(int channel, int data) {
        streamData.addElement(new StreamData(channel, data));
        channelWrites[channel]++;
    }

    public void setDictionaries() {
        encoders = new HuffmanEncoder[MAX_CHANNELS];
        int[][] datas = new int[MAX_CHANNELS][];

        for(int i=0; i<MAX_CHANNELS; i++) {
            datas[i] = new int[channelWrites[i]];
            // Counters are reset here so they can serve as fill positions in the loop below.
            channelWrites[i] = 0;
        }

        for(Enumeration enumeration = streamData.elements(); enumeration.hasMoreElements(); ) {
            StreamData streamData = (StreamData) enumeration.nextElement();
            int channel = streamData.channel;

            if(channel == UNENCODED) continue;

            datas[channel][channelWrites[channel]++] = streamData.data;
        }

        for(int i=0; i<MAX_CHANNELS; i++) {
            encoders[i] = new HuffmanEncoder(datas[i]);
        }

    }

    public void printStatics() {

        if(encoders == null) {
            setDictionaries();
        }

        for(int i=0; i<MAX_CHANNELS; i++) {

            if(encoders[i].isValid() == true) {
                System.err.println();
                System.err.println("Fuente " + i);
                encoders[i].printDictionary();
                System.err.println("Entropia de la fuente " + encoders[i].getSourceEntropy());
            }
        }

        System.err.println();

        System.err.println("Cantidad de objetos embebidos: " + getCantObjectsWritten());
    }

    class StreamData {

        public int channel, data;
        public byte size;

        public StreamData(int channel, int data, int size) {
            this.channel = channel;
            this.data = data;
            this.size = (byte) size;
        }

        public StreamData(int channel, int data) {
            this.channel = channel;
            this.data = data;
            this.size = -1;
        }
    }

    private byte curByte = 0;
    private byte curPos = 0;
    private final static double LOG_2 = Math.log(2);

    private int getCantBitsNeeded(int size) {
        return (int) Math.ceil(
                Math.log(size + 1)
                / LOG_2);
    }

    private void writeBitStream(long data, int size) {

        for(int i=0; i<size; i++) {

            // Bits are written lowest first into each byte, matching readBit; with data a long,
            // the shift result is cast back into the byte.
            curByte |= (data & 0x1) << curPos;

            data >>= 1;

            // Si se agotó el byte, lo escribe y carga uno nuevo
            if(++curPos == 8) {

                stream.write(curByte);

                curPos = 0;
                curByte = 0;
            }
        }
    }

    private void writeBitStream(long[] data, int size) {

        for(int i=0; i<data.length; i++) {
            // Codewords longer than 64 bits span several longs; each long gives at most 64 bits
            // and the rest of the length moves on.
            writeBitStream(data[i], (size > 64 ? 64 : size));
            size -= 64;
        }
    }

    private void finishStream() {
        if(curPos != 0)
            stream.write(curByte);

        stream = null;
    }

    private void writeDictionaries() {

        for(int i=0; i<MAX_CHANNELS; i++) {

            if(encoders[i].isValid()) {
                writeBitStream(1, 1);
                writeDictionary(encoders[i]);
            } else {
                writeBitStream(0, 1);
            }

        }

    }

    private void writeDictionary(HuffmanEncoder encoder) {

        // The count is written in 16 bits, so at most 65535 symbols fit.
        int cantSymbols = encoder.getCantSymbols();

        if(cantSymbols > 65535) {
            throw new KLTException("Puede haber como máximo 65535 simbolos");
        }

        // Escribe la cantidad de simbolos existentes en el diccionario
        writeBitStream(cantSymbols, 16);

        // Written code-length fields use this width, e.g. 3 symbols give 2 bits.
        int maxBitsPerSymbol = getCantBitsNeeded(cantSymbols);

        if(maxBitsPerSymbol == 0) {
            maxBitsPerSymbol++; // La cantidad de bits a representar deberá ser al menos 1 bit
        }

        // Escribe cada símbolo: 2 bits para el tamaño en bytes del símbolo,
        // y tantos bytes como indique para representar el símbolo;
        // luego escribe su tamaño en bits (n bits) y su valor
        // completo (los n bits)

        HuffmanNode[] symbols = encoder.getSymbols();

        for(int i=0; i<symbols.length; i++) {

            int symbol = symbols[i].getSymbol();
            int N = 0;
            // N is the byte count minus one: symbols up to 255 give 0, e.g. 300 needs 9 bits, so N
            // is 1 and 2 bytes are written. Negative symbols take all 4 bytes.
            if(symbol > 0) N = getCantBitsNeeded(symbol) / 8;
            else if(symbol < 0) N = 3;

            writeBitStream(N, 2);
            writeBitStream(symbols[i].getSymbol(), (N+1)*8);
            writeBitStream(symbols[i].getSize(), maxBitsPerSymbol);

            writeBitStream(symbols[i].getNode(), symbols[i].getSize());

        }

    }

}

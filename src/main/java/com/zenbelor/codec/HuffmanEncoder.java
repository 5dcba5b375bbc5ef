package com.zenbelor.codec;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds a Huffman code from a sample of integer symbols, with probabilities taken as counts
 * divided by the sample length.
 */
public class HuffmanEncoder {

    protected static final int MAX_SYMBOL_SIZE = 256;

    private Hashtable nodes;

    private int cantSymbols = 0;

    HuffmanNode[] symbols = null;

    /**
     * This is a method returning void, not a constructor, so the only constructor is the one
     * taking a dictionary.
     */
    public void HuffmanEncoder() {
    }

    public HuffmanEncoder(int[] sourceDictionary) {
        setSourceDictionary(sourceDictionary);
    }

    /**
     * Crea el diccionario para la fuente con los probables datos seteados en "sourceDictionary"
     * y lo asocia a esta instancia, por lo que llamadas al método
     * Encode() deben realizarse en base al diccionario aquí creado.
     *
     * @param sourceDictionary un conjunto de enteros representativos de cada valor posible de input
     */
    public void setSourceDictionary(int[] sourceDictionary) {

        // Tamaño total del diccionario

        int size = sourceDictionary.length;

        // Cuenta las frecuencias de cada entrada

        Hashtable freqs = new Hashtable();

        for(int i=0; i<sourceDictionary.length; i++) {
            Integer value = new Integer(sourceDictionary[i]);
            // Counts are kept in one-element arrays so they can be incremented in place without
            // putting a new value into the table.
            int[] thisFreq = (int[]) freqs.get(value);

            if(thisFreq == null) {
                thisFreq = new int[1]; // Declara un integer uno para poder alterar el valor dentro de la Hashtable
                thisFreq[0] = 1;

                freqs.put(value, thisFreq);
            } else {
                thisFreq[0] ++;
            }
        }

        // Crea las estructuras de datos adicionales

        nodes = new Hashtable();

        int diffSymbols = freqs.size();

        HuffmanNode[] tempProps = new HuffmanNode[diffSymbols];

        // Convierte los valores no-ordenados en HuffmanNode para poder ordenarlos

        int j = 0;
        Enumeration enumeration = freqs.keys();
        while(enumeration.hasMoreElements()) {
            Integer value = (Integer) enumeration.nextElement();

            int thisFreq = ((int[]) freqs.get(value))[0];

            tempProps[j] = new HuffmanNode(value.intValue(), (double)thisFreq / size);
            nodes.put(value, tempProps[j]);

            j++;
        }

        cantSymbols = diffSymbols;

        // An empty sample leaves symbols null, so isValid is false and encode rejects every
        // symbol.
        if(diffSymbols == 0) {
            return;
        }

        // Itera cada vez sacando los últimos 2 valores de menor probabilidad y creando un nuevo nodo con ellos

        for(int curSymbols = diffSymbols; curSymbols>1; curSymbols--) {

            // Ordena los nodos según la probabilidad de aparición disminuyente

            sort(tempProps, curSymbols);

            // Combina los últimos dos en un solo nodo

            tempProps[curSymbols-2] = new HuffmanNode(tempProps[curSymbols-2], tempProps[curSymbols-1]);
        }

        // Inicializa todos los nodos con el stream correspondiente, comenzando desde la raíz

        tempProps[0].setNode(new long[]{}, 0);

        // Actualiza los valores que utilizará por defecto este encoder

        symbols = new HuffmanNode[diffSymbols];
        j=0;
        // Order follows the hashtable's enumeration, not probability; the dictionary writer and
        // printDictionary use this order.
        for(Enumeration elements = nodes.elements(); elements.hasMoreElements(); j++) {
            symbols[j] = (HuffmanNode) elements.nextElement();
        }

    }



    /**
     * Bubble sort descending over the first size entries: each pass carries the least probable
     * node to position i; swapped is never reset, so the early exit fires only if the first pass
     * made no swap.
     */
    private void sort(HuffmanNode[] nodes, int size) {

        int i, j;
        boolean swapped = false;

        for(i=size-1; i>0; i--) {

            for(j=1; j<=i; j++) {
                if(nodes[j].getProbability() > nodes[j-1].getProbability()) {
                    HuffmanNode tempNode = nodes[j];
                    nodes[j] = nodes[j - 1];
                    nodes[j-1] = tempNode;
                    swapped = true;
                }
            }

            if(swapped == false) {
                break;
            }
        }

    }

    public void printDictionary() {

        if(symbols == null) {
            return;
        }

        for(int i=0; i<symbols.length; i++) {
            System.out.println(symbols[i].toString());
        }
    }

    public int getCantSymbols() {
        return cantSymbols;
    }

    public HuffmanNode[] getSymbols() {
        return symbols;
    }

    /**
     * Encode convierte el símbolo "symbol" en su codificación acorde al diccionario dado
     *
     * @param symbol
     * @return
     * @throws IllegalArgumentException cuando el diccionario no fue inicializado
     * @throws IllegalArgumentException cuando se requiere codificar un símbolo que no figuraba en el diccionario de datos
     */
    public HuffmanNode encode(int symbol) throws IllegalArgumentException {

        if(nodes == null) {
            throw new IllegalArgumentException("No se ha definido diccionario para esta instancia de HuffmanEncoder");
        }

        HuffmanNode encoder = (HuffmanNode) nodes.get(new Integer(symbol));

        if(encoder == null || encoder.isValid() == false) {
            throw new IllegalArgumentException("El diccionario no contiene una entrada para el símbolo 0x" + Integer.toHexString(symbol));
        }

        return encoder;
    }


    /**
     * Calcula la entropia en base a las probabilidades de aparición las símbolos
    *
     * @return double con la entropia
     */
    public double getSourceEntropy() {
        BigDecimal entropia = new BigDecimal(0.0);
        BigDecimal log2 = new BigDecimal(Math.log(2.0));
        
        // Assumes the dictionary is built; called with no symbols it throws on the null array.
        for(int i=0; i<symbols.length; i++) {
            BigDecimal thisSymbol = new BigDecimal(symbols[i].getProbability());

            // Computes -sum p*log2(p); rounding up happens only at the division's scale, so the
            // result is approximate.
            entropia = entropia.subtract(thisSymbol.multiply(new BigDecimal(Math.log(thisSymbol.doubleValue())).divide(log2, BigDecimal.ROUND_UP)));
        }

        return entropia.doubleValue();
    }

    public boolean isValid() {
        return symbols != null;
    }

    public int getCantBitsMaxCodeword() {
        int cantBitsMaxCodeword = 0;

        for(int i=0; i<symbols.length; i++) {
            int cantBits = symbols[i].getSize();
            if(cantBits > cantBitsMaxCodeword) {
                cantBitsMaxCodeword = cantBits;
            }

        }

        return cantBitsMaxCodeword;
    }

}

package com.inet.pdfview.font;

/**
 * A map from char to char without boxing, by open addressing. A key that is not in the map gives '\uffff'.
 */
public class CharCharMap {

    private static final char NOT_FOUND = '\uffff';

    private final float loadFactor;

    private char[]      keys;

    private char[]      values;

    private boolean[]   used;

    private int         size;

    /**
     * Creates an empty map.
     */
    public CharCharMap() {
        this( 16, 0.75f );
    }

    /**
     * Creates an empty map.
     *
     * @param initialCapacity the number of entries the map takes before it grows
     * @param loadFactor the fill ratio at which the table grows, at most 0.75
     */
    public CharCharMap( int initialCapacity, float loadFactor ) {
        this.loadFactor = Math.min( loadFactor, 0.75f );
        int capacity = 8;
        // The capacity stays a power of two, which the mask in slot() needs. For example, 16
        // entries at 0.75 give 32, because 16 * 0.75 = 12 is not more than 16.
        while( capacity * this.loadFactor <= initialCapacity ) {
            capacity <<= 1;
        }
        allocate( capacity );
    }

    private void allocate( int capacity ) {
        keys = new char[capacity];
        values = new char[capacity];
        used = new boolean[capacity];
    }

    /**
     * Finds the slot of a key: the slot that holds it or the free slot where it belongs.
     */
    private int slot( char key ) {
        int mask = keys.length - 1;
        // This is a multiplicative hash that uses bits above the low 16 of the product. Linear
        // probing always ends, because growing at a load factor of at most 0.75 keeps free slots,
        // and entries are never removed.
        int i = (key * 0x9E3779B1 >>> 16) & mask;
        while( used[i] && keys[i] != key ) {
            i = (i + 1) & mask;
        }
        return i;
    }

    /**
     * Sets the value of a key.
     *
     * @param key the key
     * @param value the value
     */
    public void put( char key, char value ) {
        int i = slot( key );
        if( !used[i] ) {
            // The table grows only before a new key is added; an existing key just gets its new
            // value. After a rehash the slot must be found again in the new table.
            if( size + 1 > keys.length * loadFactor ) {
                char[] oldKeys = keys;
                char[] oldValues = values;
                boolean[] oldUsed = used;
                allocate( keys.length * 2 );
                for( int j = 0; j < oldKeys.length; j++ ) {
                    if( oldUsed[j] ) {
                        int k = slot( oldKeys[j] );
                        used[k] = true;
                        keys[k] = oldKeys[j];
                        values[k] = oldValues[j];
                    }
                }
                i = slot( key );
            }
            used[i] = true;
            keys[i] = key;
            size++;
        }
        values[i] = value;
    }

    /**
     * Returns the value of a key.
     *
     * @param key the key
     * @return the value, or '\uffff' if the key is not in the map
     */
    public char get( char key ) {
        int i = slot( key );
        return used[i] ? values[i] : NOT_FOUND;
    }

    /**
     * Tells whether a key is in the map.
     *
     * @param key the key
     * @return true if it is
     */
    public boolean contains( char key ) {
        return used[slot( key )];
    }

    /**
     * @return the number of entries
     */
    public int size() {
        return size;
    }

    /**
     * @return true if the map has no entry
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * @return the keys, in the same order as {@link #getValues()}
     */
    public char[] getKeys() {
        return collect( keys );
    }

    /**
     * @return the values, in the same order as {@link #getKeys()}
     */
    public char[] getValues() {
        return collect( values );
    }

    /**
     * Entries come in table order, not insertion order, but keys and values come in the same
     * order.
     */
    private char[] collect( char[] table ) {
        char[] result = new char[size];
        int n = 0;
        for( int i = 0; i < table.length; i++ ) {
            if( used[i] ) {
                result[n++] = table[i];
            }
        }
        return result;
    }
}

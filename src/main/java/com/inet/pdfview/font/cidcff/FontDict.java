package com.inet.pdfview.font.cidcff;

/**
 * Class for saving font dict values.
 *
 */
public class FontDict {

    /**
     * The location of private dict within CFF source
     */
    private int privatebase;

    /**
     * The size of private dict
     */
    private int privatesize;

    /**
     * The subroutine offset within CFF source
     */
    private int subroffset;

    /**
     * The subroutine bias
     */
    private int bias;

    /**
     * Set the size of private dict.
     *
     * @param privatesize
     *            the size
     */
    public void setSizeOfPrivateDict( int privatesize ) {
        this.privatesize = privatesize;
    }

    /**
     * Get the size of private dict
     *
     * @return the size
     */
    public int getSizeOfPrivateDict() {
        return privatesize;
    }

    /**
     * Set the location of private dict
     *
     * @param privatebase
     *            the location
     */
    public void setLocationOfPrivateDict( int privatebase ) {
        this.privatebase = privatebase;
    }

    /**
     * Get the location of private dict
     *
     * @return The location
     */
    public int getLocationOfPrivateDict() {
        return privatebase;
    }

    /**
     * Set the subroffset. This offset matches with subroutine index position.
     *
     * @param offset
     *            the offset position
     */
    public void setSubrOffset( int offset ) {
        subroffset = offset;
    }

    /**
     * Get the offset of entries within subroutine vector. Used during creating
     * of FDSelect structure.
     *
     * @return The subrouting offset
     */
    public int getSubrOffset() {
        return subroffset;
    }

    /**
     * Set the bias count for subroutine entries. Set specific value depending on
     * generated CIDSET id (unicode char index)
     *
     * @param subrCount
     *            the count for the bias
     */
    public void setSubrBias( int subrCount ) {
        // Subroutine bias of Type 2 charstrings: fewer than 1240 subroutines gives 107, fewer than
        // 33900 gives 1131, otherwise 32768.
        if( subrCount < 1240 ) {
            bias = 107;
        } else if( subrCount < 33900 ) {
            bias = 1131;
        } else {
            bias = 32768;
        }
    }

    /**
     * Return unified subroutine index by unicode char id.
     *
     * @param index
     *            the index
     * @return the subroutine
     */
    public int getSubrIndex( int index ) {
        // For example, index 5 with bias 107 gives 112; before setSubrBias is called, the bias is
        // 0 and the index is returned unchanged.
        return index + bias;
    }
}

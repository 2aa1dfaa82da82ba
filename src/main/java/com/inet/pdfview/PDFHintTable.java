package com.inet.pdfview;

/**
 * Reads the page offset hint table of a linearized file as a bit stream, most significant bit
 * first. The header items have fixed widths. Each per-page item is packed with the bit count that
 * the header gives for it.
 */
public class PDFHintTable {

    private final static int BIT_SIZE_32 = 32;
    private final static int BIT_SIZE_16 = 16;

    private int minObjectCount; //  minimum number of objects per page
    private int firstPageObjLoc; // first page object location, location of first page’s page object
    private int bitCountForObjectCount; // number of bits needed to represent the difference between the greatest and least number of objects in a page
    private int minPageLength; // least length of a page in bytes
    private int bitCountForPageLength; // number of bits needed to represent the difference between the greatest and least length of a page in bytes
    private int minContentOffset; // least offset to the beginning of the content stream of a page from the beginning of the page object
    private int bitCountForContentOffset; // number of bits needed to represent the difference between the greatest and least offset to the beginning of the content stream of a page from the beginning of the page object
    private int minContentLength; // least content stream length of a page
    private int bitCountForContentLength; // number of bits needed to represent the difference between the greatest and least length of the content stream of a page
    private int bitCountForSharedObjNumbers; // number of bits needed to represent the greatest number of shared object references in a page
    private int bitCountForSharedObjID; // number of bits needed to represent the greatest shared object identifier used by the shared objects hint tables
    private int bitCountForNumerator; // number of bits needed to represent the numerator of the fractional position for each shared object reference

    //  Derived from trailer dictionary values:
    private int pageCount;

    private byte[] data;
    private int bitPosition;

    PageParams[] pageParams;

    /**
     * Create a new hint table object.
     *
     * @param data the hint table data
     * @param pageCount the number of pages in the pdf file
     * @param offsetS the offset of the shared object table
     * @param offsetO the offset of the page offset table
     * @param offsetI the offset of the thumbnail hint table
     * @param offsetL the offset of the encryption dictionary hint table
     * @param offsetC the offset of the interactive form dictionary hint table
     */
    public PDFHintTable( byte[] data, int pageCount, int offsetS, int offsetO, int offsetI, int offsetL, int offsetC ) {
        this.data = data;
        this.pageCount = pageCount;
    }

    /**
     * Parse the hint table
     */
    public void parse() {
        // parsing page offset table
        parsePageOffsetHeader();
        parsePageOffsetHintTableEntries();

        // parsing shared object table
        parseSharedObjectTableHeader();
    }

    /**
     * The items must be read in their stored order. All reads advance one shared bit position, so
     * moving or dropping a read shifts every item after it.
     */
    private void parsePageOffsetHeader() {
        minObjectCount = readInt( BIT_SIZE_32 );
        firstPageObjLoc = readInt( BIT_SIZE_32 );
        bitCountForObjectCount = readInt( BIT_SIZE_16 );
        minPageLength = readInt( BIT_SIZE_32 );
        bitCountForPageLength = readInt( BIT_SIZE_16 );
        minContentOffset = readInt( BIT_SIZE_32 );
        bitCountForContentOffset = readInt( BIT_SIZE_16 );
        minContentLength = readInt( BIT_SIZE_32 );
        bitCountForContentLength = readInt( BIT_SIZE_16 );
        bitCountForSharedObjNumbers = readInt( BIT_SIZE_16 );
        bitCountForSharedObjID = readInt( BIT_SIZE_16 );
        bitCountForNumerator = readInt( BIT_SIZE_16 );
        // item count denominator, not used
        readInt( BIT_SIZE_16 );
    }

    /**
     * Each item kind is stored for all pages before the next kind starts, and each kind begins on
     * a byte boundary. An item with a bit count of 0 reads as 0, so every page gets the header
     * minimum.
     */
    private void parsePageOffsetHintTableEntries() {
        pageParams = new PageParams[pageCount];
        for( int i = 0; i < pageCount; i++ ) {
            pageParams[i] = new PageParams();
        }

        gotoByteBoundary();
        for( int i = 0; i < pageCount; i++ ) {
            // The stored value is the difference from the header minimum. For example, a minimum
            // of 5 and a stored 3 give 8 objects.
            pageParams[i].numberOfObjects = minObjectCount + readInt( bitCountForObjectCount );
        }

        gotoByteBoundary();
        for( int i = 0; i < pageCount; i++ ) {
            pageParams[i].pageLength = minPageLength + readInt( bitCountForPageLength );
        }

        gotoByteBoundary();
        for( int i = 0; i < pageCount; i++ ) {
            // These counts are absolute; no minimum is added. They size the two arrays below, so
            // this pass must come before them.
            pageParams[i].numberOfReferencedSharedObjects = readInt( bitCountForSharedObjNumbers );
        }

        gotoByteBoundary();
        for( int i = 0; i < pageCount; i++ ) {
            pageParams[i].sharedObjIndex = new int[pageParams[i].numberOfReferencedSharedObjects];
            for( int j = 0; j < pageParams[i].numberOfReferencedSharedObjects; j++ ) {
                pageParams[i].sharedObjIndex[j] = readInt( bitCountForSharedObjID );
            }
        }

        gotoByteBoundary();
        for( int i = 0; i < pageCount; i++ ) {
            pageParams[i].numerator = new int[pageParams[i].numberOfReferencedSharedObjects];
            for( int j = 0; j < pageParams[i].numberOfReferencedSharedObjects; j++ ) {
                pageParams[i].numerator[j] = readInt( bitCountForNumerator );
            }
        }

        gotoByteBoundary();
        for( int i = 0; i < pageCount; i++ ) {
        }

        gotoByteBoundary();
        for( int i = 0; i < pageCount; i++ ) {
        }
    }

    private void parseSharedObjectTableHeader() {

    }

    /**
     * Reads bitSize bits and advances bitPosition. It jumps to the last bit of the item and walks
     * back, filling num from its lowest bit up. Example: bitPosition 0, bitSize 16, data 01 02
     * gives 0x0102 = 258. A 32-bit item with its top bit set comes out negative.
     */
    private int readInt( int bitSize ) {
        bitPosition += bitSize;
        // This is the byte that holds the item's last bit, and that bit's index, where 0 is the
        // least significant bit.
        int currByteIndex = (bitPosition - 1) / 8;
        int currBitIndex = 7 - (bitPosition - 1) % 8;

        int num = 0;
        int shift = 0;
        byte current = data[currByteIndex];
        for( int i = 0; i < bitSize; i++ ) {
            if( currBitIndex == 8 ) {
                currBitIndex = 0;
                currByteIndex--;
                current = data[currByteIndex];
            }
            int val = (current >> currBitIndex) & 0x1;
            num = num | (val << shift);

            shift++;
            currBitIndex++;
        }

        return num;
    }

    /**
     * Rounds up to the next multiple of 8: 13 becomes 16, and 16 stays 16.
     */
    private void gotoByteBoundary() {
        if( bitPosition % 8 != 0 ) {
            bitPosition = (bitPosition / 8 + 1) * 8;
        }
    }

    class PageParams {

        private int numberOfObjects;

        private int pageLength;

        private int numberOfReferencedSharedObjects;

        private int[] sharedObjIndex;

        private int[] numerator;
    }
}

package com.inet.pdfview.font.ttf.table;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This table stores the offsets for the glyph data in the glyf table. The offsets specified here are
 * used to memorize where the data for a certain glyph starts inside the glyf table. Knowing these
 * offsets is necessary to extract the single glyph data from the glyf table. The size of the offset
 * is specified by the loca format field in the head table. If this is set to short the actual offset
 * field will be divided by 2 before saving it and multiplied by 2 after reading it. It is assumed
 * that there is no odd (not divisible by 2) offset for glyph data in the glyf table.
 */
public class LocaTable extends TrueTypeTable {

	/**
	 * this flag defines if the offset of the glyphs is saved as long or short
	 */
	private boolean isLong;

	/**
	 * this field stores the offset value for each of the glyphs
	 */
	private int[] offsets;

	/**
	 * If this flag is set, the {@link #sizes} array needs to be computed. If false the size is computed quickly by {@link #offsets} diff.
	 */
	private boolean requiresSorting;

	/**
	 * Contains the size of the glyph data per glyph. Only defined if {@link #requiresSorting} is true.
	 */
	private int[] sizes;

	/**
	 * Used to ensure that MAXP.numGlyph is correct size.
	 */
	private MaxpTable maxp;
	
	/**
	 * Constructs the LocaTable mainly out of the number of Glyphs and the format. Where format is
	 * {@code 0} for short and {@code 1} for long.
	 * @param maxp MaxpTable containing num glyphs, can be updated if not correct
	 * @param head HeadTable containing head.indexToLocFormat
	 */
	public LocaTable(MaxpTable maxp, HeadTable head) {
		super(0x6C6F6361); // 'loca'
		this.maxp = maxp;
		// The maxp and head tables must be read before this table is created.
		int numGlyphs = maxp.getNumGlyphsUnsigned();
        short format = head.getIndexToLocFormat();
        this.isLong = format == 1;
        
        offsets = new int[numGlyphs+1]; // one extra entry marks the end of the last glyph
    }

    /**
     * This constructor has no maxp table, so it is meant for building a table. Truncated data
     * passed to setData then fails when the glyph count is corrected.
     */
    public LocaTable(int numGlyphs, boolean isLong) {
        super(0x6C6F6361); // 'loca'
        this.isLong = isLong;
        
        offsets = new int[numGlyphs+1]; // one extra entry marks the end of the last glyph
    }
	
    /**
     * Get the offset for a given glyph id
     * 
     * @param glyphID id of the glyph to get the offset for
     * 
     * @return offset for glyph id
     */
    public int getOffset(int glyphID) {
        // There is no range check. Valid ids run from 0 to numGlyphs, where numGlyphs is the end
        // entry.
        return offsets[glyphID];
    }

    /**
     * Set the offset for a given glyph id.
     * 
     * @param glyphID
     *            ID of the glyph for which to store the offset.
     * @param offset
     *            offset for the given glyph
     */
    public void setOffset(int glyphID, int offset) {
        this.offsets[glyphID] = offset;
    }
    
    public int getSize(int glyphID) {
        
        // The size of a glyph ID in the glyf table is written as the difference between its offset
        // and the offset of the following ID.

        if (requiresSorting) {
            return sizes[glyphID];
        }
        
        // For example, offsets 100 and 160 give a size of 60. This holds only when offsets ascend.
        return offsets[glyphID+1]-offsets[glyphID];
    }
    
    /**
     * This getter returns the format of the LocaTable data.
     * 
     * @return the format for the LocaTable: <code>true</code> for long, <code>false</code> for short. 
     */
    public boolean isLongFormat() {
    	return isLong;
    }

    @Override
	public ByteBuffer toByteBuffer() {
    	int size = getLength();
    	
    	ByteBuffer buf = ByteBuffer.allocate(size);
    	for (int i = 0; i < offsets.length; i++) {
			if (isLongFormat()) {
				buf.putInt(offsets[i]);
			} else {
				// The short format stores half the offset, for example 1000 as 500. Reading back
				// masks it as unsigned, so offsets up to 131070 survive.
				buf.putShort((short)(offsets[i] / 2));
			}
    	}
    	// Position goes back to 0, and the limit becomes the written size, which equals the
    	// capacity.
    	buf.flip();
    	return buf;
	}

	@Override
	public void setData(IDataBuffer data) {
		for (int i = 0; i < offsets.length; i++) {
			try {
				if (isLongFormat()) {
					this.offsets[i] = data.getInt();
				} else {
					// The stored value is masked before doubling, so 0x8000 becomes 65536 and not
					// a negative offset.
					this.offsets[i] = 2 * (data.getShort()&0xFFFF);
				}
			} catch (BufferUnderflowException e) {
				// i entries were read, and the last of them is the end marker, so i-1 glyphs
				// remain. Shrinking offsets to i entries also ends the loop, because the next i is
				// no longer below the length.
				int numGlyphs = i-1;
				int[] offsetCopy = new int[i];
				System.arraycopy(offsets,0,offsetCopy,0,i);
 				maxp.setNumGlyphs((short)numGlyphs);
				this.offsets = offsetCopy;
			}
    	}
		
		// Offsets that do not ascend mean glyph data is not in id order, so the difference to the
		// next entry would not be a size.
		for (int i = 0; i < offsets.length-1; i++) {
			if (offsets[i+1] < offsets[i]) {
				requiresSorting = true;
				break;
			}
		}
		
		if (requiresSorting) {
		    calculateSizeArray();
		}
	}
	
	@Override
	public int getLength() {
		if (isLongFormat()) {
			return offsets.length * 4;
		}
		return offsets.length * 2;
	}

	private void calculateSizeArray() {
	    
	    // -1 marks a size that has not been found yet.
	    sizes = new int[offsets.length-1];
	    for (int i=0;i<sizes.length;i++) {
	        sizes[i] = -1;
	    }
	    
        for (int id = 0; id < offsets.length-1; id++) {
            
            // TODO this could be optimized by sorting the offsets before (at least we would not have to test all offsets in the loop)
            // For the size of a glyph id, search the smallest positive distance from its offset to another offset.
            int minOffset = Integer.MAX_VALUE;
            for (int next = 0; next<offsets.length; next++) {
                if (next == id) continue;
                
                // Compute positive distance
                int distance = offsets[next]-offsets[id];
                // When several glyphs share an offset, every lower id gets size 0. Only the
                // highest id takes the distance to the next larger offset.
                if (distance == 0) {
                    // 0 would be a candidate for the size but using next larger will result in 0 too
                    if (next > id) {
                        sizes[id] = 0;
                        break;
                    }
                } else if (distance > 0 && distance < minOffset) {        
                    minOffset = distance;
                }
                // negative distance does not matter. This is another glyph smaller than this one.
            }

            // This costs n² comparisons, which happens only for unsorted tables.
            if (sizes[id] == -1) {
                sizes[id]=minOffset;
            }
        }
        
        // Fill missing values in list
        for (int id = 0; id < sizes.length; id++) {
            // MAX_VALUE is left only when no larger offset follows the glyph's offset, so no end
            // is known.
            if (sizes[id] == Integer.MAX_VALUE) {
                sizes[id]=0;
                PDFParser.LOGGER.warn("Glyph size is not defined id=" + id+" from " + sizes.length + ". The font rendering may be incorrect.");
            }
        }
    }

    @Override
    public String toString() {
        if (requiresSorting) {
            StringBuilder b = new StringBuilder("Offsets("+offsets.length+"): ");
            // Only the first 10 offset and size pairs are shown.
            for (int i=0; i<Math.min(10, sizes.length); i++) {
                if (i >0) {
                    b.append(", ");
                }
                b.append('(');
                b.append(offsets[i]);
                b.append(',');
                b.append(sizes[i]);
                b.append(')');
            }
            return b.toString();
        }
        return "Offsets("+offsets.length+"): "+Arrays.toString(offsets);
    }
}

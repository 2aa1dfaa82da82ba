/*
 * Wraps CFF font data as a TrueType table: setData parses it into a Type1CFont and keeps a raw
 * byte copy, which toByteBuffer and getLength serve back.
 */
package com.inet.pdfview.font.ttf.table;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.Type1CFont;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * This class represents a CFF font as a TTF table.
 */
public class CFFTable extends TrueTypeTable {

    private Type1CFont font;
    private byte[] rawData;
	private PDFFile owner;
    
	public CFFTable(PDFFile owner) {
		super(0x43464620); // 'CFF '
		this.owner = owner;
	}

	@Override
	public ByteBuffer toByteBuffer() {
		if (rawData != null) {
			return ByteBuffer.wrap(rawData);
		} 
		return null;
	}

	public Type1CFont getFont() {
		return font;
	}

	@Override
	public int getLength() {
		return rawData != null ? rawData.length : 0;
	}

	@Override
	public void setData(IDataBuffer data) {
		try {
			font = new Type1CFont("table", new PDFObject(new HashMap<>(), owner), null, null, null, data);
			// Parsing moved the buffer position, so rewinding lets the copy take all bytes up to
			// the limit.
			data.rewind();
			
			rawData = new byte[data.limit()];
			data.get(rawData);
		} catch (PDFParseException ex) {
			// On a parse error rawData stays as it was, so a never-filled table reports length 0
			// and a null buffer.
			PDFParser.LOGGER.error(ex);
		}
	}
}

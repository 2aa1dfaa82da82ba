package com.inet.pdfview.font.ttf.table;

import com.inet.pdfview.data.IDataBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The 'name' table: the names of the font (family, style, full name, version, ...) for each platform, encoding and
 * language. It is written in format 0.
 */
public class NameTable extends TrueTypeTable {

    /** the names by platform, encoding, language and name id (16 bits each, in this order), sorted as the table needs */
    private final Map<Long, String> records = new TreeMap<>();

    /**
     * Create an empty name table.
     */
    public NameTable() {
        super( 0x6E616D65 ); // 'name'
    }

    /**
     * Add or replace a name.
     * @param platformId the platform: 0 Unicode, 1 Macintosh, 3 Windows
     * @param encodingId the encoding of the platform
     * @param languageId the language, e.g. 0x0409 for English (US) on Windows
     * @param nameId the kind of name, e.g. 1 family, 2 subfamily, 4 full name
     * @param value the name
     */
    public void addRecord( short platformId, short encodingId, short languageId, short nameId, String value ) {
        // The ids go into the key from platform down to name id, so the TreeMap orders records by
        // platform, encoding, language, then name id, as the table requires. Masking stops a
        // negative short from filling the upper bits. Example: 3, 1, 0x0409, 4 gives
        // 0x0003000104090004.
        records.put( ((long)(platformId & 0xFFFF) << 48) | ((long)(encodingId & 0xFFFF) << 32) | ((long)(languageId & 0xFFFF) << 16)
                | (nameId & 0xFFFF), value );
    }

    /**
     * The character set of the names of a platform.
     * @param platformId the platform
     * @return UTF-16BE for Unicode and Windows, else ISO-8859-1 (the ASCII part of Mac Roman)
     */
    private static Charset charset( int platformId ) {
        return platformId == 0 || platformId == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1;
    }

    @Override
    public void setData( IDataBuffer data ) {
        super.setData( data );
        ByteBuffer buf = getBuffer();
        // Header: format, count, then the offset of the string storage at byte 4. The records are
        // 12 bytes each from byte 6, with the length at +8 and an offset into the storage at +10.
        int strings = buf.getChar( 4 );
        for( int i = 0, count = buf.getChar( 2 ); i < count; i++ ) {
            int record = 6 + 12 * i;
            byte[] bytes = new byte[buf.getChar( record + 8 )];
            buf.get( strings + buf.getChar( record + 10 ), bytes );
            addRecord( buf.getShort( record ), buf.getShort( record + 2 ), buf.getShort( record + 4 ), buf.getShort( record + 6 ),
                       new String( bytes, charset( buf.getChar( record ) ) ) );
        }
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buf = ByteBuffer.allocate( 6 + 12 * records.size() );
        // The storage starts right after the records, e.g. 6 + 12 * 2 = 30 for two records. Format
        // 0 has no language tag records.
        buf.putShort( (short)0 ).putShort( (short)records.size() ).putShort( (short)buf.capacity() );
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        for( Map.Entry<Long, String> record : records.entrySet() ) {
            long key = record.getKey();
            byte[] bytes = record.getValue().getBytes( charset( (int)(key >>> 48) ) );
            // putLong writes the four ids big-endian in record order, the same layout as the key.
            // A length or offset above 0xFFFF keeps only its low 16 bits.
            buf.putLong( key ).putShort( (short)bytes.length ).putShort( (short)strings.size() );
            strings.writeBytes( bytes );
        }
        return ByteBuffer.allocate( buf.capacity() + strings.size() ).put( buf.array() ).put( strings.toByteArray() ).rewind();
    }

    @Override
    public int getLength() {
        // The table is built from the records, so the length is only known by building it.
        return toByteBuffer().limit();
    }
}

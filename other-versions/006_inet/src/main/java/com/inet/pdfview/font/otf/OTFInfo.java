package com.inet.pdfview.font.otf;

import com.inet.pdfview.data.FileBuffer;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Table directory of one OpenType file: table tag to offset and length, plus the file path and the
 * AWT font once loaded.
 */
public class OTFInfo
{

    private String fontPath;

    private int numTables;

    private Map<OTFTABLE, TableLocation> tables = new HashMap<OTFTABLE, TableLocation>();

    private Font awtFont;

    OTFInfo(String fontPath)
    {
        this.fontPath = fontPath;
    }

    /**
     * Read the table directory entries of the font file
     *
     * @param fb the file buffer
     * @throws IOException in case of read error
     */
    void readTableRecords(FileBuffer fb) throws IOException
    {
        for (int i = 0; i < numTables; ++i)
        {
            readTableRecord(fb);
        }
    }

    /**
     * One 16-byte directory record: 4-byte tag, 4-byte checksum (skipped), 4-byte offset, 4-byte
     * length. It reads from the current position, so records must be read in sequence.
     */
    private void readTableRecord(FileBuffer fb) throws IOException
    {
        byte[] tblname = new byte[4];
        fb.get(tblname);
        // "OS/2" cannot be an enum constant name, hence '_'. Uppercasing and trimming map "cmap"
        // to CMAP and the padded "CFF " to CFF.
        String tableName = new String(tblname).replace('/', '_');
        fb.position(fb.position() + 4);     // checksum
        int offset = fb.getInt();
        int length = fb.getInt();
        try {
            // Tags without an enum constant throw IllegalArgumentException and are skipped.
            OTFTABLE otfTable = OTFTABLE.valueOf(tableName.toUpperCase().trim());
            if (otfTable != null) {
                TableLocation loc = new TableLocation(offset, length);
                tables.put(otfTable, loc);
            }
        } catch(IllegalArgumentException e) {
            //ignore, not interesing for us
        }
    }

    /**
     * Collect the names under which the OTF font can be requested
     *
     * @param fb the file buffer
     * @return names under which the OTF font can be requested
     */
    @Nonnull
    List<String> getFontNames(FileBuffer fb)
    {
        List<String> fontNames = new ArrayList<String>();

        String fontName = null;

        TableLocation nameLocation = tables.get(OTFTABLE.NAME);

        // Expects readTableRecords to have recorded a name table.
        int tablePosition = nameLocation.getOffset();

        int namesCount = -1;
        int storagePos = -1;
        int platform = -1;
        int enc = -1;
        int nameId = -1;
        int length = -1;
        int nameOffset = -1;

        // Name table header: format (skipped), record count and string storage offset, both
        // unsigned 16-bit. The 12-byte name records follow.
        fb.position(tablePosition + 2);     //format not needed
        namesCount = fb.getShort() & 0xFFFF;
        storagePos = fb.getShort() & 0xFFFF;

        for (int i = 0; i < namesCount; ++i)
        {
            platform = fb.getShort();
            enc = fb.getShort();
            fb.getShort();     //language not needed
            nameId = fb.getShort();

            switch (nameId)
            {
                // Name ID 4 is the full font name. Other IDs skip their remaining length and
                // offset fields, 4 bytes.
                case 4: //extract the full name
                    length = fb.getShort() & 0xFFFF;
                    nameOffset = fb.getShort() & 0xFFFF;
                    // mark/reset returns to the next record after jumping into string storage.
                    fb.mark();
                    // Storage offset is relative to the table start: table at 1000, storage 200,
                    // nameOffset 30 reads from 1230.
                    int namePosition = tablePosition + storagePos + nameOffset;

                    // Unicode, Windows and platform 2 with encoding 1 store two bytes per
                    // character. Other platforms use one byte per character.
                    if (platform == 0 || platform == 3 || (platform == 2 && enc == 1))
                    {
                        fontName = readUnicodeString(namePosition, length, fb);
                    }
                    else
                    {
                        fontName = readByteString1252(namePosition, length, fb);
                    }
                    // Fonts usually repeat the full name for each platform and language; each
                    // distinct name is kept once.
                    if (!fontNames.contains(fontName))
                    {
                        fontNames.add(fontName);
                    }
                    fb.reset();
                    break;

                default:
                    fb.position(fb.position() + 4);
                    break;
            }
        }
        return fontNames;
    }

    private String readUnicodeString(int offset, int length, FileBuffer fb)
    {
        StringBuilder builder = new StringBuilder();
        // length counts bytes; 24 bytes give 12 two-byte characters.
        length /= 2;
        fb.position(offset);
        for (int k = 0; k < length; ++k)
        {
            builder.append(fb.getChar());
        }
        return builder.toString();
    }

    private String readByteString1252(int offset, int length, FileBuffer fb)
    {
        byte[] tmp = new byte[length];
        try
        {
            fb.position(offset);
            fb.get(tmp);
            // ISO-8859-1 maps each byte to exactly one char.
            return new String(tmp, "ISO-8859-1");
        }
        catch (Exception e)
        {
            throw new RuntimeException("can't read string: " + e.getMessage());
        }
    }

    /**
     * @param numTables the number of specified tables
     */
    void setNumberTables(short numTables)
    {
        this.numTables = numTables;
    }

    /**
     * @return the path for the font file
     */
    String getFontPath()
    {
        return fontPath;
    }

    /**
     * Get the already loaded AWT font of the file
     *
     * @return a Font if available
     */
    @Nullable
    Font getAWTFont()
    {
        return awtFont;
    }

    /**
     * set a loaded AWT font of the file to be reused
     *
     * @param awtfont the Font
     */
    void setAWTFont(Font awtfont)
    {
        this.awtFont=awtfont;
    }

    /**
     * check if it is an OTF font
     * @return true if is a CFF font
     */
    boolean isType1CFont()
    {
        // A CFF table means CFF outlines rather than TrueType glyf outlines.
        return tables.containsKey(OTFTABLE.CFF);
    }


}

package com.inet.pdfview.font;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.Logger;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFTextFormat;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.ttf.TTFUnit;
import com.inet.pdfview.font.ttf.TrueTypeFont;
import com.inet.pdfview.font.ttf.cmap.CMapFormat4;
import com.inet.pdfview.font.ttf.glyph.GlyfConversionMap;
import com.inet.pdfview.font.ttf.glyph.GlyfSimpleDyn;
import com.inet.pdfview.font.ttf.table.CmapTable;
import com.inet.pdfview.font.ttf.table.GlyfTable;
import com.inet.pdfview.font.ttf.table.HeadTable;
import com.inet.pdfview.font.ttf.table.HheaTable;
import com.inet.pdfview.font.ttf.table.HmtxTable;
import com.inet.pdfview.font.ttf.table.LocaTable;
import com.inet.pdfview.font.ttf.table.MaxpTable;
import com.inet.pdfview.font.ttf.table.NameTable;
import com.inet.pdfview.font.ttf.table.OS2Table;
import com.inet.pdfview.font.ttf.table.PostTable;
import com.inet.plugin.ServerPluginManager;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.SuppressFBWarnings;

/**
 * Abstract class for all Fonts who are character outline based.
 */
public abstract class OutlineFont extends PDFFont {

    /**
     * If set to a valid path, tries to dump all fonts with missing or dynamically generated font programs as ttf files
     * to that path.<br>
     * May be set using system property <code>dumpFontPath</code>
     */
    protected static File DUMP_FONT_PATH;
    static {
        String debug = null;
        try {
            // Without permission to read the property, dumping stays off.
            debug = System.getProperty("dumpFontPath"); //$NON-NLS-1$
        } catch (SecurityException e) {
            // ignore it. No System override
        }
        if (debug == null) {
            DUMP_FONT_PATH = null;
        } else {
            // The result of mkdirs is not checked. If the folder can't be created, the later write
            // fails and is only logged.
            DUMP_FONT_PATH = new File(debug);
            //noinspection ResultOfMethodCallIgnored
            DUMP_FONT_PATH.mkdirs();
        }
    }

    /**
     * False only between refreshAWTFont() and the next getAWTFont(), which then returns a new font
     * without storing it.
     */
    private boolean saveAWT = true;
    private final FontCache fontCache;
    private final FontGenerationListener fontListener;
    /**
     * Longer base names are cut to this length in the generated font name.
     */
    private static int MAX_BASENAME_LENGTH_FOR_EXPORT = 20;

    /**
     * -1 when the font dictionary has no FirstChar or LastChar.
     */
    private int firstChar = -1;
    private int lastChar = -1;
    private float[] widths;
    private java.awt.Font font;
    private boolean created;

    /**
     * True while getAWTFont() runs createFont(); getAscent() checks it to avoid recursing into
     * getAWTFont().
     */
    private boolean isGeneratingAWT;
    private boolean checkUnicodeMappingErrorIssued;
    private PDFXref combinedKey;

    /**
     * Create a new font.
     *
     * @param baseFont the base font name of the PDF file. The base font can be different from the embed font.
     * @param fontObj  Font dictionary object
     * @param descriptor font description
     * @param encoding the String object describing the encoding.
     * @throws PDFParseException if font load fail
     */
    public OutlineFont( String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, String encoding ) throws PDFParseException {
        super( baseFont, descriptor, encoding );
        PDFObject firstCharObj = fontObj.getDictRef( "FirstChar" ); //$NON-NLS-1$
        PDFObject lastCharObj = fontObj.getDictRef( "LastChar" ); //$NON-NLS-1$
        PDFObject widthArrayObj = fontObj.getDictRef( "Widths" ); //$NON-NLS-1$
        if( firstCharObj != null ) {
            firstChar = firstCharObj.getIntValue();
        }
        if( lastCharObj != null ) {
            lastChar = lastCharObj.getIntValue();
        }
        if( widthArrayObj != null ) {
            PDFObject[] widthArray = widthArrayObj.getArray();
            widths = new float[widthArray.length];
            for( int i = 0; i < widthArray.length; i++ ) {
                // Widths are stored relative to getDefaultWidth(), e.g. 500 / 1000 = 0.5 of the
                // em.
                widths[i] = widthArray[i].getFloatValue() / getDefaultWidth();
            }
        }
        fontCache = fontObj.getFontCache();
        fontListener = fontObj.getOwner() == null ? null : fontObj.getOwner().getFontGenerationListener();
    }

    /**
     * Get the first char defined by Widths.
     *
     * @return the first char
     */
    public int getFirstChar() {
        return firstChar;
    }

    /**
     * Get the last char defined by Widths.
     *
     * @return the last char
     */
    public int getLastChar() {
        return lastChar;
    }

    /**
     * Get the {@link #getFirstChar() first char} that should be used for Trueetype export. see
     * {@link #createFont()}.
     * 
     * @return the first char.
     */
    public int getFirstCharForFontExportToTrueType() {
        int result = -1;
        /* first char is valid? */
        result = (char)getFirstChar();
        if( result > 0 && result <= getLastChar() && result < 0xFFFF ) {
            if( getUnicodeMapping() != null ) {
                // A lower, positive first char of the Unicode mapping widens the range downwards.
                if( getUnicodeMapping().getMinChar() < result && getUnicodeMapping().getMinChar() > 0 ) {
                    // if UnicodeMap found a first char with value
                    result = getUnicodeMapping().getMinChar();
                }
            }
            return result;
        } else {
            if( getEncoding() != null ) {
                // if the FirstChar is wrong because pdf producer uses defaultencoding remember this
                if( getEncoding().getType() == PDFFontEncoding.STANDARD ) {
                    // standard encoding start at 0
                    return 0;
                }
            } else {
                // no encoding defined, lets see what we can do for font size detection
                if( getUnicodeMapping() == null ) {
                    return getDefaultFirstChar();
                } else {
                    // invalid Font size but a UnicodeMap exists, lets find the first char there
                    result = getUnicodeMapping().getMinChar();
                    if( result != -1 ) {
                        return result;
                    }
                }
            }
        }
        // Also reached for a non-standard encoding with an invalid FirstChar.
        return 0;
    }

    /**
     * Get the default first char if no unicode mapping or encoding is present.
     * 
     * @return the default first char.
     */
    protected int getDefaultFirstChar() {
        return 0;
    }

    /**
     * Get the {@link #getLastChar() last char} that should be used for Trueetype export. see {@link #createFont()}.
     * 
     * @return the last char.
     */
    public int getLastCharForFontExportToTrueType() {
        if( getEncoding() != null ) {
            if( getEncoding().getType() == PDFFontEncoding.STANDARD ) {
                // in case of StandardEncoding only consider Glyphes 0-255
                return 255;
            }
        }
        // an unicode map exists but Last Char is unknown, lets find it ourself
        if( getUnicodeMapping() != null && getUnicodeMapping().getMaxChar() != -1 ) {
            return getUnicodeMapping().getMaxChar();
        }
        // As with the first char, -1 becomes 0xFFFF and falls back to getDefaultLastChar().
        int result = (char)getLastChar();
        if( result > 0 && result >= getFirstChar() && result < 0xFFFF ) {
            return result;
        } else {
            return getDefaultLastChar();
        }
    }

    /**
     * Get the ascent of the font.
     *
     * @return the ascend
     */
    public float getAscent() {
        PDFFontDescriptor descriptor = getDescriptor();
        float designAscend;
        if( descriptor != null && descriptor.getAscent() != 0 ) {
            // Descriptor values are in thousandths of the em, e.g. 800 gives 0.8.
            designAscend = descriptor.getAscent() / 1000f;
        } else {
            if( isGeneratingAWT ) {
                // An AWT font is created (at first reported StackOverflow exception is at this point). This leads to
                // circular dependencies and an StackOverflow for calls of getMaxAscent()/getAscent(). Prevent it by
                // returning 0.0f in this case, because ascend calculated at this point is not needed, right?
                return 0.0f;
            }
            Font awtFont = getAWTFont();
            if( awtFont == null ) {
                // getAWTFont returns null in some cases where the AWTFont create Throws an Exception, lets create the
                // stem Font here
                awtFont = new Font( getBaseFont(), Font.PLAIN, 1 );
            }
            // awt native use pixel size while PDF use em size thus we must measure the outline
            // measure a 200 font and use that size as relative to 1
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics( awtFont.deriveFont( 200f ) );
            // For example, a max ascent of 180 pixels at size 200 gives 0.9 of the em.
            designAscend = metrics.getMaxAscent() / 200f;
        }
        return designAscend;
    }

    /**
     * Get the descent of the font.
     *
     * @return the descent
     */
    public float getDescent() {
        PDFFontDescriptor descriptor = getDescriptor();
        if( descriptor == null ) {
            return 0.0f;
        }
        return (descriptor.getDescent() / 1000f);
    }

    /**
     * Get the default last char if no unicode mapping or encoding is present.
     *
     * @return the default last char.
     */
    protected int getDefaultLastChar() {
        return 255;
    }

    /**
     * Get the Width of a char by this font for AWT font generation.
     *
     * @param code the character
     * @return the width in pdf lengths
     */
    public float getWidth( char code, String glyphName ) {
        // Only the low byte of the code is used, e.g. code 0x141 with FirstChar 32 gives index
        // 0x41 - 32 = 33.
        int idx = (code & 0xFF) - getFirstChar();
        if( idx >= 0 && widths != null && idx < widths.length ) {
            return widths[idx];
        }
        if( (getDescriptor() != null) && (getDefaultWidth() != 0) ) {
            // MissingWidth is scaled like the Widths entries.
            return getDescriptor().getMissingWidth() / getDefaultWidth();
        }
        return 0.0f;
    }

    /**
     * Get the default width if no width is defined
     *
     * @return the defined width in 1000
     */
    public int getDefaultWidth() {
        return 1000;
    }

    @Override
    public PDFGlyph getGlyph( char src, String name, boolean isTwoByteChars ) {
        GeneralPath outline = null;
        float width = getWidth( src, name );
        // For symbolic fonts, the name lookup is skipped and the outline is taken by code.
        if( name != null && !isSymbolic() ) {
            outline = getOutline( name, width );
        }
        if( outline == null ) {
            if( this instanceof CIDFontType2 ) { 
                CIDFontType2 ttfont = (CIDFontType2)this;
                if( ttfont.getNativeFont() == null ) {
                    // remove first all glyphs as Java could use null instead
                    // prefer java font as the embedded font will most time be a generated font based on glyphes
                    outline = ttfont.getGlyphFromJavaFont( src, isTwoByteChars );
                }
            }
            if( outline == null ) {
                outline = getOutline( src, width );
            }
        }
        Point2D.Float advance = new Point2D.Float( width, 0 );
        return new PDFGlyph( src, name, outline, advance );
    }

    /**
     * Get the shape of a character.
     *
     * @param name the character name
     * @param dx the width of the character
     * @return the outline
     */
    protected abstract GeneralPath getOutline( String name, float dx );

    /**
     * Get the shape of a character.
     *
     * @param b the character
     * @param dx the width of the character
     * @return the outline
     */
    protected abstract GeneralPath getOutline( char b, float dx );

    @Override
    public Font getAWTFont() {
        // synchronized on font instance, to generate font only once. Also we prevent another thread to
        // access font instance while this thread is reinitializing it (@see refreshAWTFont()).
        synchronized( this ) {
            // If createFont() fails, this still holds the previous font, which is null on the
            // first call.
            Font awtFont = font;
            if( !created ) {
                try {
                    setIsGeneratingAWT( true );
                    awtFont = createFont();
                } catch( IOException e ) {
                    PDFParser.LOGGER.warn( "Font generating failure " + getBaseFont() );
                    PDFParser.LOGGER.warn( e );
                } catch( FontFormatException e ) {
                    PDFParser.LOGGER.warn( "Font generating failure " + getBaseFont() );
                    PDFParser.LOGGER.warn( e );
                }
                // Set even after a failure, so a failing font is not generated again until
                // refreshAWTFont() or setParent() resets it.
                created = true;
                if( saveAWT ) {
                    // refresh must not save the font
                    font = awtFont;
                } else {
                    // reset for later uses
                    saveAWT = true;
                }
            }
            setIsGeneratingAWT( false ); //mark the the AWTFont generation finished
            return awtFont;
        }
    }

    /**
     * Create the AWT font for this font
     *
     * @return the generated AWT font
     * @throws IOException thrown on parse errors
     * @throws FontFormatException thrown on parse errors
     * @see #getAWTFont()
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "path is check" )
    protected final Font createFont() throws IOException, FontFormatException {
        // workaround if font is Type0/CIDFontType0 and has its font file not embeded, use fallback
        PDFFont parent = getParent();
        if( parent != null ) {
            Subtype parentType = parent.getSubtype();
            if( parentType == Subtype.Type0 ) {
                Subtype subtype = getSubtype();
                if( subtype == Subtype.CIDFontType0 ) {
                    PDFFontDescriptor descr = getDescriptor();
                    if( descr != null && descr.getFontFile() == null && descr.getFontFile3() == null ) {
                        String fontName = null;
                        int flags = descr.getFlags();
                        // Bit 1 of the descriptor flags is FixedPitch and bit 2 is Serif.
                        if( (flags & 1) != 0 ) {
                            // fixed pitch flag
                            fontName = "Monospaced"; // //$NON-NLS-1$
                        } else if( (flags & 2) != 0 ) {
                            // serif flag
                            fontName = "Serif"; // //$NON-NLS-1$
                        } else {
                            fontName = "SansSerif"; // //$NON-NLS-1$
                        }
                        return new Font( fontName, getStyle(), 1 );
                    }
                }
            }
        }

        Logger logger = PDFParser.LOGGER;
        // Before test for deleted glyphes, be save that the Unicode Map exists
        checkUnicodeMapping();

        int firstChar = getFirstCharForFontExportToTrueType();
        int lastChar = getLastCharForFontExportToTrueType();

        // For example, FirstChar 300 with LastChar 200 falls back to scanning every code from 0 to
        // 0xFFFF.
        if( lastChar == 0 || lastChar < firstChar || firstChar == 0xFFFF ) {
            // fail safe path, asure that we have at least all characters.
            firstChar = 0;
            lastChar = 0xFFFF;
        }
        if( lastChar == 0xFFFF && logger.isDebug() ) {
            logger.debug( "First Char/Last Char not available for font " + getBaseFont() //$NON-NLS-1$
                    + ". Checking all Character-Codes. This can be very slow!" ); //$NON-NLS-1$
        }

        GlyfConversionMap glyfMap = new GlyfConversionMap();

        // Seeding with the using font's reference keeps the same CID font in different Type0 fonts
        // from sharing a cached AWT font.
        int nameHashCode = combinedKey != null ? combinedKey.hashCode() : 0;

        // ********************************************
        // * fill the GlyfMap with the source glyphes *
        // ********************************************
        for( int glyphInt = firstChar; glyphInt <= lastChar; glyphInt++ ) {
            char glyphId = (char)glyphInt;
            // add the calculated unicode value of the character to the hashcode
            char unicode = mapCharacter( glyphId, true );
            // The hash covers each glyph id, its Unicode value and its advance, so fonts with the
            // same name but different glyphs get different generated names.
            nameHashCode = 31 * nameHashCode + glyphId;
            nameHashCode = 31 * nameHashCode + unicode;
            // skip glyphs with unmapped unicodes but allow unicode 0 if glyph id is 0 (typically .notdef)
            if( unicode == 0xFFFF || (unicode == 0 && glyphId != 0) ) {
                continue;
            }
            PDFGlyph sourceGlyph = getGlyphForFontExportToTrueType( glyphId );
            if( sourceGlyph != null ) {
                GeneralPath gp = sourceGlyph.getShape();
                if( gp == null ) {
                    continue;
                }
                double advanceX = sourceGlyph.getAdvance().getX();
                // A visible glyph with zero advance takes its width from a built-in parent font.
                if( advanceX == 0 && gp.getBounds().getWidth() > 0 && parent instanceof BuiltinFont ) {
                    advanceX = ((OutlineFont)parent).getWidth( unicode, sourceGlyph.getName() );
                }
                // add 100 times of the glyph advance width.
                nameHashCode += (int)(100.0 * advanceX * 31);
                glyfMap.add( unicode, gp, advanceX );
            }
        }
        clearCache();

        // Only used for the debug output when dumping.
        boolean addedMissing = glyfMap.ensureMissingCharExists();

        // *********************************************************
        // * For each glyph calculate the TTF details which are    *
        // * also needed for the other TTF tables such as 'cmap'   *
        // *********************************************************
        int idDelta = 0;
        int firstCharIndex = 0;
        int lastCharIndex = -1;
        HmtxTable hmtxTable = new HmtxTable( glyfMap.size() );
        LocaTable locaTable = new LocaTable( glyfMap.size(), true );
        GlyfTable glyfTable = new GlyfTable( locaTable, glyfMap.size() );
        int glyphId = 0;
        CMapFormat4 cmap = new CMapFormat4( (short)0 );

        Map<Character, char[]> cmapAddition = null;

        // Extra characters are read from the parent if there is one, matching where
        // checkUnicodeMapping() stores them.
        CharCharMap mapped = getParent() != null ? getParent().getExtraCharacters() : getExtraCharacters();
        PDFFontToUnicodeMap unicodeMap = getUnicodeMapping();
        if( mapped != null && mapped.size() > 0 ) {
            // mapped extra characters are a char <-> char map, thus reverse it and keep only assigned values
            CharCharMap reverseMap = new CharCharMap( mapped.size(), 1f );
            char[] keys = mapped.getKeys();
            for( int i = 0; i < keys.length; i++ ) {
                char key = keys[i];
                char value = mapped.getValues()[i];
                if( value != '\uffff' ) {
                    reverseMap.put( value, key );
                }
            }
            mapped = reverseMap;
        }
        // mapping for the CMap table, fill cmap table with mapped unicodes from the extra character map
        int startCode = -1;
        long totalXWidth = 0;
        int nonZeroWidthGlyphs = 0;
        short minRSB = Short.MAX_VALUE;
        for( Map.Entry<Character, GlyfSimpleDyn> en : glyfMap.entrySet() ) {
            GlyfSimpleDyn glyph = en.getValue();

            int code = en.getKey();
            // This is 0 for a code that directly follows the previous one. The delta arithmetic
            // below relies on the codes arriving in ascending order.
            int curIdDelta = code - lastCharIndex - 1;

            if( mapped != null && mapped.size() > 0 ) {
                char key = en.getKey();
                char value = mapped.get( key );
                if( value != '\uffff' ) {
                    Character gID = (char)glyphId;
                    if( cmapAddition == null ) {
                        cmapAddition = new TreeMap<>();
                    }
                    // Values above 0xFFFF need a surrogate pair, so they are stored as a string of
                    // chars.
                    if( unicodeMap == null || unicodeMap.getUnicodeValue( value )<0x10000 ) {
                    cmapAddition.put( gID, new char[] { value } );
                    } else {
                    //if mapped to a value > 0xFFFF, this requires a string. Strange but true
                    StringBuilder chars = new StringBuilder();
                    unicodeMap.addUnicodeValues( value, chars, true );
                    cmapAddition.put( gID, chars.toString().toCharArray() );
                }
            }
            }
            if( curIdDelta != 0 && startCode != -1 ) {
                // Closes the running segment with the delta from before this gap. The delta must
                // be updated only after this.
                cmap.insertSegment( (short)startCode, (short)lastCharIndex, (short)idDelta );
                startCode = -1;
            }
            // Glyph id = code + idDelta. For codes 65, 66 and 70: segment 65-66 gets delta -65 and
            // segment 70 gets delta -68, giving glyph ids 0, 1 and 2.
            idDelta = idDelta - curIdDelta;
            // Code 0, typically .notdef, never becomes the first char index.
            if( code > 0 && firstCharIndex == 0 ) {
                firstCharIndex = code;
            }
            if( startCode == -1 ) {
                startCode = code;
            }
            lastCharIndex = code;
            glyfTable.setGlyph( glyphId, glyph );
            short advance = TTFUnit.toUnits( glyph.getAdvanceWidth() );
            hmtxTable.setAdvanceWidth( glyphId, advance );
            hmtxTable.setLeftSideBearing( glyphId, glyph.getMinX() );
            if( advance > 0 ) {
                nonZeroWidthGlyphs++;
                totalXWidth += advance;
            }
            // The right side bearing is advance minus xMax.
            minRSB = (short)Math.min( minRSB, advance - glyph.getMaxX() );
            glyphId++;
        }
        if( startCode != -1 ) {
            cmap.insertSegment( (short)startCode, (short)lastCharIndex, (short)idDelta );
        }

        // *****************************
        // * Set HEAD table properties *
        // *****************************
        HeadTable headTable = new HeadTable();
        headTable.setFontRevision( 0x00010000 );
        headTable.setUnitsPerEm( (short)4096 );
        headTable.setXMin( (short)glyfMap.getXMin() );
        headTable.setYMin( (short)glyfMap.getYMin() );
        headTable.setXMax( (short)glyfMap.getXMax() );
        headTable.setYMax( (short)glyfMap.getYMax() );
        // Type of format to put into the loca section of the glyf font.
        headTable.setIndexToLocFormat( (short)1 );
        headTable.setLowestRecPPem( (short)8 );
        // with this switch of key here the font will be generated only once styles differ
        if( getStyle() > 0 ) {
            headTable.setMacStyle( (short)getStyle() );
        }

        // ******************************
        // * Set 'HHEA' table properties *
        // ******************************
        HheaTable hheaTable = new HheaTable();
        // Every glyph has its own horizontal metrics entry, so all glyphs count as long metrics.
        hheaTable.setNumOfLongHorMetrics( (short)glyphId );
        hheaTable.setAdvanceWidthMax( TTFUnit.toUnits( glyfMap.getMaxAdvanceWidth() ) );
        float ascend = getAscent();
        // getAscent() returns 0 here when the descriptor has none, because isGeneratingAWT is set
        // during generation. The glyph bounds are used instead.
        hheaTable.setAscent( (short)(ascend == 0 ? glyfMap.getYMax() : TTFUnit.toUnits( ascend )) );
        // PDF descents are negative and stay negative in hhea. The OS/2 fields below negate them.
        hheaTable.setDescent( (short)(getDescent() == 0 ? glyfMap.getYMin() : TTFUnit.toUnits( getDescent() )) );
        hheaTable.setCaretSlopeRise( (short)1 );
        hheaTable.setXMaxExtent( (short)glyfMap.getXMax() );
        hheaTable.setMinLeftSideBearing( (short)glyfMap.getXMin() );
        hheaTable.setMinRightSideBearing( minRSB );

        // *******************
        // * Set MAXP values *
        // *******************
        MaxpTable maxpTable = new MaxpTable();
        maxpTable.setNumGlyphs( (short)glyphId );
        maxpTable.setMaxPoints( (short)glyfMap.getMaxPointNum() );
        maxpTable.setMaxContours( (short)glyfMap.getMaxContourNum() );

        nameHashCode = 31 * nameHashCode + glyfMap.getHashCode();
        String baseFontName = getBaseFont();
        int plusIdx = baseFontName.indexOf( '+' );
        // Strips a subset prefix such as "ABCDEF+". A '+' as the last character is kept.
        if( plusIdx > -1 && plusIdx < (baseFontName.length() - 1) ) {
            baseFontName = baseFontName.substring( plusIdx + 1 );
        }
        if( baseFontName.length() > MAX_BASENAME_LENGTH_FOR_EXPORT ) {
            // The full name is folded into the hash, so names cut to the same prefix still give
            // different font names.
            nameHashCode = (nameHashCode * 31) ^ baseFontName.hashCode();
            baseFontName = baseFontName.substring( 0, MAX_BASENAME_LENGTH_FOR_EXPORT );
        }
        String fontName = baseFontName + "_" + Integer.toHexString( nameHashCode );

        // Lookup and creation run under the cache lock, so threads asking for the same font name
        // wait for one another.
        synchronized( fontCache ) {
            Font recent = fontCache.get( fontName );
            if( recent != null ) {
                return recent;
            }

            // ***************************************
            // * Create the TTF                    *
            // ***************************************
            NameTable nameTable = new NameTable();
            // Add the names of the font for Mac and Windows platforms.
            for( short platform : new short[] { 3, 1 } ) {
                // Platform 3 uses encoding 1 (Unicode BMP) and language 0x0409. Platform 1 uses
                // encoding 0 and language 0.
                short plSpec = platform == 3 ? (short)1 : (short)0;
                short lang = platform == 3 ? (short)0x0409 : (short)0;
                // Name ids 0 to 14: id 2 is the subfamily and id 5 the version; all others carry
                // the generated font name.
                for( short i = 0; i <= 14; i++ ) {
                    switch( i ) {
                        case 2:
                            nameTable.addRecord( platform, plSpec, lang, i, "Regular" ); // //$NON-NLS-1$
                            break;
                        case 5:
                            nameTable.addRecord( platform, plSpec, lang, i, "Version 1.0000" ); // //$NON-NLS-1$
                            break;
                        default:
                            nameTable.addRecord( platform, plSpec, lang, i, fontName ); // //$NON-NLS-1$
                            break;
                    }
                }
            }

            PostTable postTable = new PostTable();
            if( glyphId <= 2 ) {
                postTable.setIsFixedPitch( hmtxTable.getAdvance( 1 ) );
            }

            OS2Table os2Table = new OS2Table();
            // At least 1024 units, a quarter of the 4096 units per em.
            os2Table.setUsWinAscent( Math.max( hheaTable.getAscent(), 1024 ) );
            os2Table.setUsWinDescent( -hheaTable.getDescent() );
            os2Table.setsTypoAscender( hheaTable.getAscent() );
            os2Table.setsTypoDescender( -hheaTable.getDescent() );
            os2Table.setsTypoLineGap( hheaTable.getLineGap() );
            // Averaged over glyphs with a non-zero advance; the max avoids a division by zero when
            // there are none.
            os2Table.setxAvgCharWidth( (short)(totalXWidth / Math.max( nonZeroWidthGlyphs, 1 )) );
            os2Table.setUsFirstCharIndex( firstCharIndex );
            os2Table.setUsLastCharIndex( lastCharIndex );

            // add the closing 0xFFFF segment unless the last mapped character is already 0xFFFF
            if( lastCharIndex != 0xFFFF ) {
                // A format 4 cmap must end with a segment for 0xFFFF. Delta 1 maps it to glyph
                // (0xFFFF + 1) mod 65536 = 0.
                cmap.insertSegment( (short)0xFFFF, (short)0xFFFF, (short)1 );
            }
            CmapTable cmapTable = new CmapTable();
            cmapTable.addCMap( (short)3, (short)1, cmap );

            TrueTypeFont generatedFont = new TrueTypeFont( fontCache );
            generatedFont.addTable( headTable );
            generatedFont.addTable( hmtxTable );
            generatedFont.addTable( nameTable );
            generatedFont.addTable( cmapTable );
            generatedFont.addTable( hheaTable );

            generatedFont.addTable( glyfTable );
            generatedFont.addTable( locaTable );

            generatedFont.addTable( maxpTable );

            generatedFont.addTable( postTable );
            generatedFont.addTable( os2Table );

            byte[] ttfGen = generatedFont.writeFont();

            Font font;
            try {
                FontFactory fontFactory = ServerPluginManager.getInstance().getSingleInstance( FontFactory.class );
                font = fontFactory.createFont( ttfGen, null );
            } catch( IllegalStateException e ) {
                // Used when the plugin lookup throws IllegalStateException; the font is then
                // loaded through AWT directly.
                font = Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( ttfGen ) );
            }
            FontGenerationListener listener = getCacheAccess() != null ? getCacheAccess() : fontListener;
            if( listener != null ) {
                listener.fontGenerated( font, ttfGen, cmapAddition );
            }

            if( DUMP_FONT_PATH != null ) {
                // The font name comes from the PDF's base font name, so it is checked before it
                // becomes part of a file path.
                if( IOFunctions.isPathTraversal( fontName ) ) {
                    throw new IOException( "Bad font in pdf file" );
                }
                File dumpFile = new File( DUMP_FONT_PATH, "created_" + fontName + ".ttf" ); //$NON-NLS-1$
                if( logger.isDebug() ) {
                    logger.debug( "Create font '" + fontName + "'" );
                    logger.debug( "Missing char added: " + addedMissing );
                    logger.debug( "HEAD: " + headTable );
                    logger.debug( "HTMX: " + hmtxTable );
                    logger.debug( "CMAP: " + cmapTable );
                    logger.debug( "HHEA: " + hheaTable );
                    logger.debug( "GLYF: " + glyfTable );
                    logger.debug( "LOCA: " + locaTable );
                    logger.debug( "MAXP: " + maxpTable );
                    logger.debug( "POST: " + postTable );
                    logger.debug( "OS2: " + os2Table );
                    logger.debug( "OutlineFont.createFont() " + getDescriptor().getFontFile2() + " (" + this.getClass() //$NON-NLS-1$
                            + ", " + glyfMap.entrySet().size() + " glyphes) , SAVED AS " + dumpFile ); //$NON-NLS-1$
                }
                try {
                    FileOutputStream out = new FileOutputStream( dumpFile );
                    out.write( ttfGen );
                    out.close();
                } catch( Exception e ) {
                    logger.warn( e );
                }
            }

            // The font is only cached when cache access exists. Otherwise the lookup above never
            // finds it and every call generates a new font.
            if( getCacheAccess() != null ) {
                fontCache.put( fontName, font);
            }
            return font;
        }
    }

    /**
     * Get the glyph that should be used for Truetype export. see {@link #createFont()}.
     * 
     * @param src the char
     * @return the PDF Glyph
     */
    public PDFGlyph getGlyphForFontExportToTrueType( char src ) {
        // The char runs through the normal glyph lookup as a one-character string.
        List<PDFGlyph> glyphs = getGlyphs( new PDFTextFormat.TextWrapper( "" + src, true, null ) ); //$NON-NLS-1$
        if( glyphs.isEmpty() ) {
            return null;
        }
        if( glyphs.size() > 1 ) {
            // Only the first glyph is used; the others are just logged.
            PDFParser.LOGGER.error( "More than one glyph returned for one char:" + src ); //$NON-NLS-1$
        }
        return glyphs.get( 0 );
    }

    /**
     * Check if can be used for creation of Truetype font the firstchar that is defined in the pdf or the characters
     * described in the unicodemap. Add those characters to the extra characters.
     * <p><b>IMPORTANT</b>: If an unicode mapping exists use setParent method of the unicode mapping first !!!!</p>
     */
    protected void checkUnicodeMapping() {
        int first = getFirstCharForFontExportToTrueType();
        int last = getLastCharForFontExportToTrueType();

        Set<PDFGlyph> missingGlyphs = new LinkedHashSet<>();
        CharCharMap unicodes = new CharCharMap();
        for( int glyphes = first; glyphes <= last; glyphes++ ) {
            char uni = mapCharacter( (char)glyphes, true );
            boolean isWhitespace = PDFTextFormat.isWhiteSpaceChar( uni );
            boolean dup = unicodes.contains( uni );
            // The ranges 0x0E31-0x0E3A and 0x0E47-0x0E4E are treated like unmapped codes, so their
            // glyphs get a private use code of their own.
            boolean isOverlayChar = (uni >= 0x0E31 && uni <= 0x0E3a) || (uni >= 0x0E47 && uni <= 0x0E4e);
            if( uni == 0xFFFF || uni == 0 || isWhitespace || isOverlayChar || dup ) {
                // Glyph 0 is always kept with its own value, even if it is unmapped.
                if( glyphes == 0 ) {
                    // add the 0 glyph for later export !!!
                    unicodes.put( uni, uni );
                } else {
                    PDFGlyph glyphData = getGlyphForFontExportToTrueType( (char)glyphes );
                    if( glyphData != null && glyphData.getShape() != null
                            && (isWhitespace || !glyphData.getShape().getPathIterator( null ).isDone()) ) {
                        missingGlyphs.add( glyphData );
                    }
                }
            } else {
                unicodes.put( uni, uni );
            }
        }

        if( !missingGlyphs.isEmpty() ) {
            // assign each missing glyph the next unused code point starting in the private use area
            CharCharMap extraCharacters = new CharCharMap();
            // Private use codes start at 0xE000 and skip every value already taken. If 0xFFFF is
            // reached, the remaining glyphs get no code.
            char unicode = 0xE000;
            for( PDFGlyph pdfGlyph : missingGlyphs ) {
                for( ; unicode < 0xFFFF; unicode++ ) {
                    if( !unicodes.contains( unicode ) ) {
                        extraCharacters.put( pdfGlyph.getChar(), unicode );
                        unicodes.put( unicode, unicode );
                        // The break skips the loop's own increment, so the next search starts
                        // after the code just assigned.
                        unicode++;
                        break;
                    }
                }
            }
            // Stored on the parent when there is one; createFont() reads them from there.
            if( getParent() == null ) {
                setExtraCharacters( extraCharacters );
            } else {
                getParent().setExtraCharacters( extraCharacters );
            }
        }
    }

    @Override
    public void setParent( PDFFont parent ) {
        if( getParent() != null ) {
            // if the parent changes while font is created then simply clear the generated font.
            PDFParser.LOGGER.debug( "Parent font changed, was:" + getParent() + ". now:" + parent + " - this may result in incorrectly rendered text" ); //$NON-NLS-1$ //$NON-NLS-2$
            // Forces the AWT font to be generated again on the next getAWTFont().
            created = false;
            font = null;
        }
        super.setParent( parent );
    }

    /**
     * Set the reference of the font that uses this font (the Type0 font of a CID font). It becomes part of the name of
     * the generated font, so that fonts whose characters differ by the font that uses them don't share it in the cache.
     *
     * @param combinedKey the reference of the using font
     */
    public void setCombinedKey( PDFXref combinedKey ) {
        this.combinedKey = combinedKey;
    }

    /**
     * Generates a new TTF font when this classes font is requested. The newly generated font is not stored in this
     * instance, so the previously stored font is kept.
     * 
     * @see #getAWTFont()
     */
    public void refreshAWTFont() {
        created = false;
        // The next getAWTFont() creates a font without replacing the stored one, then resets this
        // flag.
        saveAWT = false;
    }

    /**
     * Sets if AWT Font is generated
     * @param b set true if AWT Font perhaps will generated
     */
    public void setIsGeneratingAWT(boolean b) {
        isGeneratingAWT = b;
    }

    /**
     * A print that AWT Font generation has started
     * @return true if we are in the progress of AWT Font generation
     */
    public boolean isGeneratingAWT() {
        return isGeneratingAWT;
    }

    /**
     * Set that the Check of missubused unicode mapping error is issued so it must not be issued again
     */
    public void setCheckUnicodeMappingErrorIssued() {
        checkUnicodeMappingErrorIssued = true;
    }

    /**
     * Get if the Check of missubused unicode mapping error is issued so it must not be issued again
     */
    public boolean isCheckUnicodeMappingErrorIssued() {
        return checkUnicodeMappingErrorIssued;
    }

    /**
     * Get the style defined by a fontname
     *
     * @param name the name of a font
     * @return the style
     */
    protected int getStyleFromName(String name) {
        int style = 0;
        // "MT" is stripped before "PS", so "TimesNewRomanPS-BoldMT" becomes
        // "TimesNewRomanPS-Bold", which is detected as bold.
        if( name.endsWith( "MT" ) ) { //$NON-NLS-1$
            name = name.substring( 0, name.length() - 2 );
        }
        if( name.endsWith( "PS" ) ) { //$NON-NLS-1$
            name = name.substring( 0, name.length() - 2 );
        }
        String nameLC = name.toLowerCase();
        if( nameLC.contains( "-bold" ) || nameLC.endsWith( "bold" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            style |= Font.BOLD;
        }
        // The ending "ita" also matches short forms such as "-Ita".
        if( nameLC.contains( "-italic" ) || nameLC.endsWith( "italic" ) || nameLC.endsWith( "ita" ) || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                nameLC.contains( "-oblique" ) || nameLC.endsWith( "oblique" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            style |= Font.ITALIC;
        }
        return style;
    }

}

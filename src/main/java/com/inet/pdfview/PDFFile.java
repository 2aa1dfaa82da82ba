package com.inet.pdfview;

import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.decrypt.PDFDecrypter.DecryptionException;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.error.PDFParserErrorCode;
import com.inet.pdfview.font.FontCache;
import com.inet.pdfview.font.FontGenerationListener;
import com.inet.pdfview.structure.StructureTreeHandler;

import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An opened PDF file: its cross reference table, trailer, decryption and page tree. Objects are read on demand.
 */
public class PDFFile {

    private static final byte[]          HEADER    = "%PDF-".getBytes( StandardCharsets.ISO_8859_1 );

    private static final byte[]          STARTXREF = "startxref".getBytes( StandardCharsets.ISO_8859_1 );

    private static final byte[]          OBJ       = "obj".getBytes( StandardCharsets.ISO_8859_1 );

    private static final byte[]          TRAILER   = "trailer".getBytes( StandardCharsets.ISO_8859_1 );

    /** The page attributes that a page inherits from the nodes of the page tree */
    private static final String[]        INHERITED = { "Resources", "MediaBox", "CropBox", "Rotate" };

    private final IDataBuffer            buf;

    private final String                 fileName;

    private final FontGenerationListener fontListener;

    private final FontCache              fontCache;

    private final ParserListener         listener;

    /** The structure tree for a listener that reads the structure, built with the first page */
    private StructureTreeHandler         structure;

    /** The cross reference table: object number to entry; the newest revision wins */
    private final Map<Integer, PDFCrossRefEntry> xref = new HashMap<>();

    /** The object numbers that are being read, to break reference loops */
    private final Set<Integer>           loading   = new HashSet<>();

    private final List<PageInfo>         pages     = new ArrayList<>();

    private boolean                      rebuilt;

    private PDFObject                    trailer;

    private PDFObject                    root;

    private PDFDecrypter                 decrypter;

    /** The object number of the /Encrypt dictionary, whose strings are not encrypted */
    private int                          encryptId = -1;

    private boolean                      stringsEncrypted;

    private boolean                      streamsEncrypted;

    private boolean                      metadataEncrypted;

    /** The page that getPage gave last: a caller that asks for its size and then draws it gets it parsed once */
    private volatile PDFPage             lastPage;

    /**
     * A page of the page tree with the attributes it inherits.
     */
    private record PageInfo( PDFObject dict, Map<String, PDFObject> resources, Rectangle2D box, int rotation ) {
    }

    /**
     * An object stream with the object numbers and offsets of its header.
     */
    private record ObjectStream( byte[] data, int first, int[] ids, int[] offsets ) {
    }

    /**
     * Opens a PDF file.
     *
     * @param buf the data of the file, from its position to its limit
     * @param fileName the name of the file, for messages
     * @param userPassword the user password, null or empty for none
     * @throws PDFParseException if the data is no PDF, can't be read or the password is wrong
     */
    public PDFFile( IDataBuffer buf, String fileName, String userPassword ) throws PDFParseException {
        this( buf, fileName, userPassword, null, null );
    }

    /**
     * Opens a PDF file.
     *
     * @param buf the data of the file, from its position to its limit
     * @param fileName the name of the file, for messages
     * @param userPassword the user password, null or empty for none
     * @param fontListener is told about the fonts that are generated from embedded font data, can be null; a
     *            {@link CacheAccess} also serves as persistent font cache
     * @param listener is given the content of the pages as they are drawn, can be null
     * @throws PDFParseException if the data is no PDF, can't be read or the password is wrong
     */
    public PDFFile( IDataBuffer buf, String fileName, String userPassword, FontGenerationListener fontListener,
                    ParserListener listener ) throws PDFParseException {
        // A slice, so offset 0 is the buffer's position when it was passed in.
        this.buf = buf.slice();
        this.fileName = fileName;
        this.fontListener = fontListener;
        this.listener = listener;
        this.fontCache = new FontCache( fontListener instanceof CacheAccess cache ? cache : null );
        try {
            open( userPassword );
        } catch( RuntimeException ex ) {
            // Runtime failures while opening are reported as invalid PDF. A PDFParseException
            // passes through unchanged.
            throw new PDFParseException( PDFParserErrorCode.invalidPDF, ex, "The file " + fileName + " can't be read as PDF: " + ex );
        }
    }

    private void open( String userPassword ) throws PDFParseException {
        if( buf.limit() == 0 ) {
            throw new PDFParseException( PDFParserErrorCode.invalidPDF, "The file " + fileName + " is empty." );
        }
        IDataBuffer head = buf.duplicate();
        head.limit( Math.min( head.limit(), 1024 ) );
        int header = new PDFParser( head, this ).indexOf( HEADER, 0 );
        // The byte after "%PDF-" must be a digit. -1 means no header was found in the first 1024
        // bytes or it ends the data.
        int version = header < 0 || header + HEADER.length >= head.limit() ? -1 : head.get( header + HEADER.length );
        if( version < '0' || version > '9' ) {
            throw new PDFParseException( PDFParserErrorCode.invalidPDF, "The file " + fileName + " is not a PDF file: it has no %PDF- header." );
        }
        try {
            readXref();
        } catch( PDFParseException | RuntimeException ex ) {
            // Any failure of the cross reference chain falls back to scanning the whole file.
            rebuild( ex.getMessage() );
        }
        initDecryption( userPassword );
        root = trailer.getDictRef( "Root" );
        // A table that reads but yields no catalog gets one rebuild. Decryption is set up again
        // because the trailer may have changed.
        if( (root == null || root.getType() != PDFObject.DICTIONARY) && !rebuilt ) {
            rebuild( "no document catalog" );
            initDecryption( userPassword );
            root = trailer.getDictRef( "Root" );
        }
        if( root == null || root.getType() != PDFObject.DICTIONARY ) {
            throw new PDFParseException( PDFParserErrorCode.invalidPDF, "The file " + fileName + " has no document catalog." );
        }
        PDFObject tree = root.getDictRef( "Pages" );
        if( tree != null ) {
            addPages( tree, Collections.emptyMap(), new HashSet<>() );
        }
    }

    private PDFParser parser( int pos ) {
        // Each parser gets its own duplicate so parsers never move each other's position.
        PDFParser parser = new PDFParser( buf.duplicate(), this );
        parser.setPosition( pos );
        return parser;
    }

    /**
     * Reads the cross reference sections from startxref along /Prev.
     */
    private void readXref() throws PDFParseException {
        // Only the last 1024 bytes are searched. The loop keeps the last "startxref" found, which
        // belongs to the newest update.
        int from = Math.max( 0, buf.limit() - 1024 );
        PDFParser tail = parser( from );
        int found = -1;
        for( int i = tail.indexOf( STARTXREF, from ); i >= 0; i = tail.indexOf( STARTXREF, i + 1 ) ) {
            found = i;
        }
        int pos = found < 0 ? -1 : parser( found + STARTXREF.length ).readUnsignedInt();
        if( pos < 0 || pos >= buf.limit() ) {
            throw new PDFParseException( "no valid startxref" );
        }
        Set<Integer> visited = new HashSet<>();
        // Sections are read newest first along /Prev and merged with putIfAbsent, so the newest
        // revision of an object wins. The first trailer read is the newest. The visited set ends a
        // /Prev chain that loops back.
        while( pos >= 0 && pos < buf.limit() && visited.add( pos ) ) {
            PDFObject section = readXrefSection( pos );
            if( trailer == null ) {
                trailer = section;
            }
            PDFObject prev = section.getDictRef( "Prev" );
            pos = prev == null ? -1 : prev.getIntValue();
        }
    }

    /**
     * Reads a classic cross reference table with its trailer (and the /XRefStm of a hybrid file), or a cross
     * reference stream.
     *
     * @return the trailer dictionary of the section
     */
    private PDFObject readXrefSection( int pos ) throws PDFParseException {
        PDFParser parser = parser( pos );
        if( !"xref".equals( parser.readKeyword() ) ) {
            // A section without the "xref" keyword is read as a cross reference stream. Its
            // entries go straight into xref, again without overriding newer ones.
            return readXrefStream( pos, xref );
        }
        Map<Integer, PDFCrossRefEntry> section = new HashMap<>();
        // Subsections are read until readUnsignedInt gives a negative value.
        for( int start = parser.readUnsignedInt(); start >= 0; start = parser.readUnsignedInt() ) {
            int count = parser.readUnsignedInt();
            for( int i = 0; i < count; i++ ) {
                int offset = parser.readUnsignedInt();
                int gen = parser.readUnsignedInt();
                String kind = parser.readKeyword();
                if( offset < 0 || gen < 0 ) {
                    throw new PDFParseException( "invalid cross reference entry at " + parser.getPosition() );
                }
                // Within one section the first row for a number wins. Any kind other than "n"
                // becomes a free entry.
                section.putIfAbsent( start + i, "n".equals( kind ) ? new PDFCrossRefEntry( offset, gen ) : new PDFCrossRefEntry( null ) );
            }
        }
        PDFObject dict = "trailer".equals( parser.readKeyword() ) ? parser.readObject() : null;
        if( dict == null || dict.getType() != PDFObject.DICTIONARY ) {
            throw new PDFParseException( "no trailer after the cross reference table at " + pos );
        }
        PDFObject xrefStm = dict.getDictRef( "XRefStm" );
        if( xrefStm != null ) { // a hybrid file: the stream adds the objects that the table lacks or marks free
            Map<Integer, PDFCrossRefEntry> hidden = new HashMap<>();
            readXrefStream( xrefStm.getIntValue(), hidden );
            // Only numbers that the table lacks or marks free are taken from the stream. Table
            // entries in use keep priority.
            hidden.forEach( ( id, entry ) -> {
                if( isFree( section.get( id ) ) ) {
                    section.put( id, entry );
                }
            } );
        }
        // putIfAbsent keeps older sections, which are read later, from overriding entries of newer
        // ones.
        section.forEach( xref::putIfAbsent );
        return dict;
    }

    /**
     * Reads a cross reference stream (/W, /Index, /Size).
     *
     * @param pos the offset of the stream object
     * @param entries receives the entries of objects it does not hold yet
     * @return the stream, whose dictionary is the trailer of the section
     */
    private PDFObject readXrefStream( int pos, Map<Integer, PDFCrossRefEntry> entries ) throws PDFParseException {
        PDFObject stream = parser( pos ).readIndirectObject();
        PDFObject w = stream == null || stream.getType() != PDFObject.STREAM ? null : stream.getDictRef( "W" );
        if( w == null ) {
            throw new PDFParseException( "no cross reference at " + pos );
        }
        int[] widths = new int[3];
        PDFObject[] wArray = w.getArray();
        // Missing /W values count as width 0, and values after the third are ignored.
        for( int i = 0; i < Math.min( 3, wArray.length ); i++ ) {
            widths[i] = wArray[i].getIntValue();
        }
        PDFObject index = stream.getDictRef( "Index" );
        PDFObject[] ranges = index != null ? index.getArray()
                        : new PDFObject[] { new PDFObject( PDFObject.NUMBER, 0.0, this ), stream.getDictRef( "Size" ) };
        byte[] data = stream.getStream( null, null, false );
        // One row is the sum of the three /W widths, each field big-endian. With /W [1 2 1] the
        // row 01 00 0F 00 gives type 1, offset 15, generation 0.
        int rowLength = widths[0] + widths[1] + widths[2];
        int p = 0;
        for( int r = 0; r + 1 < ranges.length; r += 2 ) {
            int start = ranges[r].getIntValue();
            // Rows past the end of the decoded data are skipped instead of read out of bounds.
            for( int i = 0, count = ranges[r + 1].getIntValue(); i < count && p + rowLength <= data.length; i++ ) {
                long[] fields = new long[3];
                for( int f = 0; f < 3; f++ ) {
                    for( int k = 0; k < widths[f]; k++ ) {
                        fields[f] = fields[f] << 8 | (data[p++] & 0xFF);
                    }
                }
                // A width of 0 for the type field means every row is type 1.
                int type = widths[0] == 0 ? 1 : (int)fields[0];
                if( type == 0 ) {
                    entries.putIfAbsent( start + i, new PDFCrossRefEntry( null ) );
                } else if( type == 1 ) {
                    entries.putIfAbsent( start + i, new PDFCrossRefEntry( (int)fields[1], (int)fields[2] ) );
                } else if( type == 2 ) {
                    // For type 2, field 2 is the object stream number and field 3 the index in it.
                    // The generation is always 0. Unknown types are ignored.
                    entries.putIfAbsent( start + i, new PDFCrossRefEntry( (int)fields[1], (int)fields[2], 0 ) );
                }
            }
        }
        return stream;
    }

    /**
     * Rebuilds the cross reference table by scanning the file for {@code n g obj}, and finds the newest trailer (a
     * {@code trailer} dictionary or a cross reference stream) whose /Root is a dictionary.
     *
     * @param reason what is wrong with the cross reference table, for the log
     */
    private void rebuild( String reason ) throws PDFParseException {
        // Set first, so neither open nor getObject starts a second rebuild, even if this one
        // throws.
        rebuilt = true;
        PDFParser.LOGGER.warn( "Rebuilding the cross reference table of " + fileName + ": " + reason );
        xref.clear();
        PDFParser scanner = parser( 0 );
        // A later header with the same number replaces an earlier one, so the copy nearest the end
        // of the file wins. Hits inside "endobj" are rejected by objectStart because no number
        // precedes them.
        for( int i = scanner.indexOf( OBJ, 0 ); i >= 0; i = scanner.indexOf( OBJ, i + OBJ.length ) ) {
            int start = objectStart( i );
            if( start >= 0 ) {
                PDFParser parser = parser( start );
                int id = parser.readUnsignedInt();
                xref.put( id, new PDFCrossRefEntry( start, parser.readUnsignedInt() ) );
            }
        }
        TreeMap<Integer, PDFObject> trailers = new TreeMap<>();
        for( int i = scanner.indexOf( TRAILER, 0 ); i >= 0; i = scanner.indexOf( TRAILER, i + TRAILER.length ) ) {
            try {
                trailers.put( i, parser( i + TRAILER.length ).readObject() );
            } catch( PDFParseException ex ) {
                // a damaged trailer: look for others
            }
        }
        // Iterates a copy because members of object streams are added to xref in the loop.
        for( Map.Entry<Integer, PDFCrossRefEntry> entry : new ArrayList<>( xref.entrySet() ) ) {
            try {
                PDFObject obj = load( entry.getKey() );
                String type = obj == null || obj.getType() != PDFObject.STREAM ? null : typeOf( obj );
                if( "XRef".equals( type ) ) {
                    trailers.put( entry.getValue().getFilePos(), obj );
                } else if( "ObjStm".equals( type ) ) {
                    int[] ids = openObjectStream( obj ).ids();
                    for( int i = 0; i < ids.length; i++ ) {
                        // An object found with its own header in the file keeps priority over the
                        // copy in an object stream.
                        xref.putIfAbsent( ids[i], new PDFCrossRefEntry( entry.getKey(), i, 0 ) );
                    }
                }
            } catch( PDFParseException | RuntimeException ex ) {
                PDFParser.LOGGER.debug( "Damaged object " + entry.getKey() + ": " + ex );
            }
        }
        // Trailers are keyed by file position, so the one nearest the end whose /Root is a
        // dictionary wins.
        for( PDFObject candidate : trailers.descendingMap().values() ) {
            PDFObject catalog = candidate == null ? null : candidate.getDictRef( "Root" );
            if( catalog != null && catalog.getType() == PDFObject.DICTIONARY ) {
                trailer = candidate;
                return;
            }
        }
        // If no candidate has a catalog, the trailer found by readXref is kept, and open then
        // reports the missing catalog.
        if( trailer == null ) {
            throw new PDFParseException( PDFParserErrorCode.invalidPDF, "The file " + fileName + " is damaged: no trailer was found." );
        }
    }

    /**
     * Finds the start of an object header {@code n g obj}.
     *
     * @param pos the position of a found "obj"
     * @return the position of n, -1 if it is no object header
     */
    private int objectStart( int pos ) {
        // "obj" followed by a regular character is part of a longer word, not a header.
        if( pos + OBJ.length < buf.limit() && isRegular( buf.get( pos + OBJ.length ) ) ) {
            return -1;
        }
        int k = pos - 1;
        // Scans backwards over optional white space and the generation, then required white space
        // and the object number.
        for( int part = 0; part < 2; part++ ) { // the generation, then the object number
            int end = k;
            while( k >= 0 && isWhiteSpace( buf.get( k ) ) ) {
                k--;
            }
            if( part == 1 && k == end ) {
                return -1; // no space between the numbers
            }
            end = k;
            while( k >= 0 && buf.get( k ) >= '0' && buf.get( k ) <= '9' ) {
                k--;
            }
            if( k == end ) {
                return -1; // no number
            }
        }
        // The object number must start the file or follow white space or a delimiter. For "7 0
        // obj" at offset 0 this gives 0, while "x7 0 obj" is rejected.
        return k < 0 || !isRegular( buf.get( k ) ) ? k + 1 : -1;
    }

    /**
     * Returns the /Type of a dictionary or stream.
     */
    private static String typeOf( PDFObject dict ) {
        PDFObject type = dict.getDictionary().get( "Type" );
        return type == null ? null : type.getStringValue();
    }

    private static boolean isRegular( byte b ) {
        return !isWhiteSpace( b ) && !isDelimiter( b );
    }

    /**
     * Sets up the decryption of the standard security handler from the trailer's /Encrypt and /ID.
     */
    private void initDecryption( String password ) throws PDFParseException {
        PDFObject enc = trailer.getDictRef( "Encrypt" );
        decrypter = null;
        if( enc == null ) {
            return;
        }
        PDFXref encRef = enc.getRefValue();
        // Strings of the /Encrypt dictionary itself are not encrypted, so load skips this number.
        encryptId = encRef == null ? -1 : encRef.getID();
        PDFObject filter = enc.getDictRef( "Filter" );
        if( filter == null || !"Standard".equals( filter.getStringValue() ) ) {
            throw new PDFParseException( "The file " + fileName + " is encrypted with an unsupported security handler: " + filter );
        }
        int v = intValue( enc, "V", 0 );
        int r = intValue( enc, "R", 2 );
        // Version 1 always uses 40-bit keys.
        int length = v == 1 ? 40 : intValue( enc, "Length", 40 );
        // A missing /EncryptMetadata counts as true.
        metadataEncrypted = enc.getDictRef( "EncryptMetadata" ) == null || enc.getDictRef( "EncryptMetadata" ).getBooleanValue();
        stringsEncrypted = streamsEncrypted = true;
        String cfm = null;
        if( v >= 4 ) {
            String stmF = nameValue( enc, "StmF", "Identity" );
            String strF = nameValue( enc, "StrF", "Identity" );
            streamsEncrypted = !"Identity".equals( stmF );
            stringsEncrypted = !"Identity".equals( strF );
            PDFObject cfDict = enc.getDictRef( "CF" );
            // Only one crypt filter is looked up: the stream filter if streams are encrypted, else
            // the string filter. Its method and length serve both.
            PDFObject cf = cfDict == null ? null : cfDict.getDictRef( streamsEncrypted ? stmF : strF );
            cfm = cf == null ? "None" : nameValue( cf, "CFM", "None" );
            // With method None the decrypter stays null, so nothing is decrypted.
            if( "None".equals( cfm ) ) {
                return;
            }
            int cfLength = cf.getDictRef( "Length" ) == null ? length : cf.getDictRef( "Length" ).getIntValue();
            // A crypt filter /Length of up to 16 is taken as bytes, so 16 gives 128 bits. AESV3
            // always uses 256 bits and AESV2 128.
            length = "AESV3".equals( cfm ) ? 256 : "AESV2".equals( cfm ) ? 128 : cfLength <= 16 ? cfLength * 8 : cfLength;
        }
        PDFObject ids = trailer.getDictRef( "ID" );
        // Uses the first /ID string, or no bytes when /ID is missing.
        byte[] id = ids == null || ids.getArray()[0].getBytes() == null ? new byte[0] : ids.getArray()[0].getBytes();
        byte[] o = bytesValue( enc, "O" );
        byte[] u = bytesValue( enc, "U" );
        int p = intValue( enc, "P", 0 );
        String pw = password == null ? "" : password;
        // Below revision 5 the user password is checked here. Higher revisions are checked only
        // through getDecrypter, whose DecryptionException is reported as a wrong password.
        if( r < 5 && !PDFDecrypter.authenticateUserPassword_3_6( pw, o, u, p, id, metadataEncrypted, r, length ) ) {
            throw wrongPassword( null );
        }
        try {
            decrypter = PDFDecrypter.getDecrypter( pw, latin1( o ), latin1( u ), p, latin1( id ), length, v, r, false, cfm,
                                                   latin1( bytesValue( enc, "OE" ) ), latin1( bytesValue( enc, "UE" ) ), metadataEncrypted );
        } catch( DecryptionException ex ) {
            throw wrongPassword( ex );
        } catch( RuntimeException ex ) {
            throw new PDFParseException( "The encryption of " + fileName + " is not supported: " + ex.getMessage(), ex );
        }
        // objects read so far were not decrypted
        xref.values().forEach( entry -> entry.setObject( null ) );
    }

    private PDFParseException wrongPassword( Throwable cause ) {
        return new PDFParseException( PDFParserErrorCode.invalidPassword, cause, "The password for " + fileName + " is wrong." );
    }

    private static int intValue( PDFObject dict, String key, int defaultValue ) throws PDFParseException {
        PDFObject obj = dict.getDictRef( key );
        return obj == null ? defaultValue : obj.getIntValue();
    }

    private static String nameValue( PDFObject dict, String key, String defaultValue ) throws PDFParseException {
        PDFObject obj = dict.getDictRef( key );
        return obj == null ? defaultValue : obj.getStringValue();
    }

    private static byte[] bytesValue( PDFObject dict, String key ) throws PDFParseException {
        PDFObject obj = dict.getDictRef( key );
        return obj == null || obj.getBytes() == null ? new byte[0] : obj.getBytes();
    }

    private static String latin1( byte[] bytes ) {
        return new String( bytes, StandardCharsets.ISO_8859_1 );
    }

    /**
     * Tells whether the data of a stream is encrypted: not with the Identity crypt filter, not for the cross
     * reference stream, and not for metadata if /EncryptMetadata is false.
     *
     * @param stream a stream of this file
     * @return true if it must be decrypted
     */
    boolean isEncrypted( PDFObject stream ) {
        if( decrypter == null || !streamsEncrypted ) {
            return false;
        }
        String typeName = typeOf( stream );
        // Cross reference streams are never decrypted, and metadata streams only when
        // /EncryptMetadata is true.
        return !"XRef".equals( typeName ) && (metadataEncrypted || !"Metadata".equals( typeName ));
    }

    /**
     * Collects the pages of a page tree node with the attributes they inherit.
     */
    private void addPages( PDFObject node, Map<String, PDFObject> inherited, Set<PDFXref> visited ) throws PDFParseException {
        // Non-dictionaries are skipped. The visited set stops a tree that reaches a referenced
        // node twice, but direct nodes are not tracked.
        if( node.getType() != PDFObject.DICTIONARY || (node.getRefValue() != null && !visited.add( node.getRefValue() )) ) {
            return;
        }
        // A copy, so sibling subtrees never see each other's attributes, and a node's own values
        // override inherited ones.
        Map<String, PDFObject> attributes = new HashMap<>( inherited );
        for( String key : INHERITED ) {
            PDFObject value = node.getDictRef( key );
            if( value != null ) {
                attributes.put( key, value );
            }
        }
        PDFObject kids = node.getDictRef( "Kids" );
        PDFObject type = node.getDictRef( "Type" );
        // A node with /Kids or /Type /Pages is an inner node and adds no page itself, even without
        // kids.
        if( kids != null || type != null && "Pages".equals( type.getStringValue() ) ) {
            for( PDFObject kid : kids == null ? new PDFObject[0] : kids.getArray() ) {
                addPages( kid.dereference(), attributes, visited );
            }
            return;
        }
        Rectangle2D box = toRectangle( attributes.get( "MediaBox" ) );
        if( box == null ) {
            box = new Rectangle2D.Double( 0, 0, 612, 792 ); // US Letter, the usual default
        }
        Rectangle2D crop = toRectangle( attributes.get( "CropBox" ) );
        // The crop box is clipped to the media box. A crop box entirely outside it is ignored.
        if( crop != null && crop.intersects( box ) ) {
            box = crop.createIntersection( box );
        }
        PDFObject rotate = attributes.get( "Rotate" );
        // Normalizes to 0, 90, 180 or 270. For example, -90 gives 270, 450 gives 90, and 100
        // truncates to 90.
        int rotation = rotate == null ? 0 : (rotate.getIntValue() / 90 % 4 + 4) % 4 * 90;
        PDFObject resources = attributes.get( "Resources" );
        pages.add( new PageInfo( node, resources == null ? Collections.emptyMap() : resources.getDictionary(), box, rotation ) );
    }

    private static Rectangle2D toRectangle( PDFObject obj ) {
        PDFObject[] values = obj == null ? null : obj.getArray();
        if( values == null || values.length != 4 ) {
            return null;
        }
        double x1 = values[0].getDoubleValue();
        double y1 = values[1].getDoubleValue();
        double x2 = values[2].getDoubleValue();
        double y2 = values[3].getDoubleValue();
        // Corners may come in any order: [612 792 0 0] gives x 0, y 0, width 612, height 792.
        return new Rectangle2D.Double( Math.min( x1, x2 ), Math.min( y1, y2 ), Math.abs( x2 - x1 ), Math.abs( y2 - y1 ) );
    }

    /**
     * Returns an object of the file.
     *
     * @param ref the reference
     * @return the object, null if the file has no such object
     * @throws PDFParseException if the object can't be read
     */
    public synchronized PDFObject getObject( PDFXref ref ) throws PDFParseException {
        PDFObject obj = load( ref.getID() );
        PDFCrossRefEntry entry = xref.get( ref.getID() );
        // An object that should be in use but is not at its offset triggers one rebuild of the
        // whole table.
        if( obj == null && !rebuilt && !isFree( entry ) ) {
            rebuild( "object " + ref + " is not at its offset" );
            obj = load( ref.getID() );
        }
        return obj;
    }

    /**
     * Tells whether an object number is not in use.
     *
     * @param entry the entry of the object, can be null
     * @return true if there is no entry or it is free
     */
    private static boolean isFree( PDFCrossRefEntry entry ) {
        // Compressed entries are never free. Uncompressed ones are free when their offset is
        // negative.
        return entry == null || !entry.isCompressed() && entry.getFilePos() < 0;
    }

    /**
     * Reads an object through the cross reference table and caches it.
     *
     * @param id the object number
     * @return the object, null if it is missing, free, not found at its offset or already being read
     */
    private PDFObject load( int id ) throws PDFParseException {
        PDFCrossRefEntry entry = xref.get( id );
        PDFObject obj = entry == null ? null : entry.getObject();
        // A reference back to an object that is still being read gives null instead of endless
        // recursion.
        if( obj != null || isFree( entry ) || !loading.add( id ) ) {
            return obj;
        }
        try {
            if( entry.isCompressed() ) {
                return loadCompressed( entry.getObjectStreamNum(), id );
            }
            if( entry.getFilePos() >= buf.limit() ) {
                return null;
            }
            obj = parser( entry.getFilePos() ).readIndirectObject();
            // An object whose header number differs from the entry is treated as not found.
            if( obj == null || obj.getRefValue().getID() != id ) {
                return null;
            }
            // Strings are decrypted with the object's own number and generation. The /Encrypt
            // dictionary and cross reference streams are left as they are.
            if( decrypter != null && stringsEncrypted && id != encryptId && !"XRef".equals( typeOf( obj ) ) ) {
                obj.decryptStrings( decrypter, obj.getRefValue() );
            }
            entry.setObject( obj );
            return obj;
        } finally {
            // Runs on exceptions too, so a failed read can be retried.
            loading.remove( id );
        }
    }

    /**
     * Reads the objects of an object stream into the cache.
     *
     * @param streamId the object number of the object stream
     * @param id the wanted object
     * @return the wanted object, null if the stream does not hold it
     */
    private PDFObject loadCompressed( int streamId, int id ) throws PDFParseException {
        PDFObject stream = load( streamId );
        if( stream == null || stream.getType() != PDFObject.STREAM ) {
            return null;
        }
        ObjectStream objStm = openObjectStream( stream );
        PDFObject result = null;
        // All members are parsed and cached at once, so the stream is decoded only once.
        for( int i = 0; i < objStm.ids().length; i++ ) {
            PDFCrossRefEntry entry = xref.get( objStm.ids()[i] );
            int pos = objStm.first() + objStm.offsets()[i];
            // Offsets past the end of the decoded data are skipped as well.
            if( entry == null || !entry.isCompressed() || entry.getObjectStreamNum() != streamId || pos > objStm.data().length ) {
                continue; // replaced by a newer revision
            }
            PDFParser parser = new PDFParser( ArrayBuffer.wrap( objStm.data() ), this );
            parser.setPosition( pos );
            PDFObject obj = parser.readObject();
            if( obj != null ) {
                if( obj.type != PDFObject.INDIRECT ) {
                    // Members without their own header get generation 0.
                    obj.setRefValue( new PDFXref( objStm.ids()[i], 0 ) );
                }
                entry.setObject( obj );
                result = objStm.ids()[i] == id ? obj : result;
            }
        }
        return result;
    }

    /**
     * Decodes an object stream and reads its header.
     */
    private ObjectStream openObjectStream( PDFObject stream ) throws PDFParseException {
        byte[] data = stream.getStream();
        PDFParser parser = new PDFParser( ArrayBuffer.wrap( data ), this );
        // A negative /N counts as 0.
        int n = Math.max( 0, intValue( stream, "N", 0 ) );
        int[] ids = new int[n];
        int[] offsets = new int[n];
        for( int i = 0; i < n; i++ ) {
            ids[i] = parser.readUnsignedInt();
            offsets[i] = parser.readUnsignedInt();
        }
        return new ObjectStream( data, intValue( stream, "First", 0 ), ids, offsets );
    }

    /**
     * Tells whether a byte is white space in PDF syntax.
     *
     * @param b the byte
     * @return true for NUL, tab, line feed, form feed, carriage return and space
     */
    public static boolean isWhiteSpace( byte b ) {
        return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
    }

    /**
     * Tells whether a byte is a delimiter in PDF syntax.
     *
     * @param b the byte
     * @return true for ( ) &lt; &gt; [ ] { } / %
     */
    public static boolean isDelimiter( byte b ) {
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}' || b == '/' || b == '%';
    }

    /**
     * Returns the number of pages.
     *
     * @return the count of pages in the page tree
     */
    public int getNumPages() {
        return pages.size();
    }

    /**
     * Returns a page with its content parsed into commands.
     *
     * @param index the 0-based page index
     * @return the page, null if there is no such page
     */
    public PDFPage getPage( int index ) {
        if( index < 0 || index >= pages.size() ) {
            return null;
        }
        PDFPage page = lastPage;
        // Only one page is cached. Asking for another index parses anew and replaces it, and
        // without a lock two threads may both parse the same page.
        if( page == null || page.getPageIndex() != index ) {
            PageInfo info = pages.get( index );
            page = new PDFPage( index, info.box(), info.rotation(), info.dict(), info.resources(), this );
            PDFParser.parseContent( page );
            lastPage = page;
        }
        return page;
    }

    /**
     * Returns the document catalog.
     *
     * @return the /Root dictionary
     */
    public PDFObject getRoot() {
        return root;
    }

    /**
     * Returns the trailer.
     *
     * @return the trailer dictionary of the newest revision
     */
    public PDFObject getTrailer() {
        return trailer;
    }

    /**
     * Returns the decrypter.
     *
     * @return the decrypter, null if the file is not encrypted
     */
    public PDFDecrypter getDecrypter() {
        return decrypter;
    }

    /**
     * Returns the cache of the embedded fonts of this file.
     *
     * @return the font cache
     */
    public FontCache getFontCache() {
        return fontCache;
    }

    /**
     * Returns the listener for generated fonts.
     *
     * @return the listener, can be null
     */
    public FontGenerationListener getFontGenerationListener() {
        return fontListener;
    }

    /**
     * Returns the listener that is given the content of the pages.
     *
     * @return the listener, can be null
     */
    public ParserListener getParserListener() {
        return listener;
    }

    /**
     * Returns the structure tree of a tagged file for a listener that reads the structure.
     *
     * @return the handler, null without such a listener or without structure tree
     * @throws PDFParseException if the structure tree can't be read
     */
    synchronized StructureTreeHandler getStructureTreeHandler() throws PDFParseException {
        // Built once and then cached. While the listener does not read the structure, the result
        // stays null and the check is repeated on each call.
        if( structure == null && listener != null && listener.doRead( ParserListener.ELEMENT_TYPE.structure ) ) {
            structure = StructureTreeHandler.buildStructureTree( root, listener );
        }
        return structure;
    }

    /**
     * Returns the file name.
     *
     * @return the name given when opening
     */
    public String getFileName() {
        return fileName;
    }
}

package com.inet.pdfview;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfview.colorspace.PDFColorSpace;
import com.inet.pdfview.command.PDFClipCommand;
import com.inet.pdfview.command.PDFCmd;
import com.inet.pdfview.command.PDFCompositeCmd;
import com.inet.pdfview.command.PDFFillPaintCmd;
import com.inet.pdfview.command.PDFImageCmd;
import com.inet.pdfview.command.PDFPopCmd;
import com.inet.pdfview.command.PDFPopFormCmd;
import com.inet.pdfview.command.PDFPushCmd;
import com.inet.pdfview.command.PDFPushFormCmd;
import com.inet.pdfview.command.PDFShadingCmd;
import com.inet.pdfview.command.PDFShapeCmd;
import com.inet.pdfview.command.PDFStrokeCmd;
import com.inet.pdfview.command.PDFStrokePaintCmd;
import com.inet.pdfview.command.PDFSwitchStructureElement;
import com.inet.pdfview.command.PDFTransformCmd;
import com.inet.pdfview.command.PDFUntaggedContentCommand;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.function.PDFFunction;
import com.inet.pdfview.optionalcontent.OCG;
import com.inet.pdfview.pattern.PDFShader;
import com.inet.pdfview.pattern.ShadingPatternPaint;
import com.inet.pdfview.structure.StructureTreeHandler;
import com.inet.shared.utils.BlendComposite;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads PDF objects from a data buffer: the tokens of the PDF syntax with their delimiters and comments, and the
 * objects they form. In a file it also reads references {@code n g R}, indirect objects {@code n g obj … endobj} and
 * streams; in a content stream the operators come as KEYWORD objects.
 */
public class PDFParser implements Watchable {

    /** The logger of the PDF viewer. */
    public static final Logger LOGGER = LogManager.getLogger( "PDFView" );

    /**
     * ISO-8859-1 gives one byte per char, so the pattern matches the raw bytes.
     */
    private static final byte[] ENDSTREAM = "endstream".getBytes( StandardCharsets.ISO_8859_1 );

    /** The full names of the abbreviated keys of inline images */
    private static final Map<String, String> INLINE_KEYS = Map.of( "BPC", "BitsPerComponent", "CS", "ColorSpace", "D", "Decode", "DP",
                                                                   "DecodeParms", "F", "Filter", "H", "Height", "IM", "ImageMask", "I",
                                                                   "Interpolate", "L", "Length", "W", "Width" );

    /** The data to read; its position is the read position */
    private IDataBuffer buf;

    /** The file the objects belong to */
    private PDFFile owner;

    /** true when reading the objects of a file: then {@code n g R} is a reference and a dictionary can start a stream */
    private boolean fileSyntax;

    /**
     * Creates a parser for the objects of a file.
     *
     * @param buf the data of the file; reading starts at its position
     * @param owner the file the objects belong to
     */
    public PDFParser( IDataBuffer buf, PDFFile owner ) {
        this.buf = buf;
        this.owner = owner;
        this.fileSyntax = true;
    }

    /**
     * Returns the read position.
     *
     * @return the position in the buffer
     */
    int getPosition() {
        return buf.position();
    }

    /**
     * Sets the read position.
     *
     * @param position the position in the buffer
     */
    void setPosition( int position ) {
        buf.position( position );
    }

    private int read() {
        // & 0xFF keeps the bytes 0x80 to 0xFF positive, so -1 marks only the end of the data.
        return buf.hasRemaining() ? buf.get() & 0xFF : -1;
    }

    private void unread( int c ) {
        // Steps back only after a real char; at the end of the data nothing was consumed.
        if( c >= 0 ) {
            buf.position( buf.position() - 1 );
        }
    }

    /**
     * Skips white space and comments.
     *
     * @return the next other char (consumed), -1 at the end of the data
     */
    private int skipSpace() {
        int c;
        while( (c = read()) >= 0 ) {
            if( c == '%' ) {
                // A comment runs to CR or LF; the char that ends it is consumed with it.
                while( (c = read()) >= 0 && c != '\r' && c != '\n' ) {
                    // skip the comment
                }
            } else if( !PDFFile.isWhiteSpace( (byte)c ) ) {
                return c;
            }
        }
        return -1;
    }

    private static boolean isRegular( int c ) {
        return c >= 0 && !PDFFile.isWhiteSpace( (byte)c ) && !PDFFile.isDelimiter( (byte)c );
    }

    /**
     * Reads the next object. Operators and the delimiters that end an array or dictionary come as KEYWORD objects.
     *
     * @return the object, null at the end of the data
     * @throws PDFParseException if the data ends inside an array or dictionary
     */
    public PDFObject readObject() throws PDFParseException {
        int c = skipSpace();
        switch( c ) {
            case -1:
                return null;
            case '/':
                return new PDFObject( PDFObject.NAME, readName(), owner );
            case '(':
                return new PDFObject( PDFObject.STRING, readLiteralString(), owner );
            case '[':
                return readArray();
            case '<':
                // After '<' a second '<' starts a dictionary; otherwise the char is put back for
                // the hex string.
                c = read();
                if( c == '<' ) {
                    return readDictionary();
                }
                unread( c );
                return new PDFObject( PDFObject.STRING, readHexString(), owner );
            case '>':
                c = read();
                if( c == '>' ) {
                    // ">>" comes as a KEYWORD so that readDictionary sees the end of the
                    // dictionary.
                    return new PDFObject( PDFObject.KEYWORD, ">>", owner );
                }
                unread( c );
                return new PDFObject( PDFObject.KEYWORD, ">", owner );
            case ']':
            case ')':
            case '{':
            case '}':
                return new PDFObject( PDFObject.KEYWORD, String.valueOf( (char)c ), owner );
            default:
                if( c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.' ) {
                    return readNumber( c );
                }
                // The char is put back for readKeyword, whose skipSpace reads it again.
                unread( c );
                String word = readKeyword();
                switch( word ) {
                    case "true":
                    case "false":
                        return new PDFObject( PDFObject.BOOLEAN, Boolean.valueOf( word ), owner );
                    case "null":
                        return new PDFObject( PDFObject.NULL, null, owner );
                    default:
                        return new PDFObject( PDFObject.KEYWORD, word, owner );
                }
        }
    }

    /**
     * Reads a keyword: the regular chars after white space.
     *
     * @return the keyword, empty if a delimiter or the end of the data follows
     */
    String readKeyword() {
        StringBuilder word = new StringBuilder();
        int c = skipSpace();
        for( ; isRegular( c ); c = read() ) {
            word.append( (char)c );
        }
        unread( c );
        return word.toString();
    }

    /**
     * Reads an unsigned integer after white space.
     *
     * @return the value, -1 if no digit follows (then nothing but white space is consumed)
     */
    int readUnsignedInt() {
        int c = skipSpace();
        int value = -1;
        for( ; c >= '0' && c <= '9'; c = read() ) {
            // value is -1 until the first digit, which Math.max turns into 0. "12" gives 0 * 10 +
            // 1 = 1, then 1 * 10 + 2 = 12.
            value = Math.max( value, 0 ) * 10 + c - '0';
        }
        unread( c );
        return value;
    }

    private PDFObject readNumber( int c ) {
        double value = 0;
        double divisor = 0;
        boolean negative = false;
        boolean digits = false;
        // divisor stays 0 until a dot; from then on each digit multiplies it by 10. "3.25" gives
        // value 325 and divisor 100, so 3.25. A minus counts only before the first digit.
        for( ; c >= '0' && c <= '9' || c == '.' || c == '-' || c == '+'; c = read() ) {
            if( c == '.' ) {
                divisor = Math.max( divisor, 1 );
            } else if( c == '-' ) {
                negative |= !digits;
            } else if( c != '+' ) {
                value = value * 10 + c - '0';
                divisor *= 10;
                digits = true;
            }
        }
        unread( c );
        if( divisor > 0 ) {
            value /= divisor;
        } else if( fileSyntax && digits && !negative ) {
            // a reference "n g R"?
            int mark = buf.position();
            // Only an unsigned integer in file syntax can start a reference. The generation must
            // be an integer followed by R, and R must not start a longer word, so "1 0 RG" is no
            // reference.
            int gen = readUnsignedInt();
            if( gen >= 0 && skipSpace() == 'R' ) {
                c = read();
                unread( c );
                if( !isRegular( c ) ) {
                    return new PDFObject( PDFObject.INDIRECT, new PDFXref( (int)value, gen ), owner );
                }
            }
            // No reference: the number after this one is read again as an object of its own.
            buf.position( mark );
        }
        return new PDFObject( PDFObject.NUMBER, negative ? -value : value, owner );
    }

    private String readName() {
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        int c = read();
        for( ; isRegular( c ); c = read() ) {
            // #xx with two hex digits is one byte, as #20 for a space. Otherwise the # is kept and
            // the chars after it are read normally.
            if( c == '#' ) {
                int mark = buf.position();
                int hi = Character.digit( read(), 16 );
                int lo = Character.digit( read(), 16 );
                if( hi >= 0 && lo >= 0 ) {
                    c = hi << 4 | lo;
                } else {
                    buf.position( mark );
                }
            }
            name.write( c );
        }
        unread( c );
        // ISO-8859-1 maps each byte to the char of the same value, so the name keeps its bytes.
        return new String( name.toByteArray(), StandardCharsets.ISO_8859_1 );
    }

    private byte[] readLiteralString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Unescaped parentheses nest: the inner ones are part of the string, and only the ')' that
        // brings depth to 0 ends it. An escaped parenthesis goes through the escape branch and
        // leaves depth as it is.
        int depth = 1;
        for( int c = read(); c >= 0; c = read() ) {
            if( c == '(' ) {
                depth++;
            } else if( c == ')' && --depth == 0 ) {
                break;
            } else if( c == '\r' ) { // an end of line in a string is a line feed
                c = read();
                if( c != '\n' ) {
                    unread( c );
                }
                c = '\n';
            } else if( c == '\\' ) {
                c = read();
                switch( c ) {
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    // A backslash before an end of line joins the lines; nothing is written.
                    case '\r': // line continuation
                        c = read();
                        if( c != '\n' ) {
                            unread( c );
                        }
                        continue;
                    case '\n':
                        continue;
                    default:
                        // Up to three octal digits make one byte. The & 0xFF keeps the low byte,
                        // so \777 (511) gives 255. Any other escaped char stands for itself, as \(
                        // for '('.
                        if( c >= '0' && c <= '7' ) {
                            int octal = c - '0';
                            for( int i = 0; i < 2; i++ ) {
                                c = read();
                                if( c < '0' || c > '7' ) {
                                    unread( c );
                                    break;
                                }
                                octal = octal * 8 + c - '0';
                            }
                            c = octal & 0xFF;
                        }
                }
                // A backslash at the end of the data ends the string.
                if( c < 0 ) {
                    break;
                }
            }
            out.write( c );
        }
        return out.toByteArray();
    }

    private byte[] readHexString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        // Every char that is no hex digit is skipped, not only white space.
        for( int c = read(); c >= 0 && c != '>'; c = read() ) {
            int digit = Character.digit( c, 16 );
            if( digit < 0 ) {
                continue; // white space
            }
            if( high < 0 ) {
                high = digit;
            } else {
                out.write( high << 4 | digit );
                high = -1;
            }
        }
        // An odd last digit gets 0 as its low half: <ABC> gives the bytes AB and C0.
        if( high >= 0 ) {
            out.write( high << 4 );
        }
        return out.toByteArray();
    }

    /**
     * Reads an object inside an array or dictionary.
     */
    private PDFObject readNested() throws PDFParseException {
        PDFObject obj = readObject();
        if( obj == null ) {
            throw new PDFParseException( "Unexpected end of data in an array or dictionary" );
        }
        return obj;
    }

    private PDFObject readArray() throws PDFParseException {
        List<PDFObject> list = new ArrayList<>();
        for( PDFObject obj = readNested(); !obj.isKeyword( "]" ); obj = readNested() ) {
            list.add( obj );
        }
        return new PDFObject( PDFObject.ARRAY, list.toArray( new PDFObject[list.size()] ), owner );
    }

    private PDFObject readDictionary() throws PDFParseException {
        Map<String, PDFObject> dict = new LinkedHashMap<>();
        for( PDFObject key = readNested(); !key.isKeyword( ">>" ); key = readNested() ) {
            // A key that is no name is dropped without a value.
            if( key.type != PDFObject.NAME ) {
                continue; // not a key: skip it
            }
            PDFObject value = readNested();
            // A key without a value before ">>" ends the dictionary.
            if( value.isKeyword( ">>" ) ) {
                break;
            }
            // A later duplicate key replaces the earlier value. The map keeps the order of first
            // appearance.
            dict.put( key.getStringValue(), value );
        }
        if( fileSyntax ) {
            // In file syntax a dictionary followed by "stream" is a stream; otherwise the position
            // goes back to just after ">>".
            int mark = buf.position();
            if( "stream".equals( readKeyword() ) ) {
                return readStream( dict );
            }
            buf.position( mark );
        }
        return new PDFObject( PDFObject.DICTIONARY, dict, owner );
    }

    /**
     * Reads the data of a stream after the keyword "stream": /Length bytes if "endstream" follows them, else up to
     * "endstream" (or the end of the data).
     */
    private PDFObject readStream( Map<String, PDFObject> dict ) {
        int c = read();
        // The end of line after "stream" (CR LF, LF or a lone CR) is not part of the data.
        if( c == '\r' ) {
            c = read();
        }
        if( c != '\n' ) {
            unread( c );
        }
        int start = buf.position();
        PDFObject lengthObj = dict.get( "Length" );
        int length = lengthObj == null ? -1 : lengthObj.getIntValue();
        int end = -1;
        // /Length counts only if it stays inside the data and "endstream" follows it. Otherwise
        // the data is searched for "endstream".
        if( length >= 0 && length <= buf.limit() - start ) {
            buf.position( start + length );
            if( "endstream".equals( readKeyword() ) ) {
                end = start + length;
            }
        }
        if( end < 0 ) {
            int found = indexOf( ENDSTREAM, start );
            end = found < 0 ? buf.limit() : found;
            // Without "endstream" the data runs to the end of the buffer, and reading goes on
            // there.
            buf.position( found < 0 ? end : end + ENDSTREAM.length );
            // The end of line before "endstream" (LF, CR or CR LF) is not data. LF is checked
            // first, so CR LF loses both bytes.
            if( end > start && buf.get( end - 1 ) == '\n' ) {
                end--;
            }
            if( end > start && buf.get( end - 1 ) == '\r' ) {
                end--;
            }
        }
        // The slice shares the bytes but has its own position and limit, starting at 0, so reading
        // it does not move the parser.
        IDataBuffer data = buf.duplicate();
        data.position( start );
        data = data.slice();
        data.limit( end - start );
        return new PDFObject( dict, data, owner );
    }

    /**
     * Reads an indirect object {@code n g obj … endobj} at the read position.
     *
     * @return the object with its reference set, null if there is no object header
     * @throws PDFParseException if the data ends inside the object
     */
    PDFObject readIndirectObject() throws PDFParseException {
        int id = readUnsignedInt();
        int gen = readUnsignedInt();
        // On null the read position stays after what was read.
        if( id < 0 || gen < 0 || !"obj".equals( readKeyword() ) ) {
            return null;
        }
        PDFObject obj = readObject();
        if( obj == null ) {
            throw new PDFParseException( "Unexpected end of data in object " + id );
        }
        // A body that is a bare reference keeps its own reference.
        if( obj.type != PDFObject.INDIRECT ) {
            obj.setRefValue( new PDFXref( id, gen ) );
        }
        return obj;
    }

    /**
     * Finds a byte sequence.
     *
     * @param pattern the bytes to find
     * @param from the position to start at
     * @return the position of the first match, -1 if there is none
     */
    int indexOf( byte[] pattern, int from ) {
        // A duplicate, so the search does not move the read position.
        IDataBuffer data = buf.duplicate();
        byte[] chunk = new byte[0x10000];
        // Consecutive chunks overlap by pattern.length - 1 bytes, so a match across a chunk border
        // is still found. With 65536-byte chunks and the 9 bytes of "endstream", each step is
        // 65528.
        for( int pos = from; pos + pattern.length <= data.limit(); pos += chunk.length - pattern.length + 1 ) {
            int len = Math.min( chunk.length, data.limit() - pos );
            // The last, shorter chunk gets an array of its own size, so no bytes of the previous
            // chunk are compared.
            byte[] bytes = len == chunk.length ? chunk : new byte[len];
            data.position( pos );
            data.get( bytes );
            next: for( int i = 0; i + pattern.length <= len; i++ ) {
                for( int k = 0; k < pattern.length; k++ ) {
                    if( bytes[i + k] != pattern[k] ) {
                        continue next;
                    }
                }
                return pos + i;
            }
        }
        return -1;
    }

    // ---- content streams: the constructor and go() that the page and ControlData use, and the operator dispatch ----

    /** The page that receives the commands of a content stream */
    private PDFPage                         page;

    /** The resources of the content stream */
    private Map<String, PDFObject>          resources;

    /** The cache for fonts and images, can be null */
    private CacheAccess                     cache;

    /** The operands read since the last operator */
    private final List<PDFObject>           operands = new ArrayList<>();

    /** The current path in user space */
    private Path2D                          path     = new Path2D.Double();

    /** The winding rule of a pending W or W*, -1 if there is none */
    private int                             clipRule = -1;

    /**
     * The state of the current q level; q pushes a clone of it.
     */
    private ContentState                    contentState = new ContentState();

    /** The content states at each open q */
    private final Deque<ContentState>       saved    = new ArrayDeque<>();

    /** The forms being parsed, against forms that draw themselves */
    private Set<PDFXref>                    forms    = new HashSet<>();

    /** true for the content of a form: it does not finish the page */
    private boolean                         nested;

    /** The transform from the default space of this content to the page's: patterns are placed in it */
    private AffineTransform                 patternSpace = new AffineTransform();

    /**
     * volatile, so a stop() from another thread is seen by the parsing loop.
     */
    private volatile int                    status   = NOT_STARTED;

    /** The open marked-content sequences of this content stream, the innermost first */
    private final Deque<MarkedContent>      marked   = new ArrayDeque<>();

    /** The structure tree of a tagged file for a listener that reads it, else null */
    private StructureTreeHandler            structure;

    /** The structure state of the page, shared with the content of its forms */
    private Marking                         marking  = new Marking();

    /** The operators that paint: content outside of structure elements starts untagged content with them */
    private static final Set<String>        PAINTING = Set.of( "S", "s", "f", "F", "f*", "B", "B*", "b", "b*", "Do", "sh", "BI", "Tj", "TJ", "'", "\"" );

    /**
     * A marked-content sequence (BMC or BDC … EMC).
     *
     * @param hidden true if it is optional content that is off
     * @param tagged true if it is the content of a structure element: it has an /MCID
     * @param artifact true if it is an /Artifact
     */
    private record MarkedContent( boolean hidden, boolean tagged, boolean artifact ) {
    }

    /**
     * The open structure content and artifacts of a page, for the structure events of a listener.
     */
    private static class Marking {

        /**
         * The number of open sequences with an /MCID.
         */
        private int     tagged;

        /**
         * The number of open /Artifact sequences.
         */
        private int     artifacts;

        /** true after the command that starts untagged content */
        private boolean untagged;
    }

    /**
     * The part of the graphics state that the content parser keeps: q and Q save and restore it.
     */
    private static class ContentState implements Cloneable {

        /**
         * The PDF initial stroke: width 1, butt cap, miter join and miter limit 10.
         */
        private BasicStroke   stroke      = new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10 );

        /**
         * The one-component space, the one that g and G select.
         */
        private PDFColorSpace fillSpace   = PDFColorSpace.getColorSpace( 1 );

        private PDFColorSpace strokeSpace = fillSpace;

        private PDFTextFormat text        = new PDFTextFormat();

        /** The transform from user space to the page's, for soft masks */
        private AffineTransform ctm = new AffineTransform();

        /** The blend mode: an ExtGState without /BM keeps it */
        private BlendComposite.BlendingMode blendMode = BlendComposite.BlendingMode.NORMAL;

        @Override
        protected ContentState clone() {
            try {
                ContentState copy = (ContentState)super.clone();
                // The text format is copied. The other fields are only ever replaced, never
                // changed, so the copy can share them.
                copy.text = text.copy();
                return copy;
            } catch( CloneNotSupportedException ex ) {
                throw new IllegalStateException( ex );
            }
        }
    }

    /**
     * Creates a parser for a content stream that adds the drawing commands to a page.
     *
     * @param page the page that receives the commands
     * @param content the content stream, decoded
     * @param resources the resources of the content, can be null
     * @param cache the cache for fonts and images, can be null
     * @param owner the file, can be null
     */
    public PDFParser( PDFPage page, byte[] content, Map<String, PDFObject> resources, CacheAccess cache, PDFFile owner ) {
        this.buf = ArrayBuffer.wrap( content );
        this.owner = owner;
        this.page = page;
        // fileSyntax stays false: in a content stream numbers are never references and a
        // dictionary never starts a stream.
        this.resources = resources == null ? Collections.emptyMap() : resources;
        this.cache = cache;
    }

    /**
     * Parses the content of a page (its /Contents: one stream or an array of streams, joined) into its commands.
     *
     * @param page a page of a file
     */
    static void parseContent( PDFPage page ) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            PDFObject contents = page.getPageObject().getDictRef( "Contents" );
            // Only entries that are streams count. A line feed between them keeps the last token
            // of one stream from joining the first of the next.
            for( PDFObject stream : contents == null ? new PDFObject[0] : contents.getArray() ) {
                if( stream.getType() == PDFObject.STREAM ) {
                    content.writeBytes( stream.dereference().getStream() );
                    content.write( '\n' );
                }
            }
        } catch( PDFParseException ex ) {
            // After a read failure, what was joined so far is parsed, so the page is still
            // finished.
            LOGGER.warn( "The content of page " + (page.getPageIndex() + 1) + " can't be read: " + ex.getMessage() );
        }
        PDFFile file = page.getOwner();
        // The cache is used only if the font generation listener is also a CacheAccess.
        CacheAccess cache = file.getFontGenerationListener() instanceof CacheAccess access ? access : null;
        PDFParser parser = new PDFParser( page, content.toByteArray(), page.getResources(), cache, file );
        // The structure must be started before the first command, so that untagged markers and
        // element switches come in order.
        parser.startStructure();
        parser.go( true );
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void stop() {
        status = STOPPED;
    }

    /**
     * Parses the whole content.
     *
     * @param drawing not used: the parser has no drawing pauses
     */
    @Override
    public void go( boolean drawing ) {
        // The flag is ignored.
        go( Long.MAX_VALUE );
    }

    @Override
    public void go( int numberOfInstruction ) {
        go( (long)numberOfInstruction );
    }

    /**
     * Parses up to the given number of operators. At the end of the content the open q are closed and the page is
     * finished; a syntax error ends the content there.
     *
     * @param numberofinstructions the number of operators
     */
    @Override
    public void go( long numberofinstructions ) {
        status = RUNNING;
        try {
            // Only operators count against the limit; operands just collect. status is volatile,
            // so stop() from another thread ends the loop before the next object.
            for( long count = 0; count < numberofinstructions && status == RUNNING; ) {
                PDFObject obj = readObject();
                if( obj == null ) {
                    status = COMPLETED;
                } else if( obj.type == PDFObject.KEYWORD ) {
                    execute( obj.getStringValue() );
                    // Cleared after every operator, also an unknown or failed one, so operands
                    // never carry over.
                    operands.clear();
                    count++;
                } else {
                    operands.add( obj );
                }
            }
        } catch( PDFParseException ex ) {
            LOGGER.warn( "Content stream of page " + (page.getPageIndex() + 1) + ": " + ex.getMessage() );
            status = ERROR;
        }
        // A paused run keeps its open q and marked content; the next call goes on where this one
        // stopped.
        if( status == RUNNING ) {
            status = PAUSED;
            return;
        }
        // Closing every q left open keeps the push and pop commands of the page balanced. This
        // also happens after stop() and after an error.
        while( !saved.isEmpty() ) {
            saved.pop();
            page.addCommand( new PDFPopCmd() );
        }
        // Ends open marked content, so the page's hidden count and the structure counts return to
        // their values before this content.
        while( !marked.isEmpty() ) {
            endMarkedContent();
        }
        // A form's parser shares the page, so only the parser of the page content finishes it.
        if( !nested ) {
            endStructure();
            page.finish();
        }
    }

    /**
     * Executes an operator with the operands read before it. Operators of features that are not supported yet, and
     * unknown operators, are ignored.
     *
     * @param operator the operator
     */
    private void execute( String operator ) {
        try {
            // Painting outside structure content, or inside an artifact, starts untagged content
            // once, before the commands of that operator. Only endUntagged allows the next start.
            if( structure != null && !marking.untagged && (marking.tagged == 0 || marking.artifacts > 0) && PAINTING.contains( operator ) ) {
                marking.untagged = true;
                page.addCommand( new PDFUntaggedContentCommand( true ) );
            }
            switch( operator ) {
                case "q":
                    // The clone is pushed so that Q restores this state.
                    saved.push( contentState.clone() );
                    page.addCommand( new PDFPushCmd() );
                    break;
                case "Q":
                    // A Q without q is ignored, so the page never gets more pops than pushes.
                    if( !saved.isEmpty() ) {
                        contentState = saved.pop();
                        page.addCommand( new PDFPopCmd() );
                    }
                    break;
                case "cm":
                    // numbers uses the last operands: "1 2 3 4 5 6 7 cm" uses 2 to 7.
                    float[] m = numbers( 6 );
                    if( m != null ) {
                        transform( new AffineTransform( m ) );
                    }
                    break;
                case "w":
                case "J":
                case "j":
                case "M":
                    float[] v = numbers( 1 );
                    if( v != null ) {
                        setStroke( operator, v[0], null );
                    }
                    break;
                case "d":
                    if( operands.size() >= 2 ) {
                        // Operand 0 is the dash array, operand 1 the phase.
                        setStroke( operator, operands.get( 1 ).getFloatValue(), operands.get( 0 ) );
                    }
                    break;
                case "gs":
                    setExtGState( resource( "ExtGState", name( 0 ) ) );
                    break;
                case "m":
                    float[] p = numbers( 2 );
                    if( p != null ) {
                        path.moveTo( p[0], p[1] );
                    }
                    break;
                case "l":
                    lineTo( numbers( 2 ) );
                    break;
                case "c":
                case "v":
                case "y":
                    curveTo( operator, numbers( operator.equals( "c" ) ? 6 : 4 ) );
                    break;
                case "re":
                    float[] r = numbers( 4 );
                    if( r != null ) {
                        path.append( new Rectangle2D.Float( r[0], r[1], r[2], r[3] ), false );
                    }
                    break;
                case "h":
                    closePath();
                    break;
                case "S":
                    paintPath( PDFShapeCmd.STROKE, Path2D.WIND_NON_ZERO );
                    break;
                case "s":
                    closePath();
                    paintPath( PDFShapeCmd.STROKE, Path2D.WIND_NON_ZERO );
                    break;
                case "f":
                case "F":
                    paintPath( PDFShapeCmd.FILL, Path2D.WIND_NON_ZERO );
                    break;
                case "f*":
                    paintPath( PDFShapeCmd.FILL, Path2D.WIND_EVEN_ODD );
                    break;
                case "B":
                    paintPath( PDFShapeCmd.BOTH, Path2D.WIND_NON_ZERO );
                    break;
                case "B*":
                    paintPath( PDFShapeCmd.BOTH, Path2D.WIND_EVEN_ODD );
                    break;
                case "b":
                    closePath();
                    paintPath( PDFShapeCmd.BOTH, Path2D.WIND_NON_ZERO );
                    break;
                case "b*":
                    closePath();
                    paintPath( PDFShapeCmd.BOTH, Path2D.WIND_EVEN_ODD );
                    break;
                case "n":
                    paintPath( 0, Path2D.WIND_NON_ZERO );
                    break;
                case "W":
                    clipRule = Path2D.WIND_NON_ZERO;
                    break;
                case "W*":
                    clipRule = Path2D.WIND_EVEN_ODD;
                    break;
                case "G":
                case "g":
                    setColor( operator.equals( "g" ), PDFColorSpace.getColorSpace( 1 ) );
                    break;
                case "RG":
                case "rg":
                    setColor( operator.equals( "rg" ), PDFColorSpace.getColorSpace( 3 ) );
                    break;
                case "K":
                case "k":
                    setColor( operator.equals( "k" ), PDFColorSpace.getColorSpace( 4 ) );
                    break;
                case "CS":
                case "cs":
                    setColorSpace( operator.equals( "cs" ) );
                    break;
                case "SC":
                case "SCN":
                    setColor( false, contentState.strokeSpace );
                    break;
                case "sc":
                case "scn":
                    setColor( true, contentState.fillSpace );
                    break;
                case "Do":
                    drawXObject( resource( "XObject", name( 0 ) ) );
                    break;
                case "BMC":
                case "BDC":
                    beginMarkedContent();
                    break;
                case "EMC":
                    endMarkedContent();
                    break;
                case "MP":
                case "DP":
                    break; // a marked-content point marks no content
                case "BI":
                    drawInlineImage();
                    break;
                case "sh":
                    paintShading( resource( "Shading", name( 0 ) ) );
                    break;
                case "BT":
                case "ET":
                case "Tc":
                case "Tw":
                case "Tz":
                case "TL":
                case "Tf":
                case "Tr":
                case "Ts":
                case "Td":
                case "TD":
                case "Tm":
                case "T*":
                case "Tj":
                case "TJ":
                case "'":
                case "\"":
                    textOperator( operator );
                    break;
                default:
                    // ri, i, d0, d1, BX, EX and unknown operators are ignored
            }
        } catch( PDFParseException | RuntimeException ex ) {
            LOGGER.warn( "Operator " + operator + " " + operands + " failed: " + ex );
        }
    }

    /**
     * Executes a text operator: the text object (BT, ET), the text state (Tc, Tw, Tz, TL, Tf, Tr, Ts), positioning
     * (Td, TD, Tm, T*) and showing (Tj, TJ, ', ").
     *
     * @param operator the operator
     * @throws PDFParseException if the font or a string can't be read
     */
    private void textOperator( String operator ) throws PDFParseException {
        PDFObject last = operands.isEmpty() ? null : operands.get( operands.size() - 1 );
        ParserListener listener = owner == null ? null : owner.getParserListener();
        PDFTextFormat text = contentState.text;
        // With too few operands numbers returns null. The exception that follows ends just this
        // operator in the catch of execute.
        switch( operator ) {
            case "BT":
                text.begin();
                break;
            case "ET":
                Shape clip = text.end();
                if( clip != null ) {
                    // A clip collected by text render modes that clip applies at ET.
                    page.addCommand( new PDFShapeCmd( clip, PDFShapeCmd.CLIP, true, -1 ) );
                }
                break;
            case "Tc":
                text.setCharSpacing( numbers( 1 )[0] );
                break;
            case "Tw":
                text.setWordSpacing( numbers( 1 )[0] );
                break;
            case "Tz":
                text.setHorizontalScaling( numbers( 1 )[0] );
                break;
            case "TL":
                text.setLeading( numbers( 1 )[0] );
                break;
            case "Tf":
                PDFObject font = resource( "Font", name( 0 ) );
                // A missing font resource leaves the font as it is. The size is the last operand.
                if( font != null ) {
                    text.setFont( PDFFont.getFont( font, null, resources, owner == null ? null : owner.getDecrypter(), null, cache, null ),
                                  numbers( 1 )[0] );
                }
                break;
            case "Tr":
                text.setRenderMode( (int)numbers( 1 )[0] );
                break;
            case "Ts":
                text.setRise( numbers( 1 )[0] );
                break;
            case "TD":
                // numbers takes the last operand, ty, so "0 -14 TD" sets the leading to 14.
                text.setLeading( -numbers( 1 )[0] );
                // fall through: TD moves like Td
            case "Td":
                float[] offset = numbers( 2 );
                text.moveLine( offset[0], offset[1] );
                break;
            case "Tm":
                float[] m = numbers( 6 );
                text.setMatrix( new double[] { m[0], m[1], m[2], m[3], m[4], m[5] } );
                break;
            case "T*":
                text.nextLine();
                break;
            case "\"":
                // " has the operands aw ac string: word spacing first, then char spacing, and the
                // string last.
                text.setWordSpacing( operands.get( 0 ).getFloatValue() );
                text.setCharSpacing( operands.get( 1 ).getFloatValue() );
                // fall through: " shows like '
            case "'":
                text.nextLine();
                // fall through
            case "Tj":
                text.showText( new PDFObject[] { last }, page, listener );
                break;
            case "TJ":
                text.showText( last.getArray(), page, listener );
                break;
            default:
        }
    }

    /**
     * Returns the last numeric operands.
     *
     * @param count the number of operands
     * @return their values, null if there are fewer operands
     */
    private float[] numbers( int count ) {
        int size = operands.size();
        if( size < count ) {
            return null;
        }
        float[] values = new float[count];
        for( int i = 0; i < count; i++ ) {
            // The last count operands, so extra leading operands are ignored.
            values[i] = operands.get( size - count + i ).getFloatValue();
        }
        return values;
    }

    /**
     * Returns an operand as name.
     *
     * @param index the index of the operand
     * @return the name, null if there is no such operand
     */
    private String name( int index ) {
        return index < operands.size() ? operands.get( index ).getStringValue() : null;
    }

    /**
     * Looks up a named resource.
     *
     * @param category the resource category, for example "XObject"
     * @param name the name of the resource
     * @return the resource, null if it does not exist
     * @throws PDFParseException if it can't be read
     */
    private PDFObject resource( String category, String name ) throws PDFParseException {
        PDFObject dict = resources.get( category );
        return dict == null || name == null ? null : dict.getDictRef( name );
    }

    private void lineTo( float[] p ) {
        if( p == null ) {
            return;
        }
        // Without a current point, l starts a new subpath at its point.
        if( path.getCurrentPoint() == null ) {
            path.moveTo( p[0], p[1] );
        } else {
            path.lineTo( p[0], p[1] );
        }
    }

    /**
     * Appends a Bézier curve: c with both control points, v with the current point as first and y with the end point
     * as second control point.
     */
    private void curveTo( String operator, float[] p ) {
        Point2D current = path.getCurrentPoint();
        // Without a current point the curve is dropped.
        if( p == null || current == null ) {
            return;
        }
        switch( operator ) {
            case "c":
                path.curveTo( p[0], p[1], p[2], p[3], p[4], p[5] );
                break;
            case "v":
                path.curveTo( current.getX(), current.getY(), p[0], p[1], p[2], p[3] );
                break;
            default:
                // y: the end point doubles as the second control point.
                path.curveTo( p[0], p[1], p[2], p[3], p[2], p[3] );
        }
    }

    private void closePath() {
        // h without a current point does nothing.
        if( path.getCurrentPoint() != null ) {
            path.closePath();
        }
    }

    /**
     * Ends the current path: paints it and applies a pending W or W*.
     *
     * @param style FILL, STROKE, BOTH or 0 of {@link PDFShapeCmd}
     * @param windingRule the winding rule for filling
     */
    private void paintPath( int style, int windingRule ) {
        Path2D shape = path;
        shape.setWindingRule( windingRule );
        Path2D clip = null;
        // A pending W or W* clips with a copy of the path under its own rule, while the painted
        // shape uses the rule of the painting operator. With n (style 0) only the clip is added.
        if( clipRule >= 0 ) {
            clip = new Path2D.Double( path );
            clip.setWindingRule( clipRule );
            style |= PDFShapeCmd.CLIP;
        }
        if( style != 0 ) {
            page.addCommand( new PDFShapeCmd( shape, clip, style, false, -1 ) );
        }
        // A new path, because the command keeps the old path object.
        path = new Path2D.Double();
        clipRule = -1;
    }

    /**
     * Changes one parameter of the stroke.
     *
     * @param param the operator (w, J, j, M, d) or ExtGState key (LW, LC, LJ, ML, D)
     * @param value the value; for a dash pattern its phase
     * @param dash the dash array for d and D
     */
    private void setStroke( String param, float value, PDFObject dash ) {
        BasicStroke s = contentState.stroke;
        float width = s.getLineWidth();
        int cap = s.getEndCap();
        int join = s.getLineJoin();
        float miterLimit = s.getMiterLimit();
        float[] dashArray = s.getDashArray();
        float phase = s.getDashPhase();
        switch( param ) {
            case "w":
            case "LW":
                // BasicStroke rejects a negative width, so the width is clamped at 0.
                width = Math.max( 0, value );
                break;
            case "J":
            case "LC": // the PDF numbers of caps and joins are those of BasicStroke
                cap = Math.max( 0, Math.min( 2, (int)value ) );
                break;
            case "j":
            case "LJ":
                join = Math.max( 0, Math.min( 2, (int)value ) );
                break;
            case "M":
            case "ML":
                // BasicStroke rejects a miter limit below 1.
                miterLimit = Math.max( 1, value );
                break;
            default:
                dashArray = floats( dash );
                float length = 0;
                for( float d : dashArray ) {
                    // A negative entry makes the length NaN, and NaN > 0 is false. Such an array
                    // gives a solid line, as an all-zero one does; BasicStroke would reject both.
                    length += d < 0 ? Float.NaN : d;
                }
                if( length > 0 ) {
                    // The phase is brought into 0 to length. With dash [3 2] and phase -1, the
                    // length is 5 and the phase 4.
                    phase = (value % length + length) % length;
                } else {
                    dashArray = null; // empty or invalid: a solid line
                    phase = 0;
                }
        }
        // BasicStroke is immutable, so every change builds a new one that keeps the other values.
        contentState.stroke = new BasicStroke( width, cap, join, miterLimit, dashArray, phase );
        page.addCommand( new PDFStrokeCmd( contentState.stroke ) );
    }

    /**
     * Applies the entries of an ExtGState dictionary (the operator gs).
     *
     * @param gs the dictionary, null if it is missing
     * @throws PDFParseException if an entry can't be read
     */
    private void setExtGState( PDFObject gs ) throws PDFParseException {
        if( gs == null ) {
            return;
        }
        PDFCompositeCmd composite = new PDFCompositeCmd( owner == null ? null : owner.getFileName() );
        boolean transparency = false;
        for( Map.Entry<String, PDFObject> entry : gs.getDictionary().entrySet() ) {
            PDFObject value = entry.getValue().dereference();
            switch( entry.getKey() ) {
                case "LW":
                case "LC":
                case "LJ":
                case "ML":
                    setStroke( entry.getKey(), value.getFloatValue(), null );
                    break;
                case "D":
                    PDFObject[] dash = value.getArray();
                    // /D is [dashArray phase]; any other form is ignored.
                    if( dash.length == 2 ) {
                        setStroke( "D", dash[1].getFloatValue(), dash[0] );
                    }
                    break;
                case "CA":
                    composite.setAlphaStroke( value.getFloatValue() );
                    transparency = true;
                    break;
                case "ca":
                    composite.setAlphaFill( value.getFloatValue() );
                    transparency = true;
                    break;
                case "BM":
                    contentState.blendMode = blendMode( value );
                    transparency = true;
                    break;
                case "SMask":
                    // A name such as /None gives no mask.
                    composite.setPdfsMask( value.getType() == PDFObject.DICTIONARY ? softMask( value ) : null );
                    transparency = true;
                    break;
                default:
                    // other entries are not supported
            }
        }
        // All transparency entries of one gs go into one command, and only if there was one. The
        // command carries the blend mode of the state, also when only an alpha changed.
        if( transparency ) {
            composite.setBlendingMode( contentState.blendMode );
            page.addCommand( composite );
        }
    }

    /**
     * Returns the blend mode of a /BM entry: a name, or an array of names of which the first known one counts.
     *
     * @param bm the entry
     * @return the blend mode, NORMAL if none is known (as for /Compatible)
     */
    private static BlendComposite.BlendingMode blendMode( PDFObject bm ) {
        for( PDFObject name : bm.getArray() ) {
            // A camel-case name becomes the name of an enum constant: ColorDodge gives
            // COLOR_DODGE.
            String constant = name.getStringValue().replaceAll( "(?<=[a-z])(?=[A-Z])", "_" ).toUpperCase( Locale.ROOT );
            for( BlendComposite.BlendingMode mode : BlendComposite.BlendingMode.values() ) {
                if( mode.name().equals( constant ) ) {
                    return mode;
                }
            }
        }
        return BlendComposite.BlendingMode.NORMAL;
    }

    /**
     * Reads a soft mask dictionary. The commands of its group /G start with the mapping from the current user space
     * onto the mask image, which has the size of the page's box at the scale of the renderer's page size.
     *
     * @param mask the dictionary with /S (/Alpha or /Luminosity), /G, /BC and /TR
     * @return the mask, null without /G
     * @throws PDFParseException if the group can't be read
     */
    private PDFSMask softMask( PDFObject mask ) throws PDFParseException {
        PDFObject form = mask.getDictRef( "G" );
        if( form == null ) {
            return null;
        }
        Rectangle2D box = page.getBBox();
        // The transform at gs time fixes where the mask lies, also after later cm.
        AffineTransform ctm = contentState.ctm;
        PDFPage maskPage = new PDFPage( page.getPageIndex(), box, 0, null, null, null );
        maskPage.addCommand( new PDFCmd() {
            @Override
            public void execute( PDFRenderer renderer ) {
                Rectangle2D size = renderer.getPageSize();
                AffineTransform xform = renderer.getTransform();
                // Maps the page box onto the mask image. A 612 by 792 box at a page size of 1224
                // by 1584 scales by 2, and the box origin goes to 0.
                xform.scale( size.getWidth() / box.getWidth(), size.getHeight() / box.getHeight() );
                xform.translate( -box.getX(), -box.getY() );
                xform.concatenate( ctm );
                renderer.getCurrentState().setXform( xform );
            }
        } );
        // Empty content: only the group form is parsed. Sharing forms keeps the guard against
        // self-drawing forms across the mask.
        PDFParser parser = new PDFParser( maskPage, new byte[0], resources, cache, owner );
        parser.contentState.ctm = ctm;
        parser.forms = forms;
        parser.drawForm( form );
        List<PDFCmd> cmds = new ArrayList<>();
        for( int i = 0; i < maskPage.getCommandCount(); i++ ) {
            cmds.add( maskPage.getCommand( i ) );
        }
        PDFObject type = mask.getDictRef( "S" );
        boolean alpha = type != null && "Alpha".equals( type.getStringValue() );
        PDFObject tr = mask.getDictRef( "TR" );
        // A /TR name gives no transfer function.
        PDFFunction transfer = tr == null || tr.getType() == PDFObject.NAME ? null
                        : PDFFunction.getFunction( tr, owner == null ? null : owner.getDecrypter(), null );
        // The ctm is part of the key, so the same group under another transform gets a mask of its
        // own.
        String keyBase = "SMask_" + form.getRefValue() + "_" + alpha + "_" + ctm.hashCode();
        return new PDFSMask( cmds, alpha, cache, box, PDFFunction.toFloats( mask.getDictRef( "BC" ) ), keyBase, transfer );
    }

    /**
     * Reads the /Group of a form XObject.
     *
     * @param dict the group attributes dictionary, can be null
     * @param formResources the resources of the form, for a named /CS
     * @return the transparency group, null if the form has none
     * @throws PDFParseException if the colour space can't be read
     */
    private static PDFGroup group( PDFObject dict, Map<String, PDFObject> formResources ) throws PDFParseException {
        PDFObject type = dict == null ? null : dict.getDictRef( "S" );
        if( type == null || !"Transparency".equals( type.getStringValue() ) ) {
            return null;
        }
        PDFGroup group = new PDFGroup();
        PDFObject isolated = dict.getDictRef( "I" );
        PDFObject knockout = dict.getDictRef( "K" );
        PDFObject cs = dict.getDictRef( "CS" );
        group.setIsolated( isolated != null && isolated.getBooleanValue() );
        group.setKnockout( knockout != null && knockout.getBooleanValue() );
        if( cs != null ) {
            group.setColorspace( PDFColorSpace.getColorSpace( cs, formResources ) );
        }
        return group;
    }

    /**
     * Concatenates a matrix to the current transform (the operator cm and the /Matrix of a form).
     *
     * @param matrix the matrix
     */
    private void transform( AffineTransform matrix ) {
        page.addCommand( new PDFTransformCmd( matrix ) );
        // Copied before concatenating, so a ContentState saved by q keeps its own ctm.
        contentState.ctm = new AffineTransform( contentState.ctm );
        contentState.ctm.concatenate( matrix );
    }

    /**
     * Sets the fill or stroke colour from the numeric operands, in the given colour space.
     *
     * @param fill true for the fill colour, false for the stroke colour
     * @param space the colour space
     */
    private void setColor( boolean fill, PDFColorSpace space ) throws PDFParseException {
        // A trailing name selects a pattern; numbers before it are not used here.
        if( !operands.isEmpty() && operands.get( operands.size() - 1 ).type == PDFObject.NAME ) {
            setPattern( fill, resource( "Pattern", name( operands.size() - 1 ) ) );
            return;
        }
        // The last n numbers, where n comes from the colour space.
        float[] components = numbers( space.getNumComponents() );
        if( components != null ) {
            setColor( fill, space, components );
        }
    }

    private void setColor( boolean fill, PDFColorSpace space, float[] components ) {
        PDFPaint paint = PDFPaint.getPaint( space.toColor( components ) );
        if( fill ) {
            // g, rg and k set the space as well, so a later sc or scn reads its components in that
            // space.
            contentState.fillSpace = space;
            page.addCommand( new PDFFillPaintCmd( paint ) );
        } else {
            contentState.strokeSpace = space;
            page.addCommand( new PDFStrokePaintCmd( paint ) );
        }
    }

    /**
     * Sets the fill or stroke colour space (the operators cs and CS) and its initial colour.
     *
     * @param fill true for the fill colour space
     * @throws PDFParseException if the colour space can't be read
     */
    private void setColorSpace( boolean fill ) throws PDFParseException {
        if( !operands.isEmpty() ) {
            PDFColorSpace space = PDFColorSpace.getColorSpace( operands.get( 0 ), resources );
            // Selecting a space also sets its initial colour.
            setColor( fill, space, space.getDefaultComponents() );
        }
    }

    // ---- shadings: the operator sh, and shading patterns that scn and SCN select ----

    /**
     * Paints a shading over the current clip, in the current user space (the operator sh).
     *
     * @param shading the shading, null if it is missing
     * @throws PDFParseException if the shading is invalid
     */
    private void paintShading( PDFObject shading ) throws PDFParseException {
        // An identity transform: the shading is placed by the transforms already in the command
        // stream.
        PDFShader shader = shading == null ? null : PDFShader.getShader( shading, resources, new AffineTransform() );
        if( shader != null ) {
            page.addCommand( new PDFShadingCmd( shader ) );
        }
    }

    /**
     * Sets a pattern as the fill or stroke paint (scn and SCN with a pattern name).
     *
     * @param fill true for the fill paint, false for the stroke paint
     * @param pattern the pattern, null if it is missing
     * @throws PDFParseException if the pattern is invalid
     */
    private void setPattern( boolean fill, PDFObject pattern ) throws PDFParseException {
        if( pattern != null ) {
            AffineTransform ctm = new AffineTransform( contentState.ctm );
            try {
                // Patterns lie in the default space of the content that uses them; for a form this
                // is its space after /Matrix. The pattern gets the CTM relative to that space. If
                // the form's space can't be inverted, the paint stays unchanged.
                ctm.preConcatenate( patternSpace.createInverse() );
            } catch( NoninvertibleTransformException e ) {
                return;
            }
            PDFPaint paint = ShadingPatternPaint.getPaint( pattern, resources, ctm );
            page.addCommand( fill ? new PDFFillPaintCmd( paint ) : new PDFStrokePaintCmd( paint ) );
        }
    }

    /**
     * Starts a marked-content sequence (BMC tag, BDC tag properties). The properties come inline or by name from the
     * /Properties resources. Optional content (tag /OC) that is off hides the commands up to its EMC. With a structure
     * tree, an /MCID switches to its structure element, and an /Artifact is untagged content.
     *
     * @throws PDFParseException if the properties can't be read
     */
    private void beginMarkedContent() throws PDFParseException {
        PDFObject properties = operands.size() > 1 ? operands.get( 1 ) : null;
        if( properties != null && properties.getType() == PDFObject.NAME ) {
            properties = resource( "Properties", properties.getStringValue() );
        }
        // Only the tag /OC with properties that are off hides content.
        boolean hidden = "OC".equals( name( 0 ) ) && properties != null && !OCG.isVisible( properties );
        PDFObject mcid = structure != null && properties != null ? properties.getDictRef( "MCID" ) : null;
        MarkedContent sequence = new MarkedContent( hidden, mcid != null, "Artifact".equals( name( 0 ) ) );
        // Every BMC and BDC is pushed, also those that neither hide nor tag, so each EMC pops its
        // own sequence.
        marked.push( sequence );
        if( hidden ) {
            page.hideContent( true );
        }
        if( structure != null ) {
            marking.tagged += sequence.tagged() ? 1 : 0;
            marking.artifacts += sequence.artifact() ? 1 : 0;
            // Inside an artifact an /MCID switches no structure element.
            if( sequence.tagged() && marking.artifacts == 0 ) {
                endUntagged();
                int pageIndex = page.getPageIndex();
                addSwitch( structure.getSwitchCommand( structure.getNodeForMCID( mcid.getIntValue(), pageIndex ), pageIndex ) );
            }
        }
    }

    /**
     * Ends the innermost marked-content sequence (EMC).
     */
    private void endMarkedContent() {
        // An EMC without an open sequence is ignored.
        MarkedContent sequence = marked.poll();
        if( sequence != null && sequence.hidden() ) {
            page.hideContent( false );
        }
        if( sequence != null && structure != null ) {
            marking.tagged -= sequence.tagged() ? 1 : 0;
            marking.artifacts -= sequence.artifact() ? 1 : 0;
            // Back in structure content outside of artifacts, open untagged content ends.
            if( marking.tagged > 0 && marking.artifacts == 0 ) {
                endUntagged();
            }
        }
    }

    /**
     * Reads the structure tree for a listener that reads it, and starts the page in it.
     */
    private void startStructure() {
        try {
            // owner must not be null here. If the tree can't be read, the page is parsed without
            // structure.
            structure = owner.getStructureTreeHandler();
            if( structure != null ) {
                structure.startPage( page.getPageObject() );
            }
        } catch( PDFParseException ex ) {
            LOGGER.warn( "The structure tree can't be read: " + ex.getMessage() );
            structure = null;
        }
    }

    /**
     * Ends the untagged content and the structure elements that are open at the end of the page.
     */
    private void endStructure() {
        if( structure != null ) {
            endUntagged();
            // Switching to no element closes the elements still open at the end of the page.
            addSwitch( structure.getSwitchCommand( null, page.getPageIndex() ) );
        }
    }

    private void endUntagged() {
        if( marking.untagged ) {
            marking.untagged = false;
            page.addCommand( new PDFUntaggedContentCommand( false ) );
        }
    }

    private void addSwitch( PDFSwitchStructureElement cmd ) {
        if( cmd != null ) {
            page.addCommand( cmd );
        }
    }

    /**
     * Draws an XObject (the operator Do), unless its optional content /OC is off.
     *
     * @param xobject the XObject, null if it is missing
     * @throws PDFParseException if it can't be read
     */
    private void drawXObject( PDFObject xobject ) throws PDFParseException {
        PDFObject oc = xobject == null ? null : xobject.getDictRef( "OC" );
        // The /OC test comes first, so hidden forms and images add nothing. Subtypes other than
        // Form and Image are ignored.
        if( oc != null && !OCG.isVisible( oc ) ) {
            return;
        }
        PDFObject subtype = xobject == null ? null : xobject.getDictRef( "Subtype" );
        if( subtype != null && "Form".equals( subtype.getStringValue() ) ) {
            drawForm( xobject );
        } else if( subtype != null && "Image".equals( subtype.getStringValue() ) ) {
            drawImage( xobject );
        }
    }

    /**
     * Adds an image; one that is not supported is left out.
     *
     * @param stream the image XObject or inline image
     * @throws PDFParseException if the image can't be read
     */
    private void drawImage( PDFObject stream ) throws PDFParseException {
        PDFImage image = PDFImage.createImage( stream, resources );
        if( image != null ) {
            page.addCommand( new PDFImageCmd( image, false ) );
        }
    }

    /**
     * Adds the commands of a form XObject: its /Matrix, its /BBox as clip and its content with its own resources (or
     * those of the current content), within PDFPushFormCmd and PDFPopFormCmd. A form that draws itself is skipped.
     *
     * @param form the form
     * @throws PDFParseException if the form can't be read
     */
    private void drawForm( PDFObject form ) throws PDFParseException {
        PDFXref ref = form.getRefValue();
        // The shared set of references guards against a form that draws itself, directly or
        // through other forms. A form without a reference is not in the set.
        if( form.getType() != PDFObject.STREAM || (ref != null && !forms.add( ref )) ) {
            return;
        }
        try {
            PDFObject res = form.getDictRef( "Resources" );
            PDFParser parser = new PDFParser( page, form.getStream(), res == null ? resources : res.getDictionary(), cache, owner );
            // The form starts from a copy of the current state, so its changes don't reach the
            // caller.
            parser.contentState = contentState.clone();
            parser.forms = forms;
            parser.nested = true;
            // Sharing structure and marking lets untagged content and the open counts span the
            // page and its forms.
            parser.structure = structure;
            parser.marking = marking;
            PDFGroup group = group( form.getDictRef( "Group" ), parser.resources );
            if( group != null ) {
                parser.contentState.blendMode = BlendComposite.BlendingMode.NORMAL; // a group starts with Normal
            }
            float[] matrix = floats( form.getDictRef( "Matrix" ) );
            float[] bbox = floats( form.getDictRef( "BBox" ) );
            if( structure != null ) {
                structure.pushContentContext( form );
            }
            // The push comes before the /Matrix so that the pop after the content undoes it.
            page.addCommand( new PDFPushFormCmd( group ) );
            if( matrix.length == 6 ) {
                parser.transform( new AffineTransform( matrix ) );
            }
            // Set after /Matrix, so patterns inside the form are placed in the form's space.
            parser.patternSpace = parser.contentState.ctm; // patterns of the form are placed in its space
            if( bbox.length == 4 ) {
                // /BBox is [x1 y1 x2 y2] in form space: [0 0 100 50] gives a 100 by 50 clip at the
                // origin.
                page.addCommand( new PDFClipCommand( new Rectangle2D.Float( bbox[0], bbox[1], bbox[2] - bbox[0], bbox[3] - bbox[1] ) ) );
            }
            // nested is true, so this closes only the form's own open q and marked content and
            // does not finish the page.
            parser.go( true );
            if( structure != null ) {
                structure.popContentContext();
            }
            page.addCommand( new PDFPopFormCmd() );
        } finally {
            // Removed again when done, so the same form can be drawn again later in the content.
            forms.remove( ref );
        }
    }

    /**
     * Returns the numbers of an array.
     *
     * @param array the array, can be null
     * @return the values, empty for null
     */
    private static float[] floats( PDFObject array ) {
        PDFObject[] values = array == null ? new PDFObject[0] : array.getArray();
        float[] result = new float[values.length];
        for( int i = 0; i < values.length; i++ ) {
            result[i] = values[i].getFloatValue();
        }
        return result;
    }

    /**
     * Draws an inline image: its dictionary up to ID, with the abbreviated keys, then its data up to EI between white
     * space (or the end).
     *
     * @throws PDFParseException if the dictionary is broken or the image can't be read
     */
    private void drawInlineImage() throws PDFParseException {
        Map<String, PDFObject> dict = new LinkedHashMap<>();
        // Key and value pairs up to the keyword ID. A missing value, or ID in place of a value,
        // ends the dictionary.
        for( PDFObject key = readObject(); key != null && !key.isKeyword( "ID" ); key = readObject() ) {
            PDFObject value = readObject();
            if( value == null || value.isKeyword( "ID" ) ) {
                break;
            }
            if( key.type == PDFObject.NAME ) {
                // Abbreviated keys get their full names, as /W becomes /Width. Other keys and all
                // values stay as written.
                dict.put( INLINE_KEYS.getOrDefault( key.getStringValue(), key.getStringValue() ), value );
            }
        }
        // One white-space byte after ID separates it from the data and is not part of the data.
        int prev = read(); // the white space after ID
        int start = buf.position();
        int end = buf.limit();
        for( int c = read(); c >= 0; prev = c, c = read() ) {
            if( c == 'E' && PDFFile.isWhiteSpace( (byte)prev ) ) {
                int mark = buf.position();
                if( read() == 'I' ) {
                    int next = read();
                    if( next < 0 || PDFFile.isWhiteSpace( (byte)next ) || PDFFile.isDelimiter( (byte)next ) ) {
                        // The char after EI is put back, so the parser goes on right after the
                        // operator.
                        unread( next );
                        // mark is the position after the E, so mark - 2 is the white space before
                        // it, and neither goes into the data. With the white space at 150 and E at
                        // 151, mark is 152 and the data ends at 150. Math.max keeps the length at
                        // zero when EI directly follows the white space after ID.
                        end = Math.max( start, mark - 2 ); // the white space before EI is not data
                        break;
                    }
                }
                // Not EI: the scan goes on from the char after the E.
                buf.position( mark );
            }
        }
        IDataBuffer data = buf.duplicate();
        data.position( start );
        data = data.slice();
        data.limit( end - start );
        drawImage( new PDFObject( dict, data, owner ) );
    }
}

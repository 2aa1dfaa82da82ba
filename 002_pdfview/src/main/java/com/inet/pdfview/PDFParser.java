package com.inet.pdfview;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.error.PDFParseException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads PDF objects from a data buffer: the tokens of the PDF syntax with their delimiters and comments, and the
 * objects they form. In a file it also reads references {@code n g R}, indirect objects {@code n g obj … endobj} and
 * streams; in a content stream the operators come as KEYWORD objects.
 */
public class PDFParser {

    /** The logger of the PDF viewer. */
    public static final Logger LOGGER = LogManager.getLogger( "PDFView" );

    private static final byte[] ENDSTREAM = "endstream".getBytes( StandardCharsets.ISO_8859_1 );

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
        return buf.hasRemaining() ? buf.get() & 0xFF : -1;
    }

    private void unread( int c ) {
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
                c = read();
                if( c == '<' ) {
                    return readDictionary();
                }
                unread( c );
                return new PDFObject( PDFObject.STRING, readHexString(), owner );
            case '>':
                c = read();
                if( c == '>' ) {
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
            int gen = readUnsignedInt();
            if( gen >= 0 && skipSpace() == 'R' ) {
                c = read();
                unread( c );
                if( !isRegular( c ) ) {
                    return new PDFObject( PDFObject.INDIRECT, new PDFXref( (int)value, gen ), owner );
                }
            }
            buf.position( mark );
        }
        return new PDFObject( PDFObject.NUMBER, negative ? -value : value, owner );
    }

    private String readName() {
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        int c = read();
        for( ; isRegular( c ); c = read() ) {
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
        return new String( name.toByteArray(), StandardCharsets.ISO_8859_1 );
    }

    private byte[] readLiteralString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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
                    case '\r': // line continuation
                        c = read();
                        if( c != '\n' ) {
                            unread( c );
                        }
                        continue;
                    case '\n':
                        continue;
                    default:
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
            if( key.type != PDFObject.NAME ) {
                continue; // not a key: skip it
            }
            PDFObject value = readNested();
            if( value.isKeyword( ">>" ) ) {
                break;
            }
            dict.put( key.getStringValue(), value );
        }
        if( fileSyntax ) {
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
        if( length >= 0 && length <= buf.limit() - start ) {
            buf.position( start + length );
            if( "endstream".equals( readKeyword() ) ) {
                end = start + length;
            }
        }
        if( end < 0 ) {
            int found = indexOf( ENDSTREAM, start );
            end = found < 0 ? buf.limit() : found;
            buf.position( found < 0 ? end : end + ENDSTREAM.length );
            if( end > start && buf.get( end - 1 ) == '\n' ) {
                end--;
            }
            if( end > start && buf.get( end - 1 ) == '\r' ) {
                end--;
            }
        }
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
        if( id < 0 || gen < 0 || !"obj".equals( readKeyword() ) ) {
            return null;
        }
        PDFObject obj = readObject();
        if( obj == null ) {
            throw new PDFParseException( "Unexpected end of data in object " + id );
        }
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
        IDataBuffer data = buf.duplicate();
        byte[] chunk = new byte[0x10000];
        for( int pos = from; pos + pattern.length <= data.limit(); pos += chunk.length - pattern.length + 1 ) {
            int len = Math.min( chunk.length, data.limit() - pos );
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
}

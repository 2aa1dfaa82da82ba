package com.inet.pdfview;

import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decode.PDFStreamDecoder;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.decrypt.PDFDecrypter.DecryptionException;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.FontCache;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of a PDF file: null, boolean, number, string, name, array, dictionary, stream, an indirect reference
 * that is resolved lazily through its file, or a keyword of a content stream.
 */
public class PDFObject {

    /** Type of an indirect reference ({@code n g R}). */
    public static final int INDIRECT   = 0;

    /** Type of a boolean. */
    public static final int BOOLEAN    = 1;

    /** Type of an integer or real number. */
    public static final int NUMBER     = 2;

    /** Type of a literal or hexadecimal string. */
    public static final int STRING     = 3;

    /** Type of a name. */
    public static final int NAME       = 4;

    /** Type of an array. */
    public static final int ARRAY      = 5;

    /** Type of a dictionary. */
    public static final int DICTIONARY = 6;

    /** Type of a stream: a dictionary plus data. */
    public static final int STREAM     = 7;

    /** Type of the null object. */
    public static final int NULL       = 8;

    /** Type of a keyword, for example an operator of a content stream. */
    public static final int KEYWORD    = 9;

    /**
     * This is the raw type; an INDIRECT object is not resolved here, while getType resolves it.
     */
    final int               type;

    /** Boolean, Double, byte[], String (name, keyword), PDFObject[] or Map&lt;String, PDFObject&gt; (dictionary, stream) */
    private Object          value;

    private final PDFFile   owner;

    /** The target of an indirect reference, or the reference under which a resolved object was read */
    private PDFXref         ref;

    /** The undecoded, still encrypted data of a stream */
    private IDataBuffer     rawStream;

    /** The decoded data of a stream, if kept */
    private byte[]          decodedStream;

    /**
     * Creates a dictionary.
     *
     * @param dict the entries: the names (String without '/') and their PDFObject values
     * @param owner the file the dictionary belongs to, can be null
     */
    public PDFObject( HashMap<Object, Object> dict, PDFFile owner ) {
        // Keys become strings through toString. A value that is not a PDFObject throws
        // ClassCastException.
        this( DICTIONARY, new LinkedHashMap<String, PDFObject>(), owner );
        dict.forEach( ( key, val ) -> dict().put( key.toString(), (PDFObject)val ) );
    }

    /**
     * Creates an object.
     *
     * @param type the type constant
     * @param value the value as described at the field; a PDFXref for INDIRECT
     * @param owner the file, can be null
     */
    PDFObject( int type, Object value, PDFFile owner ) {
        this.type = type;
        this.value = value;
        this.owner = owner;
        if( type == INDIRECT ) {
            // For a reference, value and ref both hold the same PDFXref.
            ref = (PDFXref)value;
        }
    }

    /**
     * Creates a stream.
     *
     * @param dict the stream dictionary
     * @param rawStream the undecoded data
     * @param owner the file
     */
    PDFObject( Map<String, PDFObject> dict, IDataBuffer rawStream, PDFFile owner ) {
        this( STREAM, dict, owner );
        this.rawStream = rawStream;
    }

    /**
     * Returns the type of the object, after resolving an indirect reference.
     *
     * @return one of the type constants
     * @throws PDFParseException if the referenced object can't be read
     */
    public int getType() throws PDFParseException {
        return dereference().type;
    }

    /**
     * Resolves an indirect reference. Other objects return themselves.
     *
     * @return the referenced object, a null object if it does not exist
     * @throws PDFParseException if the referenced object can't be read
     */
    public PDFObject dereference() throws PDFParseException {
        if( type != INDIRECT ) {
            return this;
        }
        // Nothing is cached here; each call asks the owner again. A missing object gives a fresh
        // null object.
        PDFObject obj = owner == null ? null : owner.getObject( ref );
        return obj != null ? obj : new PDFObject( NULL, null, owner );
    }

    /**
     * Resolves the object for the value getters; an object that can't be read counts as null.
     *
     * @return the resolved object
     */
    private PDFObject resolved() {
        // The value getters must not throw, so a read error is logged and treated as a null
        // object.
        try {
            return dereference();
        } catch( PDFParseException ex ) {
            PDFParser.LOGGER.error( ex );
            return new PDFObject( NULL, null, owner );
        }
    }

    /**
     * Tells whether this is the given keyword, without resolving a reference.
     *
     * @param word the keyword
     * @return true if it is
     */
    boolean isKeyword( String word ) {
        // word must not be null.
        return type == KEYWORD && word.equals( value );
    }

    /**
     * Returns the reference: the target of an indirect reference, or the reference that a resolved object was read
     * under.
     *
     * @return the reference, null for direct objects
     */
    public PDFXref getRefValue() {
        return ref;
    }

    /**
     * Sets the reference under which this object was read.
     *
     * @param ref the reference
     */
    void setRefValue( PDFXref ref ) {
        this.ref = ref;
    }

    /**
     * Returns the value of a dictionary or stream entry.
     *
     * @param key the name without '/'
     * @return the resolved value, or null if missing, null or this is no dictionary
     * @throws PDFParseException if the referenced object can't be read
     */
    public PDFObject getDictRef( String key ) throws PDFParseException {
        PDFObject obj = dereference();
        // A Map value covers both DICTIONARY and STREAM.
        if( !(obj.value instanceof Map) ) {
            return null;
        }
        PDFObject val = obj.dict().get( key );
        if( val == null ) {
            return null;
        }
        val = val.dereference();
        // An entry whose value is the null object counts as missing, as in PDF.
        return val.type == NULL ? null : val;
    }

    /**
     * Returns the entries of a dictionary or stream dictionary. The values are not resolved.
     *
     * @return the entries, empty if this is no dictionary
     */
    public Map<String, PDFObject> getDictionary() {
        PDFObject obj = resolved();
        // For a dictionary this is the live map, so changes to it change this object. The empty
        // map cannot be changed.
        return obj.value instanceof Map ? obj.dict() : Collections.emptyMap();
    }

    /**
     * Returns the names of the entries of a dictionary or stream dictionary.
     *
     * @return the keys as String
     */
    public Iterator<?> getDictKeys() {
        return getDictionary().keySet().iterator();
    }

    @SuppressWarnings( "unchecked" )
    private Map<String, PDFObject> dict() {
        return (Map<String, PDFObject>)value;
    }

    /**
     * Returns the elements of an array. They are not resolved.
     *
     * @return the elements; a one-element array of this object if it is no array
     */
    public PDFObject[] getArray() {
        PDFObject obj = resolved();
        // A lone object acts as a one-element array, so callers can treat a single value and an
        // array alike.
        return obj.type == ARRAY ? (PDFObject[])obj.value : new PDFObject[] { obj };
    }

    /**
     * Returns a number as int (truncated).
     *
     * @return the value, 0 if this is no number
     */
    public int getIntValue() {
        // The cast truncates toward 0: 2.9 gives 2 and -2.9 gives -2. Values beyond int clamp to
        // Integer.MIN_VALUE or MAX_VALUE.
        return (int)getDoubleValue();
    }

    /**
     * Returns a number as float.
     *
     * @return the value, 0 if this is no number
     */
    public float getFloatValue() {
        return (float)getDoubleValue();
    }

    /**
     * Returns a number as double.
     *
     * @return the value, 0 if this is no number
     */
    public double getDoubleValue() {
        // Numbers are held only as Double.
        return resolved().value instanceof Double num ? num : 0;
    }

    /**
     * Returns a boolean.
     *
     * @return the value, false if this is no boolean
     */
    public boolean getBooleanValue() {
        return resolved().value instanceof Boolean bool && bool;
    }

    /**
     * Returns the text of a name (without '/'), a keyword or a string. A string is read as UTF-16BE if it starts with
     * FE FF, as UTF-8 if it starts with EF BB BF, else each byte is one char.
     *
     * @return the text, null for other types
     */
    public String getStringValue() {
        PDFObject obj = resolved();
        switch( obj.type ) {
            case NAME:
            case KEYWORD:
                return (String)obj.value;
            case STRING:
                byte[] b = (byte[])obj.value;
                if( b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF ) {
                    return new String( b, 2, b.length - 2, StandardCharsets.UTF_16BE );
                }
                if( b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF ) {
                    return new String( b, 3, b.length - 3, StandardCharsets.UTF_8 );
                }
                return new String( b, StandardCharsets.ISO_8859_1 );
            default:
                return null;
        }
    }

    /**
     * Returns the bytes of a string, already decrypted.
     *
     * @return the bytes, null if this is no string
     */
    public byte[] getBytes() {
        PDFObject obj = resolved();
        return obj.type == STRING ? (byte[])obj.value : null;
    }

    /**
     * Returns the decoded data of a stream.
     *
     * @param ref the reference of the stream object for decryption, null for its own reference
     * @param decrypter the decrypter of the file, null to not decrypt
     * @param keep true to keep the decoded data for later calls
     * @return the decoded data, null if this is no stream
     * @throws PDFParseException if the data can't be read or decoded
     */
    public byte[] getStream( PDFXref ref, PDFDecrypter decrypter, boolean keep ) throws PDFParseException {
        PDFObject obj = dereference();
        // The cache lives on the resolved object. Once it is filled, ref and decrypter are
        // ignored.
        if( obj.decodedStream != null ) {
            return obj.decodedStream;
        }
        IDataBuffer buf = obj.getStreamBuffer( ref, decrypter );
        if( buf == null ) {
            return null;
        }
        byte[] data = PDFStreamDecoder.toBytes( buf );
        if( keep ) {
            obj.decodedStream = data;
        }
        return data;
    }

    /**
     * Returns the decoded data of the stream, decrypted with the file's decrypter.
     *
     * @return the decoded data, null if this is no stream
     * @throws PDFParseException if the data can't be read or decoded
     */
    public byte[] getStream() throws PDFParseException {
        return getStream( null, owner == null ? null : owner.getDecrypter(), false );
    }

    /**
     * Returns the decoded data of a stream as buffer.
     *
     * @param ref the reference of the stream object for decryption, null for its own reference
     * @param decrypter the decrypter of the file, null to not decrypt
     * @return the decoded data, null if this is no stream
     * @throws PDFParseException if the data can't be read or decoded
     */
    public IDataBuffer getStreamBuffer( PDFXref ref, PDFDecrypter decrypter ) throws PDFParseException {
        PDFObject obj = dereference();
        // Streams are read from the resolved object, so its data and cache are used.
        if( obj != this ) {
            return obj.getStreamBuffer( ref, decrypter );
        }
        if( decodedStream != null ) {
            return ArrayBuffer.wrap( decodedStream );
        }
        if( rawStream == null ) {
            return null;
        }
        IDataBuffer data = rawStream.duplicate();
        // An explicit ref overrides the object's own for decryption. Without either, nothing is
        // decrypted.
        ref = ref != null ? ref : this.ref;
        // Decryption must come before the filters, since they apply to the decrypted data.
        if( decrypter != null && ref != null && (owner == null || owner.isEncrypted( this )) ) {
            byte[] bytes = PDFStreamDecoder.toBytes( data );
            try {
                data = ArrayBuffer.wrap( decrypter.decrypt( bytes, bytes.length, ref.getID(), ref.getGeneration() ) );
            } catch( DecryptionException ex ) {
                throw new PDFParseException( "Can't decrypt the stream " + ref, ex );
            }
        }
        return PDFStreamDecoder.decodeStream( this, data );
    }

    /**
     * Decrypts all strings in this object and its direct children in place.
     *
     * @param decrypter the decrypter
     * @param objRef the reference of the indirect object that holds the strings
     */
    void decryptStrings( PDFDecrypter decrypter, PDFXref objRef ) {
        // Strings are replaced in place, so each object must pass through only once. References
        // are not followed.
        if( type == STRING ) {
            byte[] b = (byte[])value;
            value = decrypter.decrypt( b, b.length, objRef.getID(), objRef.getGeneration() );
        } else if( type == ARRAY ) {
            for( PDFObject obj : (PDFObject[])value ) {
                obj.decryptStrings( decrypter, objRef );
            }
        } else if( value instanceof Map ) {
            dict().values().forEach( obj -> obj.decryptStrings( decrypter, objRef ) );
        }
    }

    /**
     * Returns the file this object belongs to.
     *
     * @return the file, can be null
     */
    public PDFFile getOwner() {
        return owner;
    }

    /**
     * Returns the font cache of the file.
     *
     * @return the cache, null without a file
     */
    public FontCache getFontCache() {
        return owner == null ? null : owner.getFontCache();
    }

    /**
     * A readable form in PDF syntax, for debugging. References are not resolved.
     */
    @Override
    public String toString() {
        switch( type ) {
            case INDIRECT:
                return ref.toString();
            case NUMBER:
                double num = (Double)value;
                // Whole numbers print without a fraction: 3.0 prints as 3.
                return num == (long)num ? Long.toString( (long)num ) : Double.toString( num );
            case STRING:
                return "(" + getStringValue() + ")";
            case NAME:
                return "/" + value;
            case ARRAY:
                StringBuilder array = new StringBuilder( "[" );
                for( PDFObject obj : (PDFObject[])value ) {
                    array.append( ' ' ).append( obj );
                }
                return array.append( " ]" ).toString();
            case DICTIONARY:
            case STREAM:
                StringBuilder dict = new StringBuilder( "<<" );
                dict().forEach( ( key, obj ) -> dict.append( " /" ).append( key ).append( ' ' ).append( obj ) );
                return dict.append( type == STREAM ? " >> stream" : " >>" ).toString();
            default:
                // BOOLEAN, KEYWORD and NULL go through String.valueOf; NULL prints as null.
                return String.valueOf( value );
        }
    }
}

package com.inet.pdfview.decrypt;

import com.inet.logging.LogManager;
import com.inet.pdfview.PDFParser;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.annotation.SuppressFBWarnings;

/**
 * This is the decrypter for PDF files that are encrypted with the standard security handler (RC4). It holds the
 * encryption key of the document and decrypts the data of single objects.
 */
public class PDFDecrypter {

    /** The length of a padded password block in bytes. */
    private static final int PASSWORD_BLOCK_LENGTH = 32;

    final static int MAX_OBJECT_KEY_LENGTH = 16;

    /**
     * Standard permission: no print, no modify, no copy, no fill in, no extract, no assemble.
     */
    final static int BASE_PERMISSIONS = 0xfffff0c0;

    final static int ALLOW_PRINT = 0x04;
    final static int ALLOW_MODIFY = 0x08;
    final static int ALLOW_COPY = 0x10;
    final static int ALLOW_MODIFY_ANNOTATIONS = 0x20;
    final static int ALLOW_FILL_FIELDS = 0x100;
    final static int ALLOW_EXTRACT = 0x200;
    final static int ALLOW_ASSEMBLE = 0x400;
    final static int ALLOW_REPRESENTATION = 0x800;

    /**
     * The PDF 32 padding bytes, used to pad a password.
     */
    private static final byte[] PAD_BYTES = {(byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75,
        (byte)0x8A, (byte)0x41, (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01,
        (byte)0x08, (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A};

    /**
     * The encryption key used as part of the encrypted document.
     */
    private byte[] encryptionKey;

    /**
     * MD5 message digest object
     */
    private MessageDigest messageDigest;

    /**
     * Constructs the decryption. Usually this is done when the PDF document is opened and the encryption is used.
     *
     * @param userPassword user password which is stored as byte values between {0, 255}
     * @param O_entry O String
     * @param P_entry P value
     * @param ID_entry ID according to P. 73 of Reference 1.7
     * @param length key length in bits
     * @param handlerRevision revision number, specified in ch. 3.5 of Reference 1.4
     * @param encryptMetaData flag
     */
    PDFDecrypter( String userPassword, byte[] O_entry, int P_entry, byte[] ID_entry, int length,
                    int algorithmVersion, int handlerRevision, boolean encryptMetaData ) {
        //      generate key of length/8 bytes
        byte[] paddedUserPasswordBytes = getPaddedPasswordBytes( passwordStringToBytes( userPassword, null ) );
        encryptionKey = calculateGeneralEncriptionKey_3_2( paddedUserPasswordBytes, O_entry, ID_entry, encryptMetaData,
                P_entry, initMD5(), handlerRevision, length );
    }

    /**
     * Returns the correct decrypter to a particular revision.
     *
     * @param userpassword the encrypt dict user password string
     * @param oEntry the encrypt dict owner password string
     * @param uEntry the encrypt dict user password string
     * @param permission the encrypt dict permission entry
     * @param docID the first string of the document ID
     * @param keylength the used crypt key length in bits
     * @param algorithmVersion the version for the encrypt algorithm
     * @param handlerRevision the version for user password authentication
     * @param isHexString whether the strings are given as hex strings
     * @param cryptFilterType the crypt filter method
     * @param oeEntry the encrypt dict OE entry
     * @param ueEntry the encrypt dict UE entry
     * @param encryptMetaData indicates if encryption should apply to metadata, if any
     * @return the decrypter
     */
    public static PDFDecrypter getDecrypter( String userpassword, String oEntry, String uEntry, int permission,
            String docID, int keylength, int algorithmVersion, int handlerRevision, boolean isHexString,
            String cryptFilterType, String oeEntry, String ueEntry, boolean encryptMetaData ) {

        // convert ID entry and O entry
        byte[] dataO = isHexString ? hexStringToByteArray( oEntry ) : getArrayOfLowOrderBytes( oEntry );
        byte[] docIdData = null;
        if( docID != null ) {
            docIdData = isHexString ? hexStringToByteArray( docID ) : getArrayOfLowOrderBytes( docID );
        }

        switch( algorithmVersion ) {
            case 0:
            case 3:
                throw new UnsupportedOperationException(
                        "Encryption algorithm with code " + algorithmVersion + " is not supported" );

            case 1:
                if( keylength != 40 ) {
                    LogManager.getApplicationLogger().warn( "invalid key length: " + keylength +
                            " for algorithm version " + algorithmVersion + ": key length has been changed to the value of 40" );
                    keylength = 40;
                }
                return new PDFDecrypter( userpassword, dataO, permission, docIdData, keylength, algorithmVersion, handlerRevision, encryptMetaData );

            case 4:
                if( "V2".equals( cryptFilterType ) ) {
                    return new PDFDecrypter( userpassword, dataO, permission, docIdData, keylength, algorithmVersion, handlerRevision, encryptMetaData );
                }
                if( "AESV2".equals( cryptFilterType ) ) {
                    return new DecrypterAES128( userpassword, dataO, permission, docIdData, keylength, algorithmVersion, handlerRevision, encryptMetaData );
                }
                throw new IllegalArgumentException( "Parsing encrypted PDF files of this type is currently not supported: handlerRevision="
                        + handlerRevision + ";  algorithmVersion=" + algorithmVersion +
                        ": filter type=" + cryptFilterType );

            case 5:
                if( "AESV3".equals( cryptFilterType ) ) {
                    if( userpassword == null ) {
                        userpassword = "";
                    }
                    return new DecrypterAES256_Rev5and6( userpassword, oEntry, uEntry, ueEntry, oeEntry, permission, docIdData, keylength,
                            handlerRevision, encryptMetaData );
                }
        }

        {
            return new PDFDecrypter( userpassword, dataO, permission, docIdData, keylength, algorithmVersion, handlerRevision, encryptMetaData );
        }
    }

    /**
     * @param value a PDF string which may contain encrypted bytes or data.
     * @param isHexString whether the string is given as hex string
     * @return pure data as byte array.
     */
    public static byte[] encryptDictStringToBytes( String value, boolean isHexString ) {
        if( value == null ) {
            return null;
        }

        byte[] stringAsByteArray = isHexString ? PDFDecrypter.hexStringToByteArray( value )
                : PDFDecrypter.getArrayOfLowOrderBytes( value );

        return stringAsByteArray;
    }

    /**
     *
     * Compute the user hash, when the encryption key is known.
     *
     * @param decryptor the decrypter
     * @param docID first of the documents IDs
     * @param isHexString whether the ID is given as hex string
     * @return the user hash
     */
    public static byte[] calculateUserentry_3_5( PDFDecrypter decryptor, String docID, boolean isHexString ) {
        byte[] docIdData = docID == null ? null
                : isHexString ? PDFDecrypter.hexStringToByteArray( docID ) : PDFDecrypter.getArrayOfLowOrderBytes( docID );
        return computeUserEntryRevision3_3_5( decryptor.getEncryptionKey(), docIdData );
    }

    public static byte[] computeUserEntryRevision3_3_5( byte[] encryptionKeyNBytes, byte[] docIdData ) {
        // Algorithm 2, b
        MessageDigest md5 = getMD5();
        md5.update( PAD_BYTES );

        // Algorithm 2, c: Pass first element of ID array
        if( docIdData != null ) {
            md5.update( docIdData );
        }

        byte[] hash16 = md5.digest();

        // Algorithm 5: b
        byte[] rc4Key = Arrays.copyOf( encryptionKeyNBytes, encryptionKeyNBytes.length );

        iterateRc4Revision23( hash16, rc4Key, 20, false );
        return hash16;
    }

    /**
     *
     * Authenticates a user password for the document.
     *
     * @param candidateUserPassword the possible user password
     * @param oEntryBytes the encrypt dict owner password string exactly 32 bytes long
     * @param uEntryBytes the encrypt dict user password string exactly 32 bytes long
     * @param permission the encrypt dict permission entry
     * @param docIdData the first string of the document ID
     * @param encryptMetaData whether the metadata was encrypted
     * @param handlerRevision the revision of the security handler
     * @param keyLengthBits the key length in bits
     * @return true, if the user password matches
     */
    public static boolean authenticateUserPassword_3_6( String candidateUserPassword, byte[] oEntryBytes,
            byte[] uEntryBytes, int permission, byte[] docIdData, boolean encryptMetaData, int handlerRevision, int keyLengthBits ) {

        // get generalEncriptionKey
        if( uEntryBytes == null || oEntryBytes == null ) {
            return false;
        }

        byte[] padded = getPaddedPasswordBytes( passwordStringToBytes( candidateUserPassword, null ) );

        MessageDigest md = getMD5();
        byte[] encKey = calculateGeneralEncriptionKey_3_2( padded, oEntryBytes, docIdData, encryptMetaData, permission, md, handlerRevision, keyLengthBits );
        // revision 2: U is the padding encrypted with the key (algorithm 4)
        byte[] uPart = handlerRevision < 3 ? new RC4().initKey( encKey ).crypt( PAD_BYTES.clone() ) : computeUserEntryRevision3_3_5( encKey, docIdData );
        return equalFirst16( uPart, uEntryBytes );
    }

    /**
     *
     * Authenticates an owner password for the document. Uses algorithms 3.6, 3.7, 2 and 5 from PDF specification.
     *
     * @param candidateOwnerPassword the possible owner password
     * @param hex_string whether the owner password is given as hex string
     * @param oEntryBytes the encrypt dict owner password string exactly 32 bytes long
     * @param uEntryBytes the encrypt dict user password string exactly 32 bytes long
     * @param permission the encrypt dict permission entry
     * @param docIdData the first string of the document ID
     * @param encryptMetaData whether the metadata was encrypted
     * @param handlerRevision the revision of the security handler
     * @param keyLengthBits the key length in bits
     * @return true, if the owner password matches
     */
    public static boolean authenticateOwnerPassword_3_7( String candidateOwnerPassword, boolean hex_string, byte[] oEntryBytes,
            byte[] uEntryBytes, int permission, byte[] docIdData, boolean encryptMetaData, int handlerRevision, int keyLengthBits ) {

        if( candidateOwnerPassword == null || handlerRevision < 3 ) {
            return false;
        }

        if( oEntryBytes == null || uEntryBytes == null ) {
            return false;
        }

        int nKeyBytes = keyLengthBits / 8;
        byte[] rcKeyMaterial = computeOwnerRc4KeyMaterial_3_3( candidateOwnerPassword, hex_string, handlerRevision, nKeyBytes );
        if( rcKeyMaterial == null ) {
            return false;
        }

        // Decode the O string to get the padded user password of algorithm 7

        // create the byte array from the given copy of the O string
        int oLen = Math.min( 32, oEntryBytes.length );
        byte[] decryptedPaddedUser = new byte[32];
        System.arraycopy( oEntryBytes, 0, decryptedPaddedUser, 0, oLen );

        iterateRc4Revision23( decryptedPaddedUser, rcKeyMaterial, 20, true );

        // Algorithm 7, Step c & d get the "algorithm 6 key".
        MessageDigest md = getMD5();

        byte[] encKey = calculateGeneralEncriptionKey_3_2( decryptedPaddedUser, oEntryBytes, docIdData, encryptMetaData, permission, md, handlerRevision,
                keyLengthBits );
        // and calculate the "algorithm 2 U-part" of algorithm 7, first step
        byte[] uPart = computeUserEntryRevision3_3_5( encKey, docIdData );
        // and check if that hash matches the document
        return equalFirst16( uPart, uEntryBytes );
    }

    /**
     *
     * @param computed the computed 16 bytes hash
     * @param uFromFile the 16 bytes of the U entry string from the PDF document to compare with.
     * @return true, if the 16 first bytes of the arrays are equal.
     */
    private static boolean equalFirst16( byte[] computed, byte[] uFromFile ) {
        if( computed == null || uFromFile == null || computed.length < 16 || uFromFile.length < 16 ) {
            return false;
        }

        // just compare the first 16 digits, it is enough for a hash.
        for( int i = 0; i < 16; i++ ) {
            if( computed[i] != uFromFile[i] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * PDF Reference 1.7 algorithm 3.4 and 3.5.
     *
     * Applies RC4 to the data in the given number of iterations. During each iteration, a new key is derived by
     * changing each byte in the baseRc4Key to the result of an XOR operation with the iteration number.
     *
     * @param data The data to encrypt or decrypt in place.
     * @param baseRc4Key The base ( file ) key, without any length modifications.
     * @param iterations The count of iterations.
     * @param reverse Whether iterations should be done in reverse direction.
     */
    private static void iterateRc4Revision23( byte[] data, byte[] baseRc4Key, int iterations, boolean reverse ) {
        int len = baseRc4Key.length;
        byte[] key = new byte[len];
        RC4 rc4 = new RC4();

        for( int i = 0; i < iterations; i++ ) {
            int xorVal = reverse ? iterations - 1 - i : i;
            for( int j = 0; j < len; j++ ) {

                int newVal = (baseRc4Key[j] ^ xorVal);
                key[j] = (byte)newVal;
            }
            rc4.initKey( key ).crypt( data );
        }
    }

    /**
     * Computes the RC4 key from the owner password.
     *
     * @param ownerPassword the owner password
     * @param hex_string whether the owner password is given as hex string
     * @param handlerRevision the revision of the security handler
     * @param nKeyBytes the key length in bytes
     * @return the RC4 key, or null if no owner password is given
     */
    private static byte[] computeOwnerRc4KeyMaterial_3_3( String ownerPassword, boolean hex_string, int handlerRevision, int nKeyBytes ) {
        // Compute als defined Algorithm 3, step a to d = rc4 key for algorithm 3 step b for the owner password.
        if( ownerPassword == null ) {
            return null;
        }

        byte[] ownerPasswordAsByteArray = hex_string ? hexStringToByteArray( ownerPassword )
                : PDFDecrypter.getArrayOfLowOrderBytes( ownerPassword );
        // creates from the owner password the "user password" by padding
        ownerPasswordAsByteArray = getPaddedPasswordBytes( ownerPasswordAsByteArray );

        // iterate the md5 3.3 algorithm 3 steps: The algorithm for deriving the RC4 key of owner from its password, as
        // defined in Algorithm 3.
        MessageDigest md5 = getMD5();
        // Step c
        byte[] key = md5.digest( ownerPasswordAsByteArray );

        // Step d: only for revision 3 and later
        if( handlerRevision >= 3 ) {
            // Extract the first `n` bytes from the key.
            int keyBytes = Math.min( nKeyBytes, key.length );
            // Perform 50 iterations of hashing.
            for( int i = 0; i < 50; i++ ) {
                md5.reset();
                // The previous hash result is hashed again without the padding.
                md5.update( key, 0, keyBytes );
                key = md5.digest();
            }
        }
        // Limits the key length to n bytes before returning it.
        return Arrays.copyOf( key, Math.min( nKeyBytes, key.length ) );
    }

    /**
     * Returns an instance of md5 message digest.
     */
    @SuppressFBWarnings(
        value = "WEAK_MESSAGE_DIGEST_MD5",
        justification = "MD5 is a requirement of the PDF specification. It's only used to decode the input PDF files."
    )
    static public MessageDigest getMD5() {
        // Return a MessageDigest object for the MD5 algorithm
        try {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            return md5;
        } catch( Throwable th ) {
            throw new RuntimeException( "MD5 not available: " + th.getMessage() );
        }
    }

    /**
     * This will decrypt the data for a stream/String, given the current object number.
     *
     * @param data The encrypted data for a stream/String
     * @param len The length of the data.
     * @param objNum The PDF object number that holds the data.
     * @param genNum The generation number of the PDF object that holds the data.
     *
     * @return The unencrypted data.
     */
    public byte[] decrypt( byte[] data, int len, int objNum, int genNum ) {
        byte[] key = computeObjectEncryptionKey( objNum, genNum );
        return new RC4().initKey( key ).decrypt( data, len );
    }

    /**
     * Algorithm 2, steps a to f. With these steps the generalEncriptionKey is calculated (Ch. 7.6.3.3 in Reference 1.7).
     *
     * @param userPassword user password string (NOT byte[]) of an encrypted PDF. Can be null, which is an empty string.
     * @param ownerEntryAsByteArray O-string of an encrypted PDF (converted from PDF string). Exactly 32 bytes long; will
     *        not be checked.
     * @param docIdData File ID given by the trailer.
     * @param encryptionMetadata whether the document metadata is encrypted
     * @param permission P value of PDF encryption dictionary
     * @param messageDigest instance of an MD5 digest
     * @return an encryption key of keyLength / 8 bytes
     */
    public static byte[] calculateGeneralEncriptionKey_3_2( String userPassword, byte[] ownerEntryAsByteArray,
            byte[] docIdData, boolean encryptionMetadata, int permission, MessageDigest messageDigest,
            int handlerRevision, int keyLength ) {
        // Algorithm 2, step a: Use the "file" password, which is here namend the "user password", and lengthen to 32
        // bytes.
        byte[] paddedUserPasswordBytes = getPaddedPasswordBytes( passwordStringToBytes( userPassword, null ) );
        return calculateGeneralEncriptionKey_3_2( paddedUserPasswordBytes, ownerEntryAsByteArray, docIdData, encryptionMetadata, permission,
                messageDigest, handlerRevision, keyLength );
    }

    public static byte[] calculateGeneralEncriptionKey_3_2( byte[] userPassword32, byte[] ownerEntryAsByteArray,
            byte[] docIdData, boolean encryptionMetadata, int permission, MessageDigest messageDigest,
            int handlerRevision, int keyLength ) {

        byte[] encryptionKey = new byte[keyLength / 8];
        int keyBytes = encryptionKey.length;

        messageDigest.update( userPassword32 );

        messageDigest.update( ownerEntryAsByteArray );

        // 4 byte long permissions, low-order byte first
        messageDigest.update( intToByteArray( permission ) );

        // Algorithm 2, step c: Use only the first document ID
        if( docIdData != null ) {
            messageDigest.update( docIdData );
        }

        // Algorithm 2, step d.
        // If handlerRevision is >=4, then check if metadata will be not encrypted. In this case step d means: Pass the
        // value -1 to the algorithm in 2.f - (=0xffffffff in hex).
        if( handlerRevision >= 4 && !encryptionMetadata ) {
            messageDigest.update( intToByteArray( 0xFFFFFFFF ) );
        }

        // Use the messageDigest to compute the file encryption key - viz.
        // Algorithm 2, step f and then g to l if handlerRevision is >= 3.
        byte[] md = messageDigest.digest();
        // Algorithm 2, step g.
        if( handlerRevision >= 3 ) {
            // Extract the first `n` bytes from the key.
            int inputLen = Math.min( keyBytes, md.length );
            // 50 times, md has new values, and only the first n=keyBytes bytes are kept during update of the md5.
            for( int k = 0; k < 50; k++ ) {
                messageDigest.reset();
                // The previous hash result is hashed again without the padding.
                messageDigest.update( md, 0, inputLen );
                md = messageDigest.digest();
            }
        }
        // Return the result of the function: the "general key" from general algorithm 2
        System.arraycopy( md, 0, encryptionKey, 0, Math.min( md.length, encryptionKey.length ) );
        return encryptionKey;
    }

    /**
     *
     * Calculate the O entry from the owner password.
     *
     * @param ownerPassword the owner password; can be null or empty string according to general PDF rules
     * @param userPassword the user password
     * @param hex_string whether the owner password is given as hex string
     * @param handlerRevision the revision of the security handler
     * @param length the key length in bits
     *
     * @return the calculated key (from owner password)
     */
    public static byte[] calculateOwnerKey_3_3( String ownerPassword, String userPassword, boolean hex_string,
            int handlerRevision, int length ) {

        // If there is no owner password, the user password is used instead.
        String effectiveOwner = ownerPassword != null && !ownerPassword.isEmpty() ? ownerPassword
                : userPassword != null ? userPassword : "";

        int nKeyBytes = handlerRevision > 2 ? (length / 8) : 5;
        byte[] rcKeyMaterial = computeOwnerRc4KeyMaterial_3_3( effectiveOwner, hex_string, handlerRevision, nKeyBytes );

        byte[] paddedUserPasswordBytes = getPaddedPasswordBytes( passwordStringToBytes( userPassword, null ) );
        byte[] encryptedUserPW = Arrays.copyOf( paddedUserPasswordBytes, paddedUserPasswordBytes.length );

        // 20 iterations for revision 3 and later, otherwise 1
        int iterations = handlerRevision >= 3 ? 20 : 1;
        iterateRc4Revision23( encryptedUserPW, rcKeyMaterial, iterations, false );

        // Algorithm 3, step g
        return encryptedUserPW;
    }

    /**
     * Calculates the object key for specified object and generation numbers ( algorithm 1 and 2 from PDF specification
     * ).
     *
     * @param objNum The object number of encrypted object.
     * @param genNum The generation number of encrypted object.
     * @return The bytes for the calculation.
     */
    byte[] computeObjectEncryptionKey( int objNum, int genNum ) {
        byte[] currentKey = null;

        // See Algorithm 1, step a to g.
        if( getEncryptionKey() != null ) {
            int keyLen = getEncryptionKey().length;
            // 5 byte in addition to the key
            int size = keyLen + 5;
            byte[] tmp = new byte[size];
            System.arraycopy( getEncryptionKey(), 0, tmp, 0, keyLen );
            // step b) object number (3 bytes) and generation number (2 bytes), low-order byte first
            tmp[keyLen] = (byte) (objNum);
            tmp[keyLen + 1] = (byte) (objNum >> 8);
            tmp[keyLen + 2] = (byte) (objNum >> 16);
            tmp[keyLen + 3] = (byte) (genNum);
            tmp[keyLen + 4] = (byte) (genNum >> 8);

            // Algorithm 1, step d: use only the first n+5 or 16 bytes of the md5 hash
            currentKey = initMD5().digest( tmp );

            int maxLengthOfObjectKey = Math.min( size, MAX_OBJECT_KEY_LENGTH );
            if( currentKey.length > maxLengthOfObjectKey ) {
                tmp = new byte[maxLengthOfObjectKey];
                System.arraycopy( currentKey, 0, tmp, 0, maxLengthOfObjectKey );
                currentKey = tmp;
            }
        }
        return currentKey;
    }

    /**
     * Ensure that the byte array is not longer then 32 bytes.
     * If it is longer, cut off the bytes behind the 32th byte.
     * If it is shorter, fill up to 32 bytes.
     */
    private static byte[] getPaddedPasswordBytes( byte[] passwordBytes ) {
        // copy password bytes into padded password array
        int len_to_copy = 0;
        byte[] paddedPasswordBytes = new byte[PASSWORD_BLOCK_LENGTH];

        if( passwordBytes != null ) { // copy password bytes before the pad bytes only if there are any password
                                      // bytes
            len_to_copy = Math.min( PASSWORD_BLOCK_LENGTH, passwordBytes.length );
            System.arraycopy( passwordBytes, 0, paddedPasswordBytes, 0, len_to_copy );
        }
        // fill progressively with PAD, to make up a 32 byte ( 256 bit ) length
        int paddingBytesCount = PASSWORD_BLOCK_LENGTH - len_to_copy;

        if( paddingBytesCount > 0 ) { // test > 0 because password bytes can have 32 bytes
            System.arraycopy( PAD_BYTES, 0, paddedPasswordBytes, len_to_copy, paddingBytesCount );
        }

        return paddedPasswordBytes;
    }

    private static byte[] passwordStringToBytes( String password, String charEncoding ) {
        if( password == null || password.length() == 0 ) {
            return null;
        }
        if( charEncoding == null ) {
            charEncoding = "ISO-8859-1";
        }
        byte[] passwordBytes = null;
        try {
            passwordBytes = password.getBytes( charEncoding );
        } catch( Throwable th ) {
            PDFParser.LOGGER.error( "Error during password converting with encoding: " + charEncoding );
        }

        if( passwordBytes == null ) {
            passwordBytes = getBytes( password );
        }
        return passwordBytes;
    }

    private static byte[] getBytes( String string ) {
        byte[] bytes = new byte[string.length()];
        for( int i = 0; i < string.length(); i++ ) {
            bytes[i] = (byte) string.charAt( i );
        }
        return bytes;
    }

    /**
     * Returns an instance of md5 message digest.
     * @return Instance of message digest
     */
    @SuppressFBWarnings(
        value = "WEAK_MESSAGE_DIGEST_MD5",
        justification = "MD5 is a requirement of the PDF specification. It's only used to decode the input PDF files."
    )
    MessageDigest initMD5() {
        // get MD5 message digest object
        if( messageDigest == null ) {
            try {
                messageDigest = MessageDigest.getInstance( "MD5" );
            } catch( Throwable th ) {
                throw new RuntimeException( "MD5 not available: " + th.getMessage() );
            }
        } else {
            messageDigest.reset();
        }
        return messageDigest;
    }

    /**
     * This method takes an integer value and returns it as byte[4], low-order byte first.
     */
    private static byte[] intToByteArray( int i ) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) i;
        bytes[1] = (byte) (i >> 8);
        bytes[2] = (byte) (i >> 16);
        bytes[3] = (byte) (i >> 24);
        return bytes;
    }

    /**
     * convert a hex string to a byte array. The string starts with '<' and ends with '>'.
     *
     * @param hexData a byte string in key style, e.g. " < FF80FF00 >"
     * @return a byte array representing the String
     */
    private static byte[] hexStringToByteArray( String hexData ) {
        int startPos = 0;
        int endPos = hexData.length() - 1;

        while( Character.isWhitespace( hexData.charAt( startPos ) ) && startPos < endPos ) {
            startPos++;
        }
        if( hexData.charAt( startPos ) != '<' ) {
            throw new RuntimeException( "invalid form of hex string: " + hexData );
        }
        while( Character.isWhitespace( hexData.charAt( endPos ) ) && endPos > startPos ) {
            endPos--;
        }
        if( hexData.charAt( endPos ) != '>' ) {
            throw new RuntimeException( "invalid form of hex string: " + hexData );
        }
        // start at next char after '<'
        startPos++;
        int size = endPos - startPos;
        if( size % 2 != 0 ) {
            throw new RuntimeException( " invalid count of bytes in hex string: " + hexData );
        }

        int byteSize = size / 2;
        byte[] byteData = new byte[byteSize];
        for( int i = 0; i < byteSize; i++ ) {
            // store hex char as byte ( in ASCII Hex Encoding )
            char ch = hexData.charAt( startPos + 2 * i );
            byte b1 = readHexEncodedBytes( ch );

            ch = hexData.charAt( startPos + 2 * i + 1 );
            byte b2 = readHexEncodedBytes( ch );

            // create normal byte now
            byteData[i] = (byte) ((b1 << 4) & 0xf0 | b2);
        }
        return byteData;

    }

    /**
     * Creates byte value that corresponds with given hex char.
     *
     * @param ch hex char '0' - '9', 'A' - 'F' or 'a' - 'f'
     * @return char value as byte
     */
    private static byte readHexEncodedBytes( char ch ) {
        // upper and lower case letters are accepted
        byte value = 0;
        switch( ch ) {
            case '0':
                value = 0;
                break;
            case '1':
                value = 1;
                break;
            case '2':
                value = 2;
                break;
            case '3':
                value = 3;
                break;
            case '4':
                value = 4;
                break;
            case '5':
                value = 5;
                break;
            case '6':
                value = 6;
                break;
            case '7':
                value = 7;
                break;
            case '8':
                value = 8;
                break;
            case '9':
                value = 9;
                break;
            case 'A':
            case 'a':
                value = 10;
                break;
            case 'B':
            case 'b':
                value = 11;
                break;
            case 'C':
            case 'c':
                value = 12;
                break;
            case 'D':
            case 'd':
                value = 13;
                break;
            case 'E':
            case 'e':
                value = 14;
                break;
            case 'F':
            case 'f':
                value = 15;
                break;
            default:
                throw new RuntimeException( "invalid hex character: " + ch );
        }
        return value;

    }

    /**
     * Returns the encryption key.
     *
     * @return An array of bytes.
     */
    byte[] getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * The definition of a PDF string says that it consists of a logical sequence between 0 and 255, normally
     * interpreted as latin-1 string. This returns the low order byte of each char.
     *
     * @param str the string
     * @return the byte[] representing the low order bytes of the chars of str.
     */
    public static byte[] getArrayOfLowOrderBytes( String str ) {
        byte[] data = new byte[str.length()];
        for( int i = 0; i < str.length(); i++ ) {
            data[i] = (byte) (str.charAt( i ) & 0xff); // use only right byte of a char
        }
        return data;
    }

    /**
     * An exception used in case of problems with decryption of data.
     */
    public static final class DecryptionException extends RuntimeException {

        private static final long serialVersionUID = -7719309824141276491L;

        private String filename;

        private boolean wasUsingPassword;

        public DecryptionException( Throwable cause, boolean usingAPasswordForDecrypting ) {
            super( cause );
            wasUsingPassword = usingAPasswordForDecrypting;
        }

        public DecryptionException( Throwable cause, boolean usingAPasswordForDecrypting, String fileName ) {
            super( cause );
            wasUsingPassword = usingAPasswordForDecrypting;
            filename = fileName;
        }

        public void setFilename( String filename ) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }

        public boolean wasUsingPassword() {
            return wasUsingPassword;
        }
    }

    /**
     * This Class is an implementation of the RC4 encryption algorithm. It is used for stream decryption and also for
     * decrypting data strings.
     *
     * The java bytes are treated as unsigned values ( 0 - 255 ) by masking.
     */
    public static class RC4 {

        /**
         * The RC4 state array of 256 bytes.
         */
        private byte[] state = new byte[256];

        /**
         * crypt is the inline - variant of decrypt.
         *
         * @param source the text as data array
         * @return same data array filled with crypt byte array
         */
        public byte[] crypt( byte[] source ) {
            return decrypt( source, source.length );
        }

        /**
         * rc4 algorithm is inline encrypt and decrypt.
         *
         * @param source the array to decrypt/encrypt in place.
         * @param length the count of bytes to process. This is less / equal to the length of source byte[].
         * @return the source array with the decrypted data.
         */
        public byte[] decrypt( byte[] source, int length ) {
            byte[] dest = source;
            int i = 0;
            int j = 0;
            for( int k = 0; k < length; k++ ) {
                // mask to stay in 0..255
                i = (i + 1) & 0xFF;
                j = (state[i] + j) & 0xFF;
                byte tmp = state[i];
                state[i] = state[j];
                state[j] = tmp;
                byte random = state[(state[i] + state[j]) & 0xFF];

                // crypt with source the data array
                dest[k] = (byte) (source[k] ^ random);

            }
            return dest;
        }

        /**
         * Init "state" with the key.
         *
         * @param key the key bytes, used cyclically.
         */
        public RC4 initKey( byte[] key ) {
            // Init key
            int j = 0;
            int k = 0;
            while( k < 256 ) {
                state[k] = (byte) k;
                k++;
            }
            // walk through the key array and permute the state array with the key bytes.

            for( int i = 0; i < 256; i++ ) {
                // Note: mask through bitwise and '&' leads always to unsigned positive int
                j = (key[i % key.length] + state[i] + j) & 0xFF;
                byte tmp = state[i];
                state[i] = state[j];
                state[j] = tmp;
            }
            return this;
        }
    }

}

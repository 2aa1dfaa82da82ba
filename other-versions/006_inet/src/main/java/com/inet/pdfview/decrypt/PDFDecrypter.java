package com.inet.pdfview.decrypt;

import com.inet.logging.LogManager;
import com.inet.pdfview.PDFParser;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.annotation.SuppressFBWarnings;

/**
 * Decrypter for the RC4 standard security handler. getDecrypter returns AES subclasses for AESV2
 * and AESV3 crypt filters.
 */
public class PDFDecrypter {
    
    /**
     * Passwords are cut or padded to exactly this many bytes before hashing.
     */
    private static final int PASSWORD_BLOCK_LENGTH = 32;

    /**
     * This constant contains length of buffer used while calculating
     * key for entry to single object. As "object key" is purely local member,
     * its length declared here. See code of method
     * {@link #computeObjectEncryptionKey(int, int) computeObjectEncryptionKey}.
     */
    static final int MAX_OBJECT_KEY_LENGTH = 16;

    static final int BASE_PERMISSIONS = 0xFFFFF0C0;
    
    static final int ALLOW_PRINT = 0x00000004;
    static final int ALLOW_MODIFY = 0x00000008;
    static final int ALLOW_COPY = 0x00000010;
    static final int ALLOW_MODIFY_ANNOTATIONS = 0x00000020;
    static final int ALLOW_FILL_FIELDS = 0x00000100;
    static final int ALLOW_EXTRACT = 0x00000200;
    static final int ALLOW_ASSEMBLE = 0x00000400;
    static final int ALLOW_REPRESENTATION = 0x00000800;

    /**
     * Fills passwords shorter than 32 bytes. Its 32 bytes must stay exactly as they are, or every
     * derived key changes.
     */
    private static final byte[] PAD_BYTES = {
        (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E,
        (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
        (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, 
        (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
        (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6,
        (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE,
        (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A };
    
    /**
     * One digest per instance, reset and reused by initMD5. A caller must finish with it before
     * the next initMD5 call.
     */
    private MessageDigest messageDigest; 
    
    private byte[] encryptionKey;

    PDFDecrypter(String userPassword, byte[] oEntryAsByteArray, int oPermission, byte[] idAsByteArray,
            int keyLengthAsInt, int algoAsInt, int handlerRevisionAsInt, boolean isEncryptMetaData) {

        // The file key is computed once here. Every object key is derived from it in
        // computeObjectEncryptionKey.
        encryptionKey = calculateGeneralEncryptionKey(userPassword, oEntryAsByteArray, idAsByteArray, isEncryptMetaData,
                oPermission, initMD5(), handlerRevisionAsInt, keyLengthAsInt);
        
    }
    
    /**
     * This method provides a factory which initialize the correct decrypter for decrypting
     * the password protected pdf-file. It's a factory since decryption is depending on many
     * entries belonging to encryption of this file.
     * @param userpassword
     * @param oEntry
     * @param uEntry
     * @param permission
     * @param docID
     * @param keyLength
     * @param algorithmVersion
     * @param handlerRevision
     * @param isHexString
     * @param cryptFilterType
     * @param oeEntry
     * @param ueEntry
     * @param encryptMetaData 
     * @return the decrypter
     */
    public static PDFDecrypter getDecrypter(String userpassword, String oEntry, String uEntry, int permission,
                                                   String docID, int keyLength, int algorithmVersion, int handlerRevision,
                                                   boolean isHexString, String cryptFilterType, String oeEntry, String ueEntry,
                                                   boolean encryptMetaData) {
        // Hex strings must be wrapped in angle brackets; literal strings keep only the low byte of
        // each char.
        byte[] oEntryAsByteArray = isHexString ? hexStringToByteArray(oEntry) : getArrayOfLowOrderBytes(oEntry);
        byte[] idAsByteArray = null;
        if (docID != null) {
            idAsByteArray = isHexString ? hexStringToByteArray(docID) : getArrayOfLowOrderBytes(docID);
        }

        // V 0 and 3 throw. V 1 forces 40 bits. V 4 uses RC4 for V2, AES-128 for AESV2 and throws
        // otherwise. V 5 with AESV3 uses AES-256. Everything else falls through to RC4.
        switch (algorithmVersion) {
            case 0:
            case 3:
                throw new UnsupportedOperationException("Encryption algorithm with code " + algorithmVersion + " is not supported");
            case 1:
                if (keyLength != 40){
                    LogManager.getApplicationLogger().warn("invalid key length: "+  keyLength + " for algorithm version " + algorithmVersion + ": key length has been changed to the value of 40");
                    keyLength = 40;
                }
                break;//40-bit RC4 alg.1
            case 4:
                if ("V2".equals(cryptFilterType)) {
                    break;
                }
                if ("AESV2".equals(cryptFilterType)) {
                    return new DecrypterAES128(userpassword, oEntryAsByteArray, permission, idAsByteArray, keyLength, algorithmVersion, handlerRevision, encryptMetaData);
                }
                throw new IllegalArgumentException("Parsing encrypted PDF files of this type is currently not supported: handlerRevision="
                        + handlerRevision + ";  algorithmVersion=" + algorithmVersion + ": filter type=" + cryptFilterType);
            case 5:
                if ("AESV3".equals(cryptFilterType)) {
                    if (userpassword == null) {
                        // Only null is refused here; an empty password still goes on to AES-256.
                        throw new DecryptionException(null, false);
                    }
                    return new DecrypterAES256_Rev5and6(userpassword, oEntry, uEntry, ueEntry, oeEntry, permission, idAsByteArray, keyLength, handlerRevision, encryptMetaData);
                }
                break;
            default:
                break;
        }        
        return new PDFDecrypter(userpassword, oEntryAsByteArray, permission, idAsByteArray, keyLength, algorithmVersion, handlerRevision, encryptMetaData);

    }

    /**
     * Calculates the user entry from the encryption key of the given decrypter.
     * @param decryptor
     * @param docID
     * @param isHexString
     * @return
     */
    public static byte[] calculateUserentry(PDFDecrypter decryptor, String docID, boolean isHexString) {
        // the RC4 key is the encryption key itself
        byte[] key = decryptor.encryptionKey;

        // docID must not be null here, unlike in getDecrypter, because both converters read its
        // length.
        MessageDigest md5 = getMD5();
        md5.update(PAD_BYTES);

        byte[] idAsByteArray = isHexString ? hexStringToByteArray(docID) : getArrayOfLowOrderBytes(docID); //a

        byte[] result = md5.digest(idAsByteArray); //b
        
        RC4 rc4 = new RC4();
        // crypt works in place, so result and decrypt are the same array after this call.
        byte[] decrypt = rc4.initKey(key).crypt(result); //c
        
        // 19 more passes, each with every key byte XORed with the pass number. For example, key
        // byte 0x3C in pass 5 becomes 0x39.
        for (int i = 1; i <= 19; i++) {// d
            byte[] iterationKey = new byte[key.length];
            System.arraycopy(key, 0, iterationKey, 0, key.length);
            for (int j = 0; j < key.length; j++) {
                iterationKey[j] ^= i;
            }
            decrypt = rc4.initKey(iterationKey).crypt(decrypt);
        }       
        
        return decrypt;
    }
    
    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "Parsing existing PDF files")
    public static MessageDigest getMD5() {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5;
        } catch( Throwable th ) {
           // Any failure, including errors, becomes an unchecked exception keeping only the
           // message.
           throw new RuntimeException("MD5 not available: "+th.getMessage());
        }
    }


    /** 
     * Decrypts the data of the given object with RC4 and the object key.
     * @param bytes
     * @param length 
     * @param objNum
     * @param revNum
     * @return 
     */
    public byte[] decrypt(byte[] bytes, int length, int objNum, int revNum) {
        // Each object gets its own key from its object and generation numbers. The bytes are
        // decrypted in place.
        byte[] currentKey = computeObjectEncryptionKey(objNum, revNum);

        return new RC4().initKey(currentKey).decrypt(bytes, length);
    }
    
    
//    --------------------------------------------------
//    create the general encryption key
//
//    @param userPassword
//    @param oEntryAsByteArray
//    @param idAsByteArray
//    @param isEncryptMetaData
//    @param permission
//   
//    @return general Encryption key

    public static byte[] calculateGeneralEncryptionKey(String userPassword, byte[] oEntryAsByteArray, byte[] idAsByteArray,
            boolean isEncryptMetaData, int permission, MessageDigest messageDigest, int handlerRevisionAsInt, int keyLength) {

        //create key with given keyLength (e.g. 128)
        byte[] encryptionKeyTmp = new byte[keyLength / 8];

        // get the user password as byte array
        byte[] paddedUserPasswordBytes = getPaddedPasswordBytes(passwordStringToBytes(userPassword, null));
        // The order of the updates is fixed: padded password, O entry, permissions, ID, then the
        // optional 0xFF bytes. Reordering them yields a different key.
        messageDigest.update(paddedUserPasswordBytes);

        messageDigest.update(oEntryAsByteArray);

        // PDF expects LSB
        messageDigest.update(intToByteArray(permission));

        // Without a document ID that part is skipped, not replaced.
        if (idAsByteArray != null) {
            messageDigest.update(idAsByteArray);
        }

        // only for handler revision >=4 and not Encrypt Metadata
        if (handlerRevisionAsInt >= 4 && !isEncryptMetaData) {
            // four 0xFF bytes
            messageDigest.update(intToByteArray(-1));
        }

        // now compute the result
        byte[] md = messageDigest.digest();

        // only for handlerRevision>=3
        if (handlerRevisionAsInt >= 3) {
            // Each of the 50 rounds rehashes only the first keyLength/8 bytes. For example, 128
            // bits gives 16 bytes and 40 bits gives 5.
            for (int k = 0; k < 50; k++) {
                md = messageDigest.digest(Arrays.copyOf(md, encryptionKeyTmp.length));
            }
        }

        // At most the 16 MD5 bytes are copied, and a shorter key keeps only its leading bytes.
        System.arraycopy(md, 0, encryptionKeyTmp, 0, Math.min(md.length, encryptionKeyTmp.length));

        return encryptionKeyTmp;
    }    
    
    /**
     * Compute the owner key (/O entry of standard encryption dictionary).
     * 
     * @param ownerPassword used passwords
     * @param userPassword
     * @param isHex 
     * @param revision
     * @param length
     * @return
     */
    public static byte[] calculateOwnerKey(String ownerPassword, String userPassword,  boolean isHex, int revision, int length) {

        // Unlike the user password, the owner password may arrive hex encoded.
        byte[] ownerPasswordAsByteArray = isHex ? hexStringToByteArray(ownerPassword)
                : getArrayOfLowOrderBytes(ownerPassword);

        ownerPasswordAsByteArray = getPaddedPasswordBytes(ownerPasswordAsByteArray);
        
        MessageDigest md5 = getMD5();
        byte[] key = md5.digest(ownerPasswordAsByteArray); // b: Pass the padded owner password to the MD5 hash function
        
        if (revision >= 3) {
            for (int i = 0; i < 50; i++) {
                md5.reset();
                key = md5.digest(key); // rehash the MD5 result 50 times
            }
        }

        // d: take first n bytes of b: n=5 for revision==2
        byte[] rc4Key = Arrays.copyOf(key, revision > 2 ? Math.min(length / 8, key.length) : 5);
        
        RC4 rc4 = new RC4().initKey(rc4Key);
        
        byte[] paddedUserPasswordBytes = getPaddedPasswordBytes(passwordStringToBytes(userPassword, null));

        byte[] encryptedUserPW = paddedUserPasswordBytes;
        if (revision >= 3) {
            // 20 passes starting at 0, whose XOR leaves the key unchanged. calculateUserentry
            // instead does pass 0 separately and loops 1 to 19.
            for (int i = 0; i <= 19; i++) {
                byte[] iterationKey = Arrays.copyOf(rc4Key, rc4Key.length);
                for (int j = 0; j < rc4Key.length; j++) {
                    iterationKey[j] ^= i;
                }
                encryptedUserPW = rc4.initKey(iterationKey).crypt(encryptedUserPW);
            }
                        
        } else {
            // Revision 2 encrypts once with the unmodified key.
            encryptedUserPW = rc4.crypt(encryptedUserPW);
        }

        return encryptedUserPW;
    }    
    
//    --------------------------------------------------
//    create the common calculated part of the object entry key.
    byte[] computeObjectEncryptionKey(int objNum, int revNum) {

        // reset the key
        byte[] currentKey = null;

        // Without a file key the result is null.
        if (getEncryptionKey() != null) {

            int n = getEncryptionKey().length;
            int size = n + 5;
            byte[] tmp = new byte[size];
            System.arraycopy(getEncryptionKey(), 0, tmp, 0, n);
            
            // extend encryptionKey by objNum and objRev
            tmp[n] = (byte) objNum;
            tmp[n + 1] = (byte) (objNum >> 8);
            tmp[n + 2] = (byte) (objNum >> 16);
            tmp[n + 3] = (byte) revNum;
            tmp[n + 4] = (byte) (revNum >> 8);
            
            currentKey = initMD5().digest(tmp);


            // The key length is n + 5, capped at 16. For example, a 5-byte file key gives a
            // 10-byte object key and a 16-byte one gives 16.
            size = Math.min(size, MAX_OBJECT_KEY_LENGTH);
            // cut off any bytes beyond the maximum object key length
            if (currentKey.length > size) {
                tmp = new byte[size];
                System.arraycopy(currentKey, 0, tmp, 0, size);
                currentKey = tmp;
            }
        
        } 

        return currentKey;
    }
    

    /**
     * The user password is first extended by 32 byte padding data. So they can be
     * used as byte array.
     * @param passwordBytes is user password as byte array
     * @return padded user password
     */
    private static byte[] getPaddedPasswordBytes(byte[] passwordBytes) {
        // Longer passwords are cut to 32 bytes and null gives the pad bytes alone. A 5-byte
        // password keeps its 5 bytes followed by the first 27 pad bytes.
        int len_to_copy = 0;
        byte[] paddedPasswordBytes = new byte[PASSWORD_BLOCK_LENGTH];

        if (passwordBytes != null) {
            len_to_copy = Math.min(PASSWORD_BLOCK_LENGTH, passwordBytes.length);
            System.arraycopy(passwordBytes, 0, paddedPasswordBytes, 0, len_to_copy);
        }

        //copy of bytes which were missing for first 32 bytes
        int paddingBytesCount = PASSWORD_BLOCK_LENGTH - len_to_copy;
        if (paddingBytesCount > 0) {
            System.arraycopy(PAD_BYTES, 0, paddedPasswordBytes, len_to_copy, paddingBytesCount);
        }

        return paddedPasswordBytes;
    }

    /**
     * convert the string password into bytes.
     * if charEncoding is not given, then ISO-8859-1 is used.
     *  
     * @param password
     * @param charEncoding
     * @return
     * 
     */
    private static byte[] passwordStringToBytes(String password, String charEncoding) {

        // Null and empty are treated the same and lead to a padding-only block.
        if( password == null || password.length() == 0 ) {
            return null;
        }

        if( charEncoding == null ) {
            charEncoding = "ISO-8859-1";
        }

        byte[] passwordBytes = null;
        try {
            // With ISO-8859-1, chars outside Latin-1 become the charset's replacement byte.
            passwordBytes = password.getBytes(charEncoding);
        } catch( Throwable th ) {
            PDFParser.LOGGER.error("Error during password converting with encoding: "+charEncoding);
        }

        if( passwordBytes == null ) { //Fall back in case of problems
            // The fallback keeps only the low 8 bits of each char.
            passwordBytes = getBytes(password);
        }

        return passwordBytes;
    }
    
    private static byte[] getBytes(String string) {
        byte[] bytes = new byte[string.length()];
        for (int i = 0; i < string.length(); i++) {
            bytes[i] = (byte) string.charAt(i);
        }
        return bytes;
    }    

    /**
     * Created lazily and then reused with a reset, so each instance has its own digest.
     */
    @SuppressFBWarnings(value="WEAK_MESSAGE_DIGEST_MD5", justification="<reason>")
    MessageDigest initMD5() {
        //This in not a general instance because java class is not threadsave hence
        //when pdf is encrypted and more the one instance of this class exist
        //at max thread number can appear exceptions/errors/wrong work!
        if (messageDigest == null) {
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (Throwable th) {
               throw new RuntimeException("MD5 not available: "+th.getMessage());
            }
        } else {
            messageDigest.reset();
        }

        return messageDigest;
    }    
    
    // pdf expects LSB
    private static byte[] intToByteArray(int i) {
        // Least significant byte first, e.g. 0x12345678 gives 78 56 34 12 and -1 gives four 0xFF
        // bytes.
        byte[] res = new byte[4];
        res[0] = (byte) (i);
        res[1] = (byte) (i >> 8);
        res[2] = (byte) (i >> 16);
        res[3] = (byte) (i >> 24);
        return res;
    }

    /**
     * This method converts a hex String to a byte array in which each byte contains 2 characters
     * @param hexData
     * @return byte array without preceding <> of string
     */
    private static byte[] hexStringToByteArray(String hexData) {
        // Expects "<...>" with optional whitespace only outside the brackets. Whitespace between
        // digits throws in readHexEncodedBytes. An empty string fails at charAt(0).
        int startPos = 0;
        int endPos = hexData.length() - 1;
        // Search for < begin of hex stream
        while (Character.isWhitespace(hexData.charAt(startPos)) && startPos < endPos) {
            startPos++;
        }
        if (hexData.charAt(startPos) != '<') {
            throw new RuntimeException("invalid form of hex string: " + hexData);
        }
        // Search for > end of hex stream
        while (Character.isWhitespace(hexData.charAt(endPos)) && (endPos > startPos)) {
            endPos--;
        }
        if (hexData.charAt(endPos) != '>') {
            throw new RuntimeException("invalid form of hex string: " + hexData);
        }
        startPos++;// now we are on first "real" data position
        // endPos still points at '>', so size counts only the digits. For example, "<4A0F>" gives
        // size 4 and the bytes 0x4A, 0x0F, and "<>" gives an empty array.
        int size = endPos - startPos;
        // An odd digit count is rejected, not padded.
        if (size % 2 != 0) {
            throw new RuntimeException(" invalid count of bytes in hex string: " + hexData);
        }

        int byteSize = size / 2;

        byte byteData[] = new byte[byteSize];
        byte b1, b2;
        char ch;

        for (int i = 0; i < byteSize; i++) {
            ch = hexData.charAt(startPos + (2 * i));
            b1 = readHexEncodedBytes(ch);
            ch = hexData.charAt(startPos + (2 * i + 1));
            b2 = readHexEncodedBytes(ch);
            byteData[i] = (byte) (((b1 << 4) & 0xf0) | b2);
        }

        return byteData;
    }
    
    private static byte readHexEncodedBytes(char ch) {
        byte res = 0;
        switch (ch) {
            case '0':
                res = 0;
                break;
            case '1':
                res = 1;
                break;
            case '2':
                res = 2;
                break;
            case '3':
                res = 3;
                break;
            case '4':
                res = 4;
                break;
            case '5':
                res = 5;
                break;
            case '6':
                res = 6;
                break;
            case '7':
                res = 7;
                break;
            case '8':
                res = 8;
                break;
            case '9':
                res = 9;
                break;
            case 'A':
            case 'a':
                res = 10;
                break;
            case 'B':
            case 'b':
                res = 11;
                break;
            case 'C':
            case 'c':
                res = 12;
                break;
            case 'D':
            case 'd':
                res = 13;
                break;
            case 'E':
            case 'e':
                res = 14;
                break;
            case 'F':
            case 'f':
                res = 15;
                break;
            default:
                throw new RuntimeException("invalid hex character: " + ch);
        }
        return res;
    }  
    
    byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public static byte[] getArrayOfLowOrderBytes(String str) {
        byte[] data = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            data[i] = (byte) (str.charAt(i) & 0xFF);
        }
        return data;
    }
    
    
    /**
     * Thrown if the document could not be decrypted.
     */
    public static final class DecryptionException extends RuntimeException {
        /**
         * The serial version UID.
         */
        private static final long serialVersionUID = -7719309824141276491L;

        private String filename;

        private boolean wasUsingPassword;

        /**
         * Constructor.
         * 
         * @param cause The cause of the exception.
         * @param usingPassword The usingPassword to set.
         */
        public DecryptionException(Throwable cause, boolean usingPassword) {
            // wasUsingPassword tells callers whether a password was involved when decryption
            // failed.
            super(cause);
            wasUsingPassword = usingPassword;
        }

        /**
         * Constructor.
         * 
         * @param cause The cause of the exception.
         * @param usingPassword The usingPassword to set.
         * @param name the name of the document
         */
        public DecryptionException(Throwable cause, boolean usingPassword, String name) {
            super(cause);
            wasUsingPassword = usingPassword;
            this.filename = name;
        }

        /**
         * @param name source of the document
         */
        public void setFilename(String name) {
            this.filename = name;
        }

        /**
         * @return filename
         */
        public String getFilename() {
            return filename;
        }

        /**
         * @return Returns the usingPassword.
         */
        public boolean wasUsingPassword() {
            return wasUsingPassword;
        }
    }

    /**
     * State is rebuilt by every initKey, so one instance can be re-keyed, as calculateUserentry
     * does. It is not meant for use by several threads at once.
     */
    public static class RC4 {

        private byte[] state = new byte[256];

        /**
         * The decrypt/encrypt process is completely symetric.
         * 
         * @param source
         * @return encrypted or decrypted byte-Array
         */
        public byte[] crypt(byte[] source) {
            return decrypt(source, source.length);
        }

        /**
         * The decrypt/encrypt process is completely symmetric. In addition to {@link #crypt(byte[])} the
         * given length can be smaller than the entire data.
         * 
         * @param source
         * @param length
         * @return encrypted or decrypted byte-Array
         */
        public byte[] decrypt(byte[] source, int length) {

            // The source array is overwritten, so callers that still hold it see the result.
            byte[] dest = source; // save space, modify the data directly
            int i = 0;
            // i and j restart on every call while the state keeps its permutation. Data must be
            // passed in one call after initKey to match a single RC4 stream.
            int j = 0;

            for (int k = 0; k < length; k++) {
                i = (i + 1) & 0xFF;
                // State bytes are signed, but & 0xFF still keeps the low eight bits, giving the
                // right index.
                j = (state[i] + j) & 0xFF;
                // swap the two values
                byte tmp = state[i];
                state[i] = state[j];
                state[j] = tmp;

                byte random = state[(state[i] + state[j]) & 0xFF];

                // do the cryptographic thing with xor
                dest[k] = (byte) (source[k] ^ random);
            }

            return dest;
        }

        public RC4 initKey(byte[] key) {
            int i = 0;
            int j = 0;
            for (int k = 0; k < 256; k++) {
                state[k] = (byte) k;
            }
            for (; i < 256; i++) {
                // The key must be non-empty, since its length is used as a divisor. Shorter keys
                // repeat cyclically over the 256 positions.
                j = (key[i % key.length] + state[i] + j) & 0xFF;
                byte tmp = state[i];
                state[i] = state[j];
                state[j] = tmp;
            }

            return this;
        }

    }

}

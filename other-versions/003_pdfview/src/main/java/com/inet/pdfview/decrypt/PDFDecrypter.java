package com.inet.pdfview.decrypt;

import com.inet.logging.LogManager;
import com.inet.pdfview.PDFParser;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.annotation.SuppressFBWarnings;

/**
 * Decrypts objects with RC4 using a document-wide key derived with MD5. getDecrypter chooses
 * between this and the AES decrypters based on the encryption dictionary values.
 */
public class PDFDecrypter {
  
  /** length of password padding */
  private static final int PASSWORD_BLOCK_LENGTH = 32;

  /** maximum length of key to use for RC4 encryption, see 7.6.3.2 Algorithm 2: Computing an encryption key */
  static final int MAX_OBJECT_KEY_LENGTH = 16;

  /** base permissions for all files */
  static final int BASE_PERMISSIONS = 0xFFFFF0C0;

  /** permission for printing */
  static final int ALLOW_PRINT = 1<<2;
  /** permission for modifications */
  static final int ALLOW_MODIFY = 1<<3;
  /** permission for copying */
  static final int ALLOW_COPY = 1<<4;
  /** permission for add/modify annotations */
  static final int ALLOW_MODIFY_ANNOTATIONS = 1<<5;
  /** permission for form filling */
  static final int ALLOW_FILL_FIELDS = 1<<8;
  /** permission for content extracting */
  static final int ALLOW_EXTRACT = 1<<9;
  /** permission for document assembling */
  static final int ALLOW_ASSEMBLE = 1<<10;
  /** permission for modifications with current fill-in-field */
  static final int ALLOW_REPRESENTATION = 1<<11;
  
  /** bytes for padding the user password to correct length (32 bytes) */
  private static final byte PAD_BYTES[] = {
    (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41, 
    (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08, 
    (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80, 
    (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A
  };

  /** general encryption key for all objects */
  private byte[] encryptionKey;
  
  /**
   * Reused and reset by initMD5, so one instance must not derive two keys at the same time.
   */
  private MessageDigest messageDigest;
  
  /** General constructor with general decryption key calculation */
  PDFDecrypter(String userPassword, byte[] ownerEntryData, int permission, byte[] docIdData, int keyLength,
      int algorithmType, int handlerRevision, boolean isMetadataEncrypted){
    // keyLength is in bits and becomes keyLength/8 key bytes, e.g. 40 gives 5 and 128 gives 16.
    encryptionKey = calculateGeneralEncryptionKey(userPassword, ownerEntryData, docIdData, isMetadataEncrypted, permission, initMD5(), handlerRevision, keyLength);
  }
  
  
  
  public static PDFDecrypter getDecrypter(String userpassword, String oEntry, String uEntry, int permission, String docID, 
      int keyLength, int algorithmVersion, int handlerRevision, boolean isHexString, String cryptFilterType, String oeEntry,
      String ueEntry, boolean encryptMetaData){
    // Hex entries must be enclosed in angle brackets; otherwise each char contributes its low
    // byte.
    byte[] dataO = isHexString ? hexStringToByteArray(oEntry) : getArrayOfLowOrderBytes(oEntry);
    /* Document ID */
    byte[] docIdData = null;
    /* setup document for decryption */
    if(docID != null){
      docIdData = isHexString ? hexStringToByteArray(docID) : getArrayOfLowOrderBytes(docID);
    }
    switch (algorithmVersion) {
      case 0:
      case 3:
        // neither unpublished algorithm authorized in PDF is supported:
        // unpublished algorithm 1
        // unpublished algorithm 3
        throw new UnsupportedOperationException(
            "Encryption algorithm with code " + algorithmVersion + " is not supported");
      // Version 1 always ends with a 40 bit key; other lengths are logged and overridden.
      case 1:
        // the length of the encryption key shall be 40 bits.
        if (keyLength != 40) {
          LogManager.getApplicationLogger()
              .warn("invalid key length: " + keyLength + " for algorithm version " + algorithmVersion
                  + ": key length has been changed to the value of 40");
          keyLength = 40;
        }
        break;
      // V2 breaks out to the RC4 path below. Any filter other than V2 and AESV2 is rejected.
      case 4:
        // a non-identity crypt filter method is added
        if ("V2".equals(cryptFilterType)) {
          // standard encryption algorithm with RC4, but 128 bit key length
          break;
        } else {
          if ("AESV2".equals(cryptFilterType)) {
            // standard encryption algorithm with AES/128 bit key length
            return new DecrypterAES128(userpassword, dataO, permission, docIdData, keyLength, algorithmVersion,
                handlerRevision, encryptMetaData);
          }
        }
        throw new IllegalArgumentException(
            "Parsing encrypted PDF files of this type is currently not supported: " + "handlerRevision="
                + handlerRevision + ";  algorithmVersion=" + algorithmVersion + ": filter type=" + cryptFilterType);
      // AES-256 gets the raw O, U, OE and UE strings, not decoded bytes. Any other filter on
      // version 5 falls through to the RC4 path.
      case 5:
        // a non-identity crypt filter method is added
        if ("AESV3".equals(cryptFilterType)) {
          // standard encryption algorithm with AES/256 bit key length
          if (userpassword == null) {
            // a password is required for this algorithm
            throw new DecryptionException(null, false/*wasUsingPassword*/);
          }
          return new DecrypterAES256_Rev5and6(userpassword, oEntry, uEntry, ueEntry, oeEntry, permission,
              docIdData, keyLength, handlerRevision, encryptMetaData);
        }
        break;
      // Version 2 and any value above 5 keep the given key length and use the RC4 path.
      default:
        // algorithm with code 2 - the encryption key shall be of variable
        // length, in the range 40 - 128 bits (multiple of 8 bits)
        break;
    }
    // standard revision 2 and 3 encryption algorithm MD5
    return new PDFDecrypter(userpassword, dataO, permission, docIdData, keyLength, algorithmVersion,
        handlerRevision, encryptMetaData);
  }
  
  
  /**
   * Calculates the user entry (U) 
   * (see  7.6.3.3 Algorithm 5: Computing the encryption dictionary’s U (user password) value (Security handlers of revision 3)).
   * The U key can only be calculated by the owner, because the owner knows the user password
   * to calculate the right decryption key
   * 
   * @param decryptor the decryptor which contains calculated user key.
   * @param docID global identifier.
   * @param isHexString tue if the docID is a hexdecimal string. otherwise it is handle as binary String.
   * @return the calculated user entry
   */
  public static  byte[] calculateUserentry(PDFDecrypter decryptor, String docID, boolean isHexString) {
    /*
     * the RC4 key is the encryption key itself
     */
    byte[] key = decryptor.encryptionKey;
    /* hash the padding string and the doc ID */
    MessageDigest md5 = getMD5();
    // The result is MD5 of the pad bytes followed by the document ID, encrypted with the key and
    // then 19 more times with round keys. docID must not be null here.
    md5.update(PAD_BYTES);
    /* get the doc ID */
    byte[] docIdData = isHexString ? hexStringToByteArray(docID) : getArrayOfLowOrderBytes(docID);
    byte[] result = md5.digest(docIdData);
    RC4 rc4 = new RC4();
    // RC4 works in place, so result and decrypt are the same array after this.
    byte[] decrypt = rc4.initKey(key).crypt(result);
    for (int i = 1; i <= 19; i++) {
      byte[] iterationKey = new byte[key.length];
      // A fresh copy each round, so the XOR with the round number never accumulates on the base
      // key.
      System.arraycopy(key, 0, iterationKey, 0, key.length);
      for (int j = 0; j < key.length; j++) {
         iterationKey[j] ^= i;
      }
      decrypt = rc4.initKey(iterationKey).crypt(decrypt);
    }
    return decrypt;
  }
  
  
  /**
   * Get the used {@link MessageDigest}.
   * @return the instance
   */
  @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "MD5 is a requirement of the PDF specification. It's only used to decode the input PDF files.")
  public static MessageDigest getMD5() {
    // Unlike initMD5, each call returns a new independent instance.
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      return md5;
    } catch (Throwable th) {
      throw new RuntimeException("MD5 not available: " + th.getMessage());
    }
  }

  /**
   * Decrypts the given buffer of data.
   * 
   * @param bytes input buffer.
   * @param length count of bytes to decrypt beginning with index 0
   */
  public byte[] decrypt(byte[] bytes, int length, int objNum, int revNum) {
    // Each object gets its own key from its numbers. The buffer is decrypted in place and
    // returned.
    byte[] currentKey = computeObjectEncryptionKey(objNum, revNum);
    return new RC4().initKey(currentKey).decrypt(bytes, length);
  }

  /**
   * Calculates the general encryption key of the document.
   * 
   * @param userPassword The password to decrypt the document or <code>null</code> for no password. 
   *        Should be have format ISO-8859-1 to convert to a byte array
   * @param ownerEntryAsByteArray the owner entry
   * @param docIdData file identifier
   * @param isMetadataEncrypted 
   * @param permission the permissions
   * @param messageDigest used for digest calculation and must have already called initMD5() before call
   * @param handlerRevision the revision number
   * @param keyLength count of bits of the key
   * @return the decryptor key. The length is determined by the keyLength / 8
   */
  public static byte[] calculateGeneralEncryptionKey(String userPassword, byte[] ownerEntryAsByteArray, 
      byte[] docIdData, boolean isMetadataEncrypted, int permission, MessageDigest messageDigest, 
      int handlerRevision, int keyLength) {
    // Key bytes beyond the 16 MD5 bytes stay zero.
    byte[] encryptionKey = new byte[ keyLength / 8 ];
    
    // A null or empty password gives the 32 pad bytes alone.
    byte[] paddedUserPasswordBytes = getPaddedPasswordBytes(passwordStringToBytes(userPassword, null));
    /* 
     * create an decryption key based on the given password 
     */
    messageDigest.update(paddedUserPasswordBytes); //get the padded user password
    // After the padded password the inputs follow as O, P, ID; another order gives another key.
    messageDigest.update(ownerEntryAsByteArray); //get the O Entry
    // P is added low-order byte first, e.g. 0x01020304 gives 04 03 02 01.
    messageDigest.update(intToByteArray(permission)); //get the permissions
    // add document ID if given
    if(docIdData!=null) {
      messageDigest.update(docIdData); //get the ID Entry
    }
    // From revision 4 on, unencrypted metadata adds four 0xFF bytes.
    if(handlerRevision >= 4 && !isMetadataEncrypted){
      messageDigest.update(intToByteArray(0xFFffFFff));
    }
    
    // digest() also resets the digest, so each following digest call hashes only its own input.
    byte[] md = messageDigest.digest();
    if(handlerRevision >= 3){
      // Revision 3 and up re-hash 50 times, each time only the first key-length bytes of the
      // previous hash.
      for(int k = 0; k < 50; k++){
        md = messageDigest.digest(Arrays.copyOf(md, encryptionKey.length));
      }
    }
    System.arraycopy(md, 0, encryptionKey, 0, Math.min(md.length, encryptionKey.length));
    return encryptionKey;
  }
  
  
  /**
   * See 7.6.3.4 Algorithm 3: Computing the encryption dictionary’s O (owner password) value (Security handlers of revision 3)
   * @param ownerPassword a clear text password or Hex encoded
   * @param userPassword a clear text password
   * @param isHex if true the owner password is Hex otherwise clear text
   * @param revision the handler revision
   * @param length the key length
   * @return the key
   */
  public static byte[] calculateOwnerKey(String ownerPassword, String userPassword, boolean isHex,
      int revision, int length) {
    byte[] ownerPasswordAsByteArray = isHex ? hexStringToByteArray(ownerPassword) : getArrayOfLowOrderBytes(ownerPassword);
    ownerPasswordAsByteArray = getPaddedPasswordBytes(ownerPasswordAsByteArray);

    final MessageDigest md5;
    md5 = getMD5();
    // Only the padded owner password is hashed. Revision 3 and up re-hash the full 16 bytes 50
    // times.
    byte[] key = md5.digest(ownerPasswordAsByteArray);
    if(revision >= 3) {
      for(int i = 0; i < 50; i++) {
        md5.reset();
        key = md5.digest(key);
      }
    }

    // Revision 2 uses 5 bytes. Later revisions use length/8 capped at 16, e.g. 128 bits gives 16
    // bytes.
    final byte[] rcKey = Arrays.copyOf(key, revision > 2 ? Math.min(length / 8, key.length) : 5);
    RC4 rc4 = new RC4().initKey(rcKey);
    byte[] paddedUserPasswordBytes = getPaddedPasswordBytes(passwordStringToBytes(userPassword, null));
    byte[] encryptedUserPW = rc4.crypt(paddedUserPasswordBytes);
    if(revision >= 3) {
      for(int i = 1; i <= 19; i++) {
        // Each round XORs a fresh copy of the base key with the round number, not the previous
        // round key.
        byte[] iterationKey = Arrays.copyOf(rcKey, rcKey.length);
        for(int j = 0; j < rcKey.length; j++) {
          iterationKey[j] ^= i;
        }
        encryptedUserPW = rc4.initKey(iterationKey).crypt(encryptedUserPW);
      }
    }
    return encryptedUserPW;
  }
  

  /**
   * Computes the RC4 key of a single object from the general encryption key.
   * @param objNum the object number
   * @param revNum the generation number
   * @return the object key or null if there is no general encryption key
   */
  byte[] computeObjectEncryptionKey(int objNum, int revNum) {
    byte[] currentKey = null;
    if(this.getEncryptionKey() != null){
      // 7.6.3.2 Algorithm 2
      int n = this.getEncryptionKey().length;
      // Example: a 5 byte key gives 10 input bytes and a 10 byte object key. A 16 byte key gives
      // 21 input bytes, cut to 16.
      final int size = n+5;
      byte[] tmp = new byte[size];
      // per Algorithm 1 for 3.5 and before
      // Step 1: get(create) the encryption key
      System.arraycopy(this.getEncryptionKey(), 0, tmp, 0, n);
      // Step 2: extend the encryption key by the object number and generation number.
      tmp[n] = (byte) objNum;
      // The object number adds its low three bytes and the generation its low two, low-order
      // first; higher bits are dropped.
      tmp[n + 1] = (byte) (objNum >> 8);
      tmp[n + 2] = (byte) (objNum >> 16);
      tmp[n + 3] = (byte) revNum;
      tmp[n + 4] = (byte) (revNum >> 8);
      // ignore Salt if AES

      // Step 3: Initialize the MD5 hash function
      currentKey = initMD5().digest(tmp);
      // Step 4: The first n+5 bytes, up to a maximum of 16, of this array
      // shall be used as the key
      int maxLengthOfObjectKey = Math.min(size, MAX_OBJECT_KEY_LENGTH);
      // MD5 yields 16 bytes, so only keys shorter than that are truncated.
      if (currentKey.length > maxLengthOfObjectKey) {
        tmp = new byte[maxLengthOfObjectKey];
        System.arraycopy(currentKey, 0, tmp, 0, maxLengthOfObjectKey);
        currentKey = tmp;
      }
    }
    return currentKey;
  }

  /**
   * Returns a byte array which length is extended to {@link #PASSWORD_BLOCK_LENGTH}.
   * If the length of the password is greater than 32 the PDF Specification needs only the first 32 bytes (trailing bytes are truncated).
   * If the range of the password is smaller than 32 the value from the {@link PDFDecrypter#PAD_BYTES} are used for padding.
   * 
   * @param passwordBytes the clear text password
   * @return a new byte array exactly {@link #PASSWORD_BLOCK_LENGTH} long.
   */
  private static byte[] getPaddedPasswordBytes(byte[] passwordBytes) {
    int len_to_copy = 0;
    byte[] paddedPasswordBytes = new byte[PASSWORD_BLOCK_LENGTH];
    if (passwordBytes != null) {
      len_to_copy = Math.min(PASSWORD_BLOCK_LENGTH, passwordBytes.length);
      System.arraycopy(passwordBytes, 0, paddedPasswordBytes, 0, len_to_copy);
    }
    // Example: a 5 byte password keeps its bytes followed by the first 27 pad bytes; more than 32
    // bytes are cut to 32.
    int paddingBytesCount = PASSWORD_BLOCK_LENGTH - len_to_copy;
    if (paddingBytesCount > 0) {
      System.arraycopy(PAD_BYTES, 0, paddedPasswordBytes, len_to_copy, paddingBytesCount);
    }
    return paddedPasswordBytes;
  }

  /**
   * Transforms the userpassword into an byte array for decrypter
   * 
   * @param pUserPassword the clear text password
   * @param charEncoding the used charset as string representation
   * @return if the password has a wrong encoding the method uses the low bytes of the chars. if the parameter pUserPassword
   *         is <code>null</code> or empty the method returns null
   */
  private static byte[] passwordStringToBytes(String pUserPassword, String charEncoding) {
    byte[] userPasswordBytes = null;
    /* password from string to byte array */
    if (pUserPassword != null && pUserPassword.length() != 0) {
      if (charEncoding == null) {
        charEncoding = "ISO-8859-1";
      }
      // String.getBytes replaces unmappable chars instead of failing, so the fallback only runs
      // when the charset name itself is rejected.
      try {
        userPasswordBytes = pUserPassword.getBytes(charEncoding);
      } catch (Throwable th) {
        PDFParser.LOGGER.error("Error during password converting with encoding: " + charEncoding);
      }
      if (userPasswordBytes == null) {
        // get ISO-8859-1 (Latin1) bytes
        userPasswordBytes = getBytes(pUserPassword);
      }
    }
    return userPasswordBytes;
  }

  /**
   * Transforms from String with only char up to 255 to a byte array.
   * @param string A string with only ChartSet ISO-8859-1 char
   * @return the byte array
   */
  private static byte[] getBytes(final String string) {
    // The cast keeps only the low 8 bits of each char.
    byte[] bytes = new byte[string.length()];
    for (int i = 0; i < string.length(); i++) {
      bytes[i] = (byte) string.charAt(i);
    }
    return bytes;
  }


  /**
   * Initializes or resets the help field <code>messageDigest</code>.
   */
  @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "MD5 is a requirement of the PDF specification. It's only used to decode the input PDF files.")
  MessageDigest initMD5() {
    // Created on first use and only reset afterwards; the same instance is returned every time.
    if (messageDigest == null) {// init MD5 algorithm
      try {
        messageDigest = MessageDigest.getInstance("MD5");
      } catch (Throwable th) {
        throw new RuntimeException("MD5 not available: " + th.getMessage());
      }
    } else {
      messageDigest.reset();
    }
    return messageDigest;
  }

  /**
   * Low-order byte first.
   */
  private static byte[] intToByteArray(int i) {
    byte[] res = new byte[4];
    res[0] = (byte) i;
    res[1] = (byte) (i >> 8);
    res[2] = (byte) (i >> 16);
    res[3] = (byte) (i >> 24);
    return res;
  }
  
  /** 
   * parsed the input string and writes a byte array
   * 
   * @param hexData the input string with the HEX values, must be in format<br>&lt;?*[HEX]*?&gt;
   * @return the byte array result
   */
  private static byte[] hexStringToByteArray(String hexData) {
    // Surrounding whitespace is skipped. The rest must be '<', hex digits and '>', with no inner
    // whitespace. "<0A1f>" gives {0x0A, 0x1F} and "<>" gives an empty array. An odd digit count
    // throws, and so does an empty string, from charAt.
    int startPos = 0, endPos = hexData.length() - 1;
    while (Character.isWhitespace(hexData.charAt(startPos)) && (startPos < endPos)) {
      startPos++;
    }
    if (hexData.charAt(startPos) != '<') {
      throw new RuntimeException("invalid form of hex string: " + hexData);
    }
    while (Character.isWhitespace(hexData.charAt(endPos)) && (endPos > startPos)) {
      endPos--;
    }
    if (hexData.charAt(endPos) != '>') {
      throw new RuntimeException("invalid form of hex string: " + hexData);
    }
    startPos++;
    int size = endPos - startPos;
    if (size%2 != 0) {
      throw new RuntimeException(" invalid count of bytes in hex string: " + hexData);
    }
    int byteSize = size/2;
    byte[] byteData = new byte[byteSize];
    byte b1, b2;
    for (int i = 0; i < byteSize; i++) {
      char ch = hexData.charAt(startPos + 2*i);
      b1 = readHexEncodedBytes(ch);
      ch = hexData.charAt(startPos + 2*i + 1);
      b2 = readHexEncodedBytes(ch);
      // & binds before |, so the high nibble is masked and the low nibble ORed in.
      byteData[i] = (byte)((b1 << 4) & 0xF0 | b2) ;
    }
    return byteData;
  }
  
  /**
   * Accepts 0-9 and a-f in either case; anything else throws.
   */
  private static byte readHexEncodedBytes(char ch){
    byte res;
    switch (ch) {
      case 'f':
      case 'F':
        res = 0x0F;
        break;
      case 'e':
      case 'E':
        res = 0x0E;
        break;
      case 'd':
      case 'D':
        res = 0x0D;
        break;
      case 'c':
      case 'C':
        res = 0x0C;
        break;
      case 'b':
      case 'B':
        res = 0x0B;
        break;
      case 'a':
      case 'A':
        res = 0x0A;
        break;
      case '9':
        res = 0x09;
        break;
      case '8':
        res = 0x08;
        break;
      case '7':
        res = 0x07;
        break;
      case '6':
        res = 0x06;
        break;
      case '5':
        res = 0x05;
        break;
      case '4':
        res = 0x04;
        break;
      case '3':
        res = 0x03;
        break;
      case '2':
        res = 0x02;
        break;
      case '1':
        res = 0x01;
        break;
      case '0':
        res = 0x00;
        break;
      default:
        throw new RuntimeException("invalid hex character: " + ch);
    }
    return res;
  }

  /**
   * @return the encryptionKey
   */
  byte[] getEncryptionKey() {
    return encryptionKey;
  }
  
  /**
   * Returns the low order byte of every char of the string.
   * @param str the input string
   * @return data the bytes
   */
  public static byte[] getArrayOfLowOrderBytes(String str) {
    byte[] data = new byte[str.length()];
    for(int i = 0; i < str.length(); i++ ) {
      data[i] = (byte) (str.charAt(i) & 0xFF);
    }
    return data;
  }
  
  /** 
   * If the user password is used and the user is unknown DecryptionException is used that a
   * wrong password was used.
   *
   */
  public static final class DecryptionException extends RuntimeException {
    
    private static final long serialVersionUID = -7719309824141276491L;
    private String filename;
    private boolean wasUsingPassword;


    /**
     * @param cause the case of this exception.
     * @param wasUsingPassword if the exception was caused by the use of an owner pw.
     */
    public DecryptionException(Throwable cause, boolean wasUsingPassword) {
      super(cause);
      this.wasUsingPassword = wasUsingPassword;
    }
  
    /**
     * @param cause the case of this exception.
     * @param wasUsingPassword if the exception was caused by the use of an owner pw.
     * @param fileName the filename to decrypt
     */
    public DecryptionException(Throwable cause, boolean wasUsingPassword, String fileName) {
      super(cause);
      this.wasUsingPassword = wasUsingPassword;
      this.filename = fileName;
    }
    
    /**
     * Set the filename of this exception.
     * @param filename the filename
     */
    public void setFilename(String filename) {
      this.filename = filename;
    }
    
    /**
     * The filename of this Exception.
     * @return the filename
     */
    public String getFilename() {
      return filename;
    }
    
    /**
     * True if the exception was caused by the use of an owner pw.
     * @return if the exception was caused by the use of an owner pw.
     */
    public boolean wasUsingPassword() {
      return wasUsingPassword;
    }
  }
  
  
  /** RC4 crypter implementation*/
  public static class RC4 {

    /**
     * Permutation of 0..255 stored as signed bytes. Only the low 8 bits matter because every index
     * is masked with 0xff.
     */
    private byte[] state = new byte[256];

    /**
     * Crypts the complete given buffer in place.
     * 
     * @param source the input buffer
     * @return the same buffer with the changed bytes
     */
    public byte[] crypt(final byte[] source) {
      return decrypt(source, source.length);
    }

    /**
     * 
     * @param source the input buffer
     * @param length count of bytes to decrypt from 0
     * @return the same buffer with the changed bytes
     */
    public byte[] decrypt(final byte[] source, int length) {
      // The output overwrites the input buffer.
      byte[] dest = source;

      // Counters restart at zero on every call while the state keeps its permutation, so an
      // independent stream needs initKey first.
      int i = 0;
      int j = 0;
      for (int k = 0; k < length; k++) {
        i = i + 1 & 0xff;
        // + binds before &, so this is (state[i] + j) mod 256; a negative byte does not change the
        // low 8 bits.
        j = state[i] + j & 0xff;
  
        byte tmp = state[i];
        state[i] = state[j];
        state[j] = tmp;
        
        final byte random = state[state[i] + state[j] & 0xff];
  
        dest[k] = (byte) (source[k] ^ random);
      }
      return dest;
    }

    /**
     * @param key the key to init
     * @return this instance with new configuration
     */
    public RC4 initKey(final byte[] key) {
      // Key bytes repeat cyclically over all 256 steps; an empty key throws ArithmeticException
      // from the modulo.
      int j = 0;
      for (int k = 0; k < 256; k++)
        state[k] = (byte) k;
      for (int i = 0; i < 256; i++) {
        j = key[i % key.length] + state[i] + j & 0xff;

        byte tmp = state[i];
        state[i] = state[j];
        state[j] = tmp;
      }
      return this;
    }
  }
}

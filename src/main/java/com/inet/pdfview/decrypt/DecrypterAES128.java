package com.inet.pdfview.decrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PDF Decrypter for AES 128 Bit
 */
public class DecrypterAES128 extends PDFDecrypter {

  private String userPassword;

  /**
   * @param userPassword        the user password
   * @param ownerEntryData      the owner entry
   * @param permission          the permission entry
   * @param docIdData           the doc id
   * @param encryptKeyLength    the key length
   * @param algorithmVersion    Version of the algorithm
   * @param handlerRevision     Revision of the handler
   * @param isMetadataEncrypted true if the metadata is encrypted too
   */
  DecrypterAES128( final String userPassword, final byte[] ownerEntryData, final int permission, final byte[] docIdData, final int encryptKeyLength, final int algorithmVersion, final int handlerRevision, final boolean isMetadataEncrypted ) {
    super( userPassword, ownerEntryData, permission, docIdData, encryptKeyLength, algorithmVersion, handlerRevision, isMetadataEncrypted );
    this.userPassword = userPassword;
  }

  /**
   * @inheritDoc
   */
  @Override
  public byte[] decrypt( final byte[] bytes, final int length, final int objNum, final int revNum ) throws RuntimeException {
    try {
      final byte[] currentKey = computeObjectEncryptionKey( objNum, revNum );
      try {
        return decrypt( bytes, length, currentKey, false );
      } catch( IllegalBlockSizeException | BadPaddingException e ) { // padded decryption failed, retry without padding
        try {
          return decrypt( bytes, length, currentKey, true );
        } catch( Exception e2 ) {
          throw new DecryptionException( e2, userPassword != null && !userPassword.isEmpty() );
        }
      } catch( InvalidKeyException | InvalidAlgorithmParameterException e ) {
        throw new DecryptionException( e, userPassword != null && !userPassword.isEmpty() );
      }
    } catch( final NoSuchAlgorithmException | NoSuchPaddingException e ) {
      throw new RuntimeException( e );
    }
  }

  byte[] decrypt( final byte[] initVectorAndEncryptedData, final int length, final byte[] currentKey, boolean noPadding ) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    final Cipher mainCipher = Cipher.getInstance( "AES/CBC/" + ( noPadding ? "NoPadding" : "PKCS5Padding" ) );

    // no encrypted data available
    final int availableLength = Math.min( length, initVectorAndEncryptedData.length );
    if( availableLength <= 16 ) {
      return Arrays.copyOf( initVectorAndEncryptedData, Math.max( availableLength, 0 ) );
    }

    // get init vector
    final byte[] iv = new byte[16];
    System.arraycopy( initVectorAndEncryptedData, 0, iv, 0, iv.length );
    // get encrypted data
    final int copyLength = availableLength - iv.length;
    final int arrayLength = noPadding ? ( copyLength + 15 ) / 16 * 16 : copyLength; // if there is no padding, the data must by a multiplicate of 16
    final byte[] encrypted = new byte[arrayLength];
    System.arraycopy( initVectorAndEncryptedData, iv.length, encrypted, 0, copyLength );

    final AlgorithmParameterSpec paramSpec = new IvParameterSpec( iv );

    final SecretKeySpec fileDecryptionKey = new SecretKeySpec( currentKey, "AES" );
    mainCipher.init( Cipher.DECRYPT_MODE, fileDecryptionKey, paramSpec );
    final byte[] res = mainCipher.doFinal( encrypted );
    return res;
  }

  /**
   * @inheritDoc
   */
  @Override
  byte[] computeObjectEncryptionKey( final int objNum, final int revNum ) {
    byte[] currentKey = null;
    if( getEncryptionKey() != null ) {
      // file key + object number (3 bytes) + revision number (2 bytes) + AES salt (4 bytes)
      final int n = getEncryptionKey().length;
      final int size = n + 9;
      byte[] tmp = new byte[size];
      System.arraycopy( getEncryptionKey(), 0, tmp, 0, n );
      tmp[n] = (byte)objNum;
      tmp[n+1] = (byte)( objNum >> 8 );
      tmp[n+2] = (byte)( objNum >> 16 );
      tmp[n+3] = (byte)revNum;
      tmp[n+4] = (byte)( revNum >> 8 );
      // AES salt "sAlT"
      tmp[n+5] = (byte)'s';
      tmp[n+6] = (byte)'A';
      tmp[n+7] = (byte)'l';
      tmp[n+8] = (byte)'T';
      currentKey = initMD5().digest( tmp );
      int maxLengthOfObjectKey = Math.min( n+5, 16);
      if( currentKey.length > maxLengthOfObjectKey ) {
        tmp = new byte[maxLengthOfObjectKey];
        System.arraycopy( currentKey, 0, tmp, 0, maxLengthOfObjectKey );
        currentKey = tmp;
      }
    }
    return currentKey;
  }
}

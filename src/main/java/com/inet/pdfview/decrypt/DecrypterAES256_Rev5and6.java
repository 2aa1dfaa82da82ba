package com.inet.pdfview.decrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The decrypter for AES-256 (/AESV3) of the standard security handler, revisions 5 and 6. All objects are decrypted
 * with the file key itself, which is unwrapped from /UE with the user password.
 */
public class DecrypterAES256_Rev5and6 extends DecrypterAES128 {

    /**
     * The 32-byte result of unwrapping /UE. It is used for every object.
     */
    private final byte[] fileKey;

    /**
     * Checks the user password and computes the file key.
     *
     * @param userPassword the user password, not null
     * @param oEntry the /O string, each char one byte
     * @param uEntry the /U string (hash, validation salt, key salt: 48 bytes), each char one byte
     * @param ueEntry the /UE string (the encrypted file key), each char one byte
     * @param oeEntry the /OE string, each char one byte
     * @param permission the /P value
     * @param docIdData the first string of the document ID
     * @param keylength the key length in bits
     * @param handlerRevision the revision: 5 hashes once with SHA-256, 6 with algorithm 2.B of ISO 32000-2
     * @param encryptMetaData whether the metadata is encrypted
     * @throws DecryptionException if the password is wrong
     */
    DecrypterAES256_Rev5and6( String userPassword, String oEntry, String uEntry, String ueEntry, String oeEntry, int permission, byte[] docIdData,
                              int keylength, int handlerRevision, boolean encryptMetaData ) {
        // The base class always gets key length 128 and version 5. Its per-object key is replaced
        // by computeObjectEncryptionKey below.
        super( userPassword, getArrayOfLowOrderBytes( oEntry ), permission, docIdData, 128, 5, handlerRevision, encryptMetaData );
        byte[] password = userPassword.getBytes( StandardCharsets.UTF_8 );
        // Only the first 127 UTF-8 bytes of the password are used.
        password = Arrays.copyOf( password, Math.min( password.length, 127 ) );
        byte[] u = getArrayOfLowOrderBytes( uEntry );
        try {
            // /U holds the hash in bytes 0-31, the validation salt in 32-39 and the key salt in
            // 40-47. The password is accepted if its hash with the validation salt equals the
            // first 32 bytes.
            if( u.length < 48 || ueEntry == null
                            || !Arrays.equals( hash( password, Arrays.copyOfRange( u, 32, 40 ), handlerRevision ), Arrays.copyOf( u, 32 ) ) ) {
                throw new DecryptionException( new GeneralSecurityException( "The user password is wrong." ), !userPassword.isEmpty() );
            }
            // The hash with the key salt is the 32-byte AES-256 key that unwraps /UE.
            byte[] intermediateKey = hash( password, Arrays.copyOfRange( u, 40, 48 ), handlerRevision );
            Cipher aes = Cipher.getInstance( "AES/CBC/NoPadding" );
            // Uses a zero IV and no padding. Only the first 32 bytes of /UE are decrypted.
            aes.init( Cipher.DECRYPT_MODE, new SecretKeySpec( intermediateKey, "AES" ), new IvParameterSpec( new byte[16] ) );
            fileKey = aes.doFinal( getArrayOfLowOrderBytes( ueEntry ), 0, 32 );
        } catch( GeneralSecurityException ex ) {
            // Algorithm failures are not password errors, so they are thrown unchecked.
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Computes the hash of a user password with a salt: SHA-256 for revision 5, algorithm 2.B for revision 6.
     */
    private static byte[] hash( byte[] password, byte[] salt, int revision ) throws GeneralSecurityException {
        MessageDigest sha256 = MessageDigest.getInstance( "SHA-256" );
        sha256.update( password );
        byte[] k = sha256.digest( salt );
        byte[] e = null;
        // Revision 5 skips the loop and returns SHA-256 of password and salt. Revision 6 runs at
        // least 64 rounds, then stops once the last byte of e is at most round - 32. e is read
        // only from round 64 on, when it has been set.
        for( int round = 0; revision >= 6 && (round < 64 || (e[e.length - 1] & 0xFF) > round - 32); round++ ) {
            byte[] sequence = new byte[password.length + k.length];
            System.arraycopy( password, 0, sequence, 0, password.length );
            System.arraycopy( k, 0, sequence, password.length, k.length );
            // 64 copies make the input a multiple of 64 bytes, so NoPadding always gets whole
            // blocks.
            byte[] k1 = new byte[64 * sequence.length];
            for( int i = 0; i < 64; i++ ) {
                System.arraycopy( sequence, 0, k1, i * sequence.length, sequence.length );
            }
            Cipher aes = Cipher.getInstance( "AES/CBC/NoPadding" );
            // The first 16 bytes of k are the key and the next 16 the IV. Every hash used gives at
            // least 32 bytes.
            aes.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( k, 0, 16, "AES" ), new IvParameterSpec( k, 16, 16 ) );
            e = aes.doFinal( k1 );
            int sum = 0;
            for( int i = 0; i < 16; i++ ) {
                sum += e[i] & 0xFF;
            }
            // The unsigned sum of the first 16 bytes of e, modulo 3, picks the next hash. A sum of
            // 100 gives 1, which picks SHA-384.
            k = MessageDigest.getInstance( sum % 3 == 0 ? "SHA-256" : sum % 3 == 1 ? "SHA-384" : "SHA-512" ).digest( e );
        }
        // SHA-384 and SHA-512 results are cut to 32 bytes.
        return Arrays.copyOf( k, 32 );
    }

    /**
     * The file key is the key of every object.
     */
    @Override
    byte[] computeObjectEncryptionKey( int objNum, int revNum ) {
        // Every object uses the file key unchanged, whatever objNum and revNum are.
        return fileKey;
    }
}

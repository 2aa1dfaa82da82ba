/*
 * Builds small encrypted one-page files inside the test, computing key derivation and ciphers with
 * MessageDigest and Cipher, and checks that the parser decrypts both a string, the catalog's
 * /Lang, and a stream, the page content. Each test derives a file key, writes a /U (and for
 * revision 6 a /UE) that fits it, and picks one Crypt for strings and one for streams. It then
 * calls open, which writes the file through TestPDF and asserts both decrypted values. The
 * wrong-password cases expect a PDFParseException with the error code invalidPassword.
 */
package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.error.PDFParserErrorCode;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Opens files of the standard security handler, written here with javax.crypto.
 */
public class EncryptionTest {

    /**
     * Fills the password up to 32 bytes in fileKey and is the plain input of the /U value in
     * userEntry, so changing any byte changes both the key and /U.
     */
    private static final byte[] PAD     = HexFormat.of().parseHex( "28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A" );

    /**
     * Written twice as the trailer /ID and hashed into the file key and into the revision 3 and 4
     * /U, so all uses must see the same bytes.
     */
    private static final byte[] ID      = "0123456789abcdef".getBytes( StandardCharsets.ISO_8859_1 );

    /**
     * Its first 32 bytes go into the file key hash and into /O of standard; revision 6 writes all
     * 48 bytes.
     */
    private static final byte[] O       = new byte[48];

    /**
     * Encrypted as object 4 in every test and expected back byte for byte after decryption.
     */
    private static final String CONTENT = "0 0 1 rg 0 0 100 100 re f";

    /** Encrypts the data of an object */
    private interface Crypt {
        /**
         * The object number matters only to implementations that derive an object key; the
         * identity lambda in aes128WithIdentityStrings ignores both arguments.
         */
        byte[] apply( byte[] data, int objNum ) throws Exception;
    }

    /**
     * Writes a one-page file whose catalog has a string /Lang, encrypted as given, and opens it.
     */
    private static PDFFile open( String encrypt, Crypt strings, Crypt streams, String password ) throws Exception {
        // The catalog is the first object, hence object number 1; hex keeps any cipher byte intact
        // inside the string.
        String lang = HexFormat.of().formatHex( strings.apply( "de-DE, German (Germany)".getBytes( StandardCharsets.ISO_8859_1 ), 1 ) );
        // ISO-8859-1 maps each byte 0 to 255 to one char and back, so the cipher bytes pass
        // through the String without loss; number 4 matches /Contents 4 0 R.
        String content = new String( streams.apply( CONTENT.getBytes( StandardCharsets.ISO_8859_1 ), 4 ), StandardCharsets.ISO_8859_1 );
        String id = HexFormat.of().formatHex( ID );
        // The objects are numbered 1 to 5 in the order given, so the encrypt dictionary is the
        // fifth and matches /Encrypt 5 0 R.
        byte[] pdf = TestPDF.buildWithTrailer( "/Encrypt 5 0 R /ID [<" + id + "> <" + id + ">]",
                        "<< /Type /Catalog /Pages 2 0 R /Lang <" + lang + "> >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R >>", TestPDF.stream( "", content ), encrypt );
        PDFFile file = TestPDF.open( pdf, password );
        // A string or stream decrypted with the key of the wrong object number would give other
        // bytes and fail these asserts.
        assertEquals( "de-DE, German (Germany)", file.getRoot().getDictRef( "Lang" ).getStringValue() );
        assertEquals( CONTENT, new String( file.getPage( 0 ).getPageObject().getDictRef( "Contents" ).getStream(), StandardCharsets.ISO_8859_1 ) );
        return file;
    }

    /**
     * Updating part by part yields the hash of all parts concatenated.
     */
    private static byte[] md5( byte[]... parts ) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        for( byte[] part : parts ) {
            md5.update( part );
        }
        return md5.digest();
    }

    /**
     * RC4 is symmetric, so this one ENCRYPT_MODE helper also serves for the chained rounds in
     * userEntry.
     */
    private static byte[] rc4( byte[] key, byte[] data ) throws Exception {
        Cipher rc4 = Cipher.getInstance( "ARCFOUR" );
        rc4.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "ARCFOUR" ) );
        return rc4.doFinal( data );
    }

    /**
     * A fixed IV keeps the output repeatable; the IV is written in front of the cipher text.
     */
    private static byte[] aes( byte[] key, byte[] data ) throws Exception {
        byte[] iv = "initvector012345".getBytes( StandardCharsets.ISO_8859_1 );
        Cipher aes = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        aes.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( iv ) );
        byte[] encrypted = aes.doFinal( data );
        // copyOf puts the 16 IV bytes first and zero-fills the rest, which arraycopy then
        // overwrites with the cipher text.
        byte[] result = Arrays.copyOf( iv, 16 + encrypted.length );
        System.arraycopy( encrypted, 0, result, 16, encrypted.length );
        return result;
    }

    /** Algorithm 2: the file key from the user password */
    private static byte[] fileKey( String password, int revision, int bytes ) throws Exception {
        byte[] padded = Arrays.copyOf( password.getBytes( StandardCharsets.ISO_8859_1 ), 32 );
        // With "pw" two password bytes are kept and the first 30 PAD bytes follow; length() counts
        // chars, equal to bytes under ISO-8859-1, and a password over 32 chars makes the count
        // negative and arraycopy throws.
        System.arraycopy( PAD, 0, padded, password.length(), 32 - password.length() );
        // The /P value -4 is 0xFFFFFFFC, written low byte first as -4, -1, -1, -1; it must match
        // /P -4 in standard.
        byte[] key = md5( padded, Arrays.copyOf( O, 32 ), new byte[] { -4, -1, -1, -1 }, ID );
        // Revision 3 and up hash the first bytes of the key 50 more times; revision 2 keeps the
        // single hash.
        for( int i = 0; revision >= 3 && i < 50; i++ ) {
            key = md5( Arrays.copyOf( key, bytes ) );
        }
        return Arrays.copyOf( key, bytes );
    }

    /** Algorithms 4 and 5: the /U entry */
    private static String userEntry( byte[] key, int revision ) throws Exception {
        // Revision 2 encrypts PAD with the file key (32 bytes); from revision 3 on it starts from
        // a 16-byte MD5 of PAD and ID.
        byte[] u = revision == 2 ? rc4( key, PAD ) : md5( PAD, ID );
        // Twenty RC4 passes, the key of pass i having every byte XORed with i, so pass 0 uses the
        // file key as it is.
        for( int i = 0; revision >= 3 && i < 20; i++ ) {
            byte[] roundKey = key.clone();
            for( int k = 0; k < key.length; k++ ) {
                roundKey[k] ^= i;
            }
            u = rc4( roundKey, u );
        }
        // The 16-byte result of revision 3 and 4 is padded with zeros to 32; revision 2 already
        // has 32.
        return HexFormat.of().formatHex( Arrays.copyOf( u, 32 ) );
    }

    /** Algorithm 1: the key of an object */
    private static byte[] objectKey( byte[] key, int objNum, boolean aes ) throws Exception {
        byte[] salt = aes ? "sAlT".getBytes( StandardCharsets.ISO_8859_1 ) : new byte[0];
        // (byte)objNum keeps only the low byte, enough for objects 1 and 4; the four zeros follow
        // it, and the length is 10 for a 5-byte key and 16 for a 16-byte key.
        return Arrays.copyOf( md5( key, new byte[] { (byte)objNum, 0, 0, 0, 0 }, salt ), Math.min( key.length + 5, 16 ) );
    }

    private static String standard( String entries, String u ) {
        return "<< /Filter /Standard " + entries + " /O <" + HexFormat.of().formatHex( O, 0, 32 ) + "> /U <" + u + "> /P -4 >>";
    }

    @Test
    public void rc4Revision2() throws Exception {
        // A 5-byte file key from a single MD5; strings and streams share one RC4 Crypt.
        byte[] key = fileKey( "", 2, 5 );
        Crypt crypt = ( data, num ) -> rc4( objectKey( key, num, false ), data );
        open( standard( "/V 1 /R 2", userEntry( key, 2 ) ), crypt, crypt, null );
    }

    @Test
    public void rc4Revision3AndWrongPassword() throws Exception {
        byte[] key = fileKey( "pw", 3, 16 );
        Crypt crypt = ( data, num ) -> rc4( objectKey( key, num, false ), data );
        String encrypt = standard( "/V 2 /R 3 /Length 128", userEntry( key, 3 ) );
        open( encrypt, crypt, crypt, "pw" );
        // /U was computed from "pw", so opening with another password must fail with
        // invalidPassword.
        PDFParseException ex = assertThrows( PDFParseException.class, () -> open( encrypt, crypt, crypt, "" ) );
        assertEquals( PDFParserErrorCode.invalidPassword, ex.getErrorCode() );
    }

    @Test
    public void rc4PasswordWithLatin1Letters() throws Exception {
        // fileKey encodes the letter ä as one ISO-8859-1 byte, so opening succeeds only if the
        // parser turns the password into the same byte.
        byte[] key = fileKey( "pässwort", 3, 16 );
        Crypt crypt = ( data, num ) -> rc4( objectKey( key, num, false ), data );
        open( standard( "/V 2 /R 3 /Length 128", userEntry( key, 3 ) ), crypt, crypt, "pässwort" );
    }

    @Test
    public void aes128WithIdentityStrings() throws Exception {
        byte[] key = fileKey( "", 4, 16 );
        // /StrF /Identity leaves strings unencrypted, so the string Crypt returns its input while
        // streams use AES with the salted object key.
        open( standard( "/V 4 /R 4 /Length 128 /CF << /StdCF << /CFM /AESV2 /Length 16 >> >> /StmF /StdCF /StrF /Identity", userEntry( key, 4 ) ),
              ( data, num ) -> data, ( data, num ) -> aes( objectKey( key, num, true ), data ), null );
    }

    /** Algorithm 2.B of ISO 32000-2 for a user password */
    private static byte[] hash6( byte[] password, byte[] salt ) throws Exception {
        // Joining the strings under ISO-8859-1 is plain byte concatenation of password and salt.
        byte[] k = MessageDigest.getInstance( "SHA-256" ).digest( (new String( password, StandardCharsets.ISO_8859_1 )
                        + new String( salt, StandardCharsets.ISO_8859_1 )).getBytes( StandardCharsets.ISO_8859_1 ) );
        byte[] e = null;
        for( int round = 1;; round++ ) {
            // 64 copies make the length a multiple of 16, which AES with NoPadding needs whatever
            // the lengths of password and k.
            byte[] k1 = (new String( password, StandardCharsets.ISO_8859_1 ) + new String( k, StandardCharsets.ISO_8859_1 )).repeat( 64 )
                            .getBytes( StandardCharsets.ISO_8859_1 );
            Cipher aes = Cipher.getInstance( "AES/CBC/NoPadding" );
            // The first 16 bytes of k are the AES key and the next 16 the IV.
            aes.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( k, 0, 16, "AES" ), new IvParameterSpec( k, 16, 16 ) );
            e = aes.doFinal( k1 );
            // The first 16 bytes of e, read as an unsigned number, modulo 3 select the next hash:
            // 0 SHA-256, 1 SHA-384, 2 SHA-512.
            int mod = new BigInteger( 1, Arrays.copyOf( e, 16 ) ).mod( BigInteger.valueOf( 3 ) ).intValue();
            k = MessageDigest.getInstance( new String[] { "SHA-256", "SHA-384", "SHA-512" }[mod] ).digest( e );
            // From round 64 on the loop ends once the unsigned last byte of e is at most round −
            // 32, e.g. at most 32 in round 64.
            if( round >= 64 && (e[e.length - 1] & 0xFF) <= round - 32 ) {
                return Arrays.copyOf( k, 32 );
            }
        }
    }

    @Test
    public void aes256Revision6() throws Exception {
        // In UTF-8 the ä takes two bytes, so the password is 9 bytes.
        byte[] password = "pässword".getBytes( StandardCharsets.UTF_8 );
        byte[] key = "0123456789abcdef0123456789ABCDEF".getBytes( StandardCharsets.ISO_8859_1 );
        byte[] validationSalt = "vsalt123".getBytes( StandardCharsets.ISO_8859_1 );
        byte[] keySalt = "ksalt123".getBytes( StandardCharsets.ISO_8859_1 );
        // /U is 48 bytes: the 32-byte hash, the validation salt at 32 to 39 and the key salt at 40
        // to 47.
        byte[] u = Arrays.copyOf( hash6( password, validationSalt ), 48 );
        System.arraycopy( validationSalt, 0, u, 32, 8 );
        System.arraycopy( keySalt, 0, u, 40, 8 );
        Cipher wrap = Cipher.getInstance( "AES/CBC/NoPadding" );
        // The 32-byte file key is two AES blocks, so wrapping it needs no padding.
        wrap.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( hash6( password, keySalt ), "AES" ), new IvParameterSpec( new byte[16] ) );
        String ue = HexFormat.of().formatHex( wrap.doFinal( key ) );
        // Every object uses the file key itself; the object number is ignored.
        Crypt crypt = ( data, num ) -> aes( key, data );
        String encrypt = "<< /Filter /Standard /V 5 /R 6 /Length 256 /CF << /StdCF << /CFM /AESV3 /Length 32 >> >> /StmF /StdCF /StrF /StdCF"
                        + " /O <" + HexFormat.of().formatHex( O ) + "> /U <" + HexFormat.of().formatHex( u ) + "> /OE <" + ue + "> /UE <" + ue + "> /P -4 >>";
        open( encrypt, crypt, crypt, "pässword" );
        assertEquals( PDFParserErrorCode.invalidPassword,
                      assertThrows( PDFParseException.class, () -> open( encrypt, crypt, crypt, "password" ) ).getErrorCode() );
    }
}

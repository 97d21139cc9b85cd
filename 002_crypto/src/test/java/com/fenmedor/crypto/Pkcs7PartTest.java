/*
 * Signs DATA as a detached PKCS#7 message and verifies it with DATA supplied, then signs and
 * verifies a base64 signature through the string calls. Envelopes go to recipients from Pki.p7 and
 * to single base64 certificates. Where the data argument is a string, it is read as a file path.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** PKCS#7 signatures and envelopes by 002's own calls. */
public class Pkcs7PartTest {
    static final byte[] DATA = "pay 10".getBytes();
    final FSP11Crypt c = new FSP11Crypt();

    @Test
    public void signsAndVerifies() throws Exception {
        Pki ca = new Pki("CN=CA", null), u = new Pki("CN=U", ca);
        // Flags and digest share one argument joined by OR; DETACHMSG leaves the content out, so
        // XPKCS7GetContent gives null and verification needs DATA.
        int p7 = c.XPKCS7Sign(u.key(c), u.cert(c), 0, DATA, FSP11Crypt.FS_FLAG_DETACHMSG | FSP11Crypt.FS_ALGOR_SHA1);
        assertNull(c.XPKCS7GetContent(p7));
        assertEquals(0, c.XPKCS7Verify(p7, ca.cert(c), DATA, "", FSP11Crypt.FS_FLAG_VERIFY_CERTCHAIN, 0, 0));
        assertArrayEquals(u.cert.getEncoded(), c.XGetSignerCert());
        // Detached data that differs from what was signed fails as BAD_CONTENT.
        assertEquals(FSP11Crypt.FS_RTN_BAD_CONTENT, c.XPKCS7Verify(p7, ca.cert(c), "pay 99".getBytes(), "", 1, 0, 0));
        String s = c.PKCS7Sign(ca.certB64(), u.certB64(), "", u.key(c), DATA, 0);
        int h = c.XDecodeObject(FSP11Crypt.FS_TYPE_PKCS7, s.getBytes(), FSP11Crypt.FS_FLAG_BASE64_DECODE);
        assertEquals(0, c.PKCS7Verify(h, ca.certB64(), null, "", 1, 0));
        assertEquals(u.certB64(), c.GetSignerCert());
        int bad = c.XDecodeObject(FSP11Crypt.FS_TYPE_PKCS7, Pki.changed(c.XEncodeObject(h, FSP11Crypt.FS_TYPE_PKCS7, 0)), 0);
        assertEquals(FSP11Crypt.FS_RTN_BAD_CONTENT, c.PKCS7Verify(bad, ca.certB64(), null, "", 1, 0));
    }

    @Test
    public void envelopesToRecipients() throws Exception {
        Pki a = new Pki("CN=A", null), b = new Pki("CN=B", null);
        int to = Pki.p7(c, a, b);
        // The envelope is asked for in base64 form, yet XPKCS7Decrypt with flag 0 still returns
        // DATA from it.
        byte[] env = c.XPKCS7Encrypt(to, DATA, FSP11Crypt.FS_FLAG_BASE64_ENCODE);
        assertArrayEquals(DATA, c.XPKCS7Decrypt(to, b.key(c), env, 0));
        assertNull(c.XPKCS7Decrypt(to, new Pki("CN=C", null).key(c), env, 0));
        assertEquals(FSP11Crypt.FS_RTN_DECRYPT_ERROR, c.GetErrorCode());
        // Here the string names a file: the file from Pki.file(DATA) decrypts to DATA, and a path
        // to no file makes PKCS7Encrypt return null.
        assertArrayEquals(DATA, c.PKCS7Decrypt("", a.certB64(), a.keyB64(), c.PKCS7Encrypt(a.certB64(), Pki.file(DATA), 0), 0));
        assertArrayEquals(DATA, c.PKCS7Decrypt("", b.certB64(), b.keyB64(), c.PKCS7Encrypt(b.certB64(), DATA, 0), 0));
        assertNull(c.PKCS7Encrypt(a.certB64(), "/no/such/file", 0));
    }
}

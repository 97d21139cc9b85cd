/*
 * Signs DATA as an embedded PKCS#7 message and verifies it up to the CA, through both the handle
 * calls and the base64 string calls. It then envelopes DATA to recipients and decrypts it.
 * Encodings altered by Pki.changed must verify as BAD_CONTENT, and a key that is not a recipient
 * must decrypt to null.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** PKCS#7 signatures and envelopes by 001's own calls. */
public class Pkcs7PartTest {
    static final byte[] DATA = "pay 10".getBytes();
    final FSP11Crypt c = new FSP11Crypt();

    @Test
    public void signsAndVerifies() throws Exception {
        Pki ca = new Pki("CN=CA", null), u = new Pki("CN=U", ca);
        int p7 = c.XPKCS7Sign(0, u.key(c), u.cert(c), DATA, FSP11Crypt.FS_ALGOR_SHA256, 0);
        // The content is embedded, so it comes back from the signed handle itself.
        assertArrayEquals(DATA, c.XPKCS7GetContent(p7));
        assertEquals(0, c.XPKCS7Verify(0, p7, null, ca.certB64(), FSP11Crypt.FS_FLAG_VERIFY_CERTCHAIN, 0, 0));
        // XGetSignerCert takes no handle, so it answers from the verify just done on c and has to
        // follow XPKCS7Verify.
        assertArrayEquals(u.cert.getEncoded(), c.XGetSignerCert());
        int bad = c.XDecodeObject(FSP11Crypt.FS_TYPE_PKCS7, Pki.changed(c.XEncodeObject(p7, FSP11Crypt.FS_TYPE_PKCS7, 0)), 0);
        assertEquals(FSP11Crypt.FS_RTN_BAD_CONTENT, c.XPKCS7Verify(0, bad, null, ca.certB64(), 1, 0, 0));
        String s = c.PKCS7Sign(u.keyB64(), "SHA-1", "", u.cert(c), DATA, DATA.length);
        // PKCS7Sign returns base64 text, so it is decoded with the BASE64_DECODE flag before the
        // handle can be verified.
        int h = c.XDecodeObject(FSP11Crypt.FS_TYPE_PKCS7, s.getBytes(), FSP11Crypt.FS_FLAG_BASE64_DECODE);
        assertEquals(0, c.PKCS7Verify(h, ca.certB64(), null, "", 1, 0));
        assertEquals(u.certB64(), c.GetSignerCert());
        bad = c.XDecodeObject(FSP11Crypt.FS_TYPE_PKCS7, Pki.changed(c.XEncodeObject(h, FSP11Crypt.FS_TYPE_PKCS7, 0)), 0);
        assertEquals(FSP11Crypt.FS_RTN_BAD_CONTENT, c.PKCS7Verify(bad, ca.certB64(), null, "", 1, 0));
    }

    @Test
    public void envelopesToRecipients() throws Exception {
        Pki a = new Pki("CN=A", null), b = new Pki("CN=B", null);
        int to = Pki.p7(c, a, b);
        byte[] env = c.XPKCS7Encrypt(0, DATA, to);
        assertArrayEquals(DATA, c.XPKCS7Decrypt(0, b.key(c), env, 0));
        assertNull(c.XPKCS7Decrypt(0, new Pki("CN=C", null).key(c), env, 0));
        assertEquals(FSP11Crypt.FS_RTN_DECRYPT_ERROR, c.GetErrorCode());
        assertArrayEquals(DATA, c.PKCS7Decrypt(c.PKCS7Encrypt("pay 10", a.cert.getEncoded(), 0), a.keyB64(), "", "", 0));
        // A base64 certificate string passed as data is enveloped as its own text, not decoded:
        // decryption gives back the string's bytes.
        assertArrayEquals(b.certB64().getBytes(), c.PKCS7Decrypt(c.PKCS7Encrypt(b.certB64(), a.cert.getEncoded(), 0), a.keyB64(), "", "", 0));
        assertArrayEquals(DATA, c.PKCS7Decrypt(c.PKCS7Encrypt("pay 10", b.certB64(), 0), b.keyB64(), "", "", 0));
        String name = Pki.file(DATA);
        // Likewise a file path is enveloped as the path text, not the file's contents.
        assertArrayEquals(name.getBytes(), c.PKCS7Decrypt(c.PKCS7Encrypt(name, b.certB64(), 0), b.keyB64(), "", "", 0));
    }
}

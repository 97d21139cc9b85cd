/*
 * Signs DATA as PKCS#7 through the handle calls and the base64 string calls and verifies it up to
 * the CA. With full verification it checks against a store whose CRL covers the user's
 * certificate. Envelopes go to recipients from Pki.p7 and to base64 certificates, with keys given
 * as base64 encrypted under pw.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** PKCS#7 signatures and envelopes by 003's own calls. */
public class Pkcs7PartTest {
    static final byte[] DATA = "pay 10".getBytes();
    final FSP11Crypt c = new FSP11Crypt();

    /**
     * Encodes p's private key as base64 under password pw, the form that PKCS7Sign and
     * PKCS7Decrypt take with pw passed beside it.
     */
    private String key(Pki p) {
        return new String(c.XEncodeObject(p.key(c), FSP11Crypt.FS_TYPE_PRIVATEKEY, FSP11Crypt.FS_FLAG_BASE64_ENCODE, "pw".getBytes()));
    }

    @Test
    public void signsAndVerifies() throws Exception {
        Pki ca = new Pki("CN=CA", null), u = new Pki("CN=U", ca);
        int p7 = c.XPKCS7Sign(u.cert(c), u.key(c), FSP11Crypt.FS_ALGOR_SHA1, DATA, 0);
        assertArrayEquals(DATA, c.XPKCS7GetContent(p7));
        assertEquals(0, c.XPKCS7Verify(p7, ca.cert(c), null, "", FSP11Crypt.FS_FLAG_VERIFY_CERTCHAIN, 0, 0));
        assertArrayEquals(u.cert.getEncoded(), c.XGetSignerCert());
        int bad = c.XDecodeObject(FSP11Crypt.FS_TYPE_PKCS7, Pki.changed(c.XEncodeObject(p7, FSP11Crypt.FS_TYPE_PKCS7, 0)), 0);
        assertEquals(FSP11Crypt.FS_RTN_BAD_CONTENT, c.XPKCS7Verify(bad, ca.cert(c), null, "", 1, 0, 0));
        // DETACHMSG leaves DATA out, so PKCS7Verify is handed DATA, and a different message fails
        // as BAD_CONTENT.
        String s = c.PKCS7Sign(u.certB64(), key(u), "pw", FSP11Crypt.FS_FLAG_DETACHMSG, DATA, FSP11Crypt.FS_ALGOR_SHA1);
        int h = c.XDecodeObject(FSP11Crypt.FS_TYPE_PKCS7, s.getBytes(), FSP11Crypt.FS_FLAG_BASE64_DECODE);
        assertEquals(0, c.PKCS7Verify(h, ca.certB64(), DATA, "", 1, 0));
        assertEquals(u.certB64(), c.GetSignerCert());
        assertEquals(FSP11Crypt.FS_RTN_BAD_CONTENT, c.PKCS7Verify(h, ca.certB64(), "pay 99".getBytes(), "", 1, 0));
        // The store file holds the CA certificate as PEM plus ca's CRL over u's certificate, so
        // full verification of either signature reports KEY_COMPROMISED.
        int store = c.XLoadStore(Pki.file(Pki.pem("CERTIFICATE", ca.certB64()).getBytes(), ca.crl(u.cert).getBytes()), null);
        assertEquals(FSP11Crypt.FS_RTN_CERT_KEY_COMPROMISED, c.XPKCS7Verify(p7, store, null, "", FSP11Crypt.FS_FLAG_VERIFY_FULL, 0, 0));
        assertEquals(FSP11Crypt.FS_RTN_CERT_KEY_COMPROMISED, c.PKCS7Verify(h, "", DATA, "", FSP11Crypt.FS_FLAG_VERIFY_FULL, store, 0));
    }

    @Test
    public void envelopesToRecipients() throws Exception {
        Pki a = new Pki("CN=A", null), b = new Pki("CN=B", null);
        int to = Pki.p7(c, a, b);
        byte[] env = c.XPKCS7Encrypt(to, DATA, 0);
        assertArrayEquals(DATA, c.XPKCS7Decrypt(to, b.key(c), env, 0));
        assertNull(c.XPKCS7Decrypt(to, new Pki("CN=C", null).key(c), env, 0));
        assertEquals(FSP11Crypt.FS_RTN_DECRYPT_ERROR, c.GetErrorCode());
        assertArrayEquals(DATA, c.PKCS7Decrypt(a.certB64(), key(a), "pw", c.PKCS7Encrypt(a.certB64(), "pay 10", 0), 0));
        assertArrayEquals(DATA, c.PKCS7Decrypt(b.certB64(), key(b), "pw", c.PKCS7Encrypt(b.certB64(), DATA, 0), 0));
        String name = Pki.file(DATA);
        // A file path given to PKCS7Encrypt is enveloped as its own text, so decryption yields the
        // path's bytes, not DATA.
        assertArrayEquals(name.getBytes(), c.PKCS7Decrypt(a.certB64(), key(a), "pw", c.PKCS7Encrypt(a.certB64(), name, 0), 0));
    }
}

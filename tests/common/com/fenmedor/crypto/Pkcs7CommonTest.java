/*
 * Builds PKCS#7 objects from certificates, and signed ones through ComposeSignature from a raw
 * signature, then reads their certificates and signer infos. It checks PKCS7Verify's codes for a
 * changed message, a wrong CA, an early time and a CRL. A successful PKCS7Verify leaves the
 * signer's certificate and info for the GetSigner calls that follow it.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#7 objects, ComposeSignature and PKCS7Verify's checks, by the calls all parts share. */
public class Pkcs7CommonTest {
    /**
     * The signed message; the bad-signature check swaps it for "pay 99".
     */
    static final byte[] DATA = "pay 10".getBytes();
    /**
     * Both keys and certificates are made once for all tests; the user's is issued by the CA.
     */
    static Pki ca, user;
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own library object.
     */
    final FSP11Crypt c = new FSP11Crypt();

    @BeforeClass
    public static void make() throws Exception {
        ca = new Pki("CN=CA", null);
        user = new Pki("CN=User", ca);
    }

    /**
     * Composes a PKCS#7 text from the user's Base64 certificate and a raw SHA256withRSA signature
     * over DATA, and decodes it to a handle.
     */
    private int composed() throws Exception {
        String p7 = c.ComposeSignature(user.certB64(), user.sign(DATA), 4); // 4: SHA256, as 001 numbers it
        return c.XDecodeObject(FSP11Crypt.FS_TYPE_PKCS7, p7.getBytes(), FSP11Crypt.FS_FLAG_BASE64_DECODE);
    }

    @Test
    public void buildsAndReadsPkcs7() throws Exception {
        int p7 = c.XPKCS7Create();
        assertEquals(0, c.XPKCS7AddCertificate(p7, ca.cert(c)));
        assertEquals(0, c.XPKCS7AddCertificate(p7, user.cert(c)));
        // Both certificates are held, in the order added.
        assertEquals(2, c.XPKCS7GetCertCount(p7));
        assertArrayEquals(user.cert.getEncoded(), c.XEncodeObject(c.XPKCS7GetCert(p7, 1), 1, 0));
        // The user certificate is found although it was added second.
        assertArrayEquals(user.cert.getEncoded(), c.XEncodeObject(c.XPKCS7GetUserCertificate(p7), 1, 0));
        // In the chain handle, index 1 holds the CA.
        assertArrayEquals(ca.cert.getEncoded(), c.XEncodeObject(c.XPKCS7GetCert(c.XPKCS7GetCertChain(p7), 1), 1, 0));
        // A certificate handle is not a PKCS#7, so the count is 0 with INVALID_PKCS7.
        assertEquals(0, c.XPKCS7GetCertCount(ca.cert(c)));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PKCS7, c.GetErrorCode());
        // Index 2 is past the two certificates held.
        assertEquals(0, c.XPKCS7GetCert(p7, 2));
        assertEquals(FSP11Crypt.FS_RTN_PKCS7_NO_CERTIFICATE, c.GetErrorCode());
        int signed = composed();
        assertEquals(1, c.XPKCS7GetSignerInfoCount(signed));
        assertArrayEquals(user.cert.getEncoded(), c.XEncodeObject(c.XPKCS7GetSignerCertificate(signed, 0), 1, 0));
        // Only one signer, at index 0, so index 1 gives 0.
        assertEquals(0, c.XPKCS7GetSignerInfo(signed, 1));
        // Empty CA text and flags 0 check only the signature over DATA; the call also stores the
        // signer info compared next.
        assertEquals(0, c.PKCS7Verify(signed, "", DATA, "", 0, 0, null));
        assertArrayEquals(c.XGetSignerInfo(), c.XEncodeObject(c.XPKCS7GetSignerInfo(signed, 0), 5, 0));
        // The composed PKCS#7 carries no content, so DATA has to be given to each verify.
        assertNull(c.XPKCS7GetContent(signed));
        assertEquals(FSP11Crypt.FS_RTN_PKCS7_NO_CONTENT, c.GetErrorCode());
    }

    @Test
    public void verifiesComposedSignatureAgainstCaTimeAndCrl() throws Exception {
        int p7 = composed();
        String caPem = Pki.pem("CERTIFICATE", ca.certB64());
        assertEquals(0, c.PKCS7Verify(p7, caPem, DATA, "", FSP11Crypt.FS_FLAG_VERIFY_CERTCHAIN, 0, null));
        // These getters return what the last successful PKCS7Verify stored.
        assertEquals(user.certB64(), c.GetSignerCert());
        assertArrayEquals(user.cert.getEncoded(), c.XGetSignerCert());
        assertArrayEquals(c.XGetSignerInfo(), Base64.getDecoder().decode(c.GetSignerInfo()));
        assertEquals(FSP11Crypt.FS_RTN_BAD_SIGNATURE, c.PKCS7Verify(p7, caPem, "pay 99".getBytes(), "", 1, 0, null));
        // This CA is another root; its Base64 certificate is passed without PEM lines.
        assertEquals(FSP11Crypt.FS_RTN_CERT_NOISSUER, c.PKCS7Verify(p7, new Pki("CN=Other", null).certB64(), DATA, "", 1, 0, null));
        // The overload taking a Date checks at 365 days after 1970, long before the user
        // certificate's validity began.
        assertEquals(FSP11Crypt.FS_RTN_CERT_NOT_YET_VALID, c.PKCS7Verify(p7, caPem, DATA, "", 1, new Date(86400000L * 365)));
        assertEquals(FSP11Crypt.FS_RTN_CRL_NOT_FOUND, c.PKCS7Verify(p7, caPem, DATA, "", FSP11Crypt.FS_FLAG_VERIFY_FULL, 0, null));
        // The CRL appended after the CA's PEM revokes the user for keyCompromise.
        assertEquals(FSP11Crypt.FS_RTN_CERT_KEY_COMPROMISED,
            c.PKCS7Verify(p7, caPem + ca.crl(user.cert), DATA, "", FSP11Crypt.FS_FLAG_VERIFY_FULL, 0, null));
    }
}

/*
 * Exercises FSP11Crypt's certificate, request, key, PFX and raw RSA calls through int handles,
 * checking results both by reading them back through the same object and against the JDK and
 * Bouncy Castle. build assembles a CA certificate and a user certificate issued by it, using cert
 * for the shared fields, and three tests start from that chain. A failure shows up either as a
 * returned FS_RTN_* code or as a null or zero result whose cause is then read from GetErrorCode,
 * which is checked straight after the failing call. Two RSA pairs are made once for the class and
 * shared by every test.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

/** Certificates, requests, keys, PFX and raw RSA. */
public class CertificateTest {
    static final String CA = "CN=CA,O=Test,C=TW", USER = "CN=Wāng,O=Test,C=TW";
    static final int SHA256 = 4;
    /**
     * Static, so key generation runs once; the tests only compare against these pairs and never
     * change them.
     */
    static final KeyPair CA_PAIR = Pki.rsa(), USER_PAIR = Pki.rsa();
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own FSP11Crypt.
     */
    final FSP11Crypt c = new FSP11Crypt();

    /** Unsigned, for key, issued by issuer (0: by itself). */
    static int cert(FSP11Crypt c, int key, String dn, int issuer) {
        // Returns the handle unsigned; the caller adds extensions and then signs with XSignObject.
        int h = c.XCertficiateCreate();
        // The hex serial reads back as the bytes {0x9a, 0x2b}, which build also places in the
        // user's authority key identifier.
        c.XCertSetSerialNumber(h, "9a2b");
        // Issuer 0 makes the certificate self-issued by copying dn; otherwise the issuer name is
        // taken from the issuer certificate's handle.
        if (issuer == 0) c.XCertSetIssuer(h, dn);
        else c.XCertSetIssuer(h, issuer);
        c.XCertSetSubject(h, dn);
        // NotBefore uses the two-digit-year form and NotAfter the four-digit one; readsCertificate
        // expects each string back unchanged.
        c.XCertSetNotBefore(h, "250101000000Z");
        c.XCertSetNotAfter(h, "20510101000000Z");
        c.XCertSetPubliccKey(h, c.XPrivateKeyGetPublicKey(key));
        return h;
    }

    static Certificate jdk(FSP11Crypt c, int cert) throws Exception {
        byte[] der = c.XEncodeObject(cert, FSP11Crypt.FS_TYPE_CERTIFICATE, 0);
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** {CA key, CA certificate, user key, user certificate} */
    private int[] build() {
        int caKey = Pki.key(c, CA_PAIR), userKey = Pki.key(c, USER_PAIR);
        int ca = cert(c, caKey, CA, 0);
        c.XCertSetBasicConstraints(ca, true, 1, true);
        c.XCertSetKeyUsage(ca, new byte[] {6}, true);
        // The same hash becomes the CA's subject key identifier and the first element of the
        // user's authority key identifier.
        byte[] ski = c.XPublicKeyHashed(c.XPrivateKeyGetPublicKey(caKey));
        c.XCertSetSubjectKeyIdentifier(ca, ski, false);
        assertEquals(0, c.XSignObject(ca, caKey, SHA256));
        int user = cert(c, userKey, USER, ca);
        c.XCertSetKeyUsage(user, new byte[] {(byte) 0x80}, true);
        c.XCertSetExtendedKeyUsage(user, new byte[] {3}, false);
        c.XCertSetNetscapeCertType(user, new byte[] {(byte) 0x80}, false);
        // The array holds the key identifier, the issuer name and the issuer serial;
        // readsCertificate expects the same three values back.
        c.XCertSetAuthorityKeyIdentifier(user, new Object[] {ski, CA, new byte[] {(byte) 0x9a, 0x2b}}, false);
        c.XCertSetCRLDistributionPoints(user, new String[] {"http://ca.test/a.crl", "ldap://ca.test/b"}, false);
        c.XCertSetExtension(user, "netscapeCertComment", "hello", false);
        // A value starting with '#' is given as hex-encoded DER, and the extension list returns it
        // in that form.
        c.XCertSetExtensionByOID(user, "1.2.3.4", "#0101ff", false);
        // The user certificate is signed by the CA key with FS_ALGOR_SHA1, while the CA signs
        // itself with SHA256.
        assertEquals(0, c.XSignObject(user, caKey, FSP11Crypt.FS_ALGOR_SHA1));
        return new int[] {caKey, ca, userKey, user};
    }

    @Test
    public void buildsAndSignsCertificate() throws Exception {
        int[] h = build();
        // The CA verifies against itself as issuer, which works because cert copied its subject
        // into its issuer.
        assertEquals(0, c.XVerifyObject(h[1], h[1], 0));
        assertEquals(0, c.XVerifyObject(h[3], h[1], 0));
        // Checks the encoding independently: the JDK parser must accept the DER and verify it with
        // the CA public key.
        jdk(c, h[3]).verify(CA_PAIR.getPublic());
    }

    @Test
    public void readsCertificate() throws Exception {
        int[] h = build();
        byte[] der = c.XEncodeObject(h[3], FSP11Crypt.FS_TYPE_CERTIFICATE, 0);
        // Reading from a decoded copy shows that the fields survive DER encoding, not just the
        // in-memory object.
        int u = c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, der, 0);
        assertArrayEquals(new byte[] {(byte) 0x9a, 0x2b}, c.XCertGetSerialNumber(u, 0));
        assertEquals(USER, c.XCertGetSubject(u, 1));
        // Mode 0 gives the escaped form of the non-ASCII name, while mode 1 returns it as set.
        assertEquals("CN=W\\C4\\81ng,O=Test,C=TW", c.XCertGetSubject(u, 0));
        assertEquals(CA, c.XCertGetIssuer(u, 1));
        assertEquals("250101000000Z", c.XCertGetNotBefore(u, 0));
        assertEquals("20510101000000Z", c.XCertGetNotAfter(u, 0));
        String ext = c.XCertGetExtension(u, 1);
        // The extension list is newline-separated oid=value lines; the key usage comes first and
        // the comment and OID-set extensions last, in the order build added them.
        assertTrue(ext, ext.startsWith("2.5.29.15=#03020780\n") && ext.endsWith("\n2.16.840.1.113730.1.13=hello\n1.2.3.4=#0101ff"));
        // With algorithm 4 the digest must equal SHA-256 over the DER, which ties the SHA256
        // constant to that hash.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(der), c.XCertGetDigest(u, SHA256));
        assertEquals(0, c.XCheckKeyPair(h[2], c.XCertGetPublicKey(u)));
        // Basic constraints come back as {cA, path length}, read from the original CA handle.
        assertArrayEquals(new Object[] {true, 1}, (Object[]) c.XCertGetBasicConstraints(h[1]));
        assertArrayEquals(new byte[] {6}, (byte[]) c.XCertGetKeyUsage(h[1]));
        assertEquals(FSP11Crypt.FS_KU_DIGITAL_SIGNATURE, c.XCertGetKeyUsages(u));
        assertArrayEquals(new byte[] {3}, (byte[]) c.XCertGetExtendedKeyUsage(u));
        byte[] ski = (byte[]) c.XCertGetSubjectKeyIdentifier(h[1]);
        assertArrayEquals(new Object[] {ski, CA, new byte[] {(byte) 0x9a, 0x2b}}, (Object[]) c.XCertGetAuthorityKeyIdentifier(u));
        assertArrayEquals(new String[] {"http://ca.test/a.crl", "ldap://ca.test/b"}, (String[]) c.XCertGetCRLDistributionPoints(u));
    }

    @Test
    public void refusesWrongIssuersChangesAndMissingParts() {
        int[] h = build();
        // The user certificate's issuer is the CA, not the user, so using the user certificate as
        // its own issuer fails.
        assertEquals(FSP11Crypt.FS_RTN_CERT_NOISSUER, c.XVerifyObject(h[3], h[3], 0));
        // Issued by the user certificate and signed with the user key, so verifying it against the
        // user certificate tests the issuer's key usage, which holds only digital signature.
        int sub = cert(c, h[0], "CN=Sub", h[3]);
        c.XSignObject(sub, h[2], FSP11Crypt.FS_ALGOR_SHA1);
        assertEquals(FSP11Crypt.FS_RTN_CERT_INVALID_KEYUSAGE, c.XVerifyObject(sub, h[3], 0));
        // Changing a field after signing leaves the old signature covering different data, so
        // verification fails until it is re-signed.
        c.XCertSetNotAfter(h[3], "20500101000000Z");
        assertEquals(FSP11Crypt.FS_RTN_CERT_BAD_SIGNATURE, c.XVerifyObject(h[3], h[1], 0));
        assertEquals(0, c.XSignObject(h[3], h[0], FSP11Crypt.FS_ALGOR_MD5));
        assertEquals(0, c.XVerifyObject(h[3], h[1], 0));
        assertNull(c.XCertGetBasicConstraints(h[3]));
        assertEquals(FSP11Crypt.FS_RTN_OBJ_NOT_FOUND, c.GetErrorCode());
        // A private key handle where a certificate is expected yields null and
        // FS_RTN_INVALID_CERT.
        assertNull(c.XCertGetSubject(h[0], 1));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_CERT, c.GetErrorCode());
        // Distribution points must be a String array; an int array is refused with a code rather
        // than an exception.
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.XCertSetCRLDistributionPoints(h[3], new int[] {1}, false));
        // The CA passes the static check; after the sub certificate gets the usage in the fail
        // message while lacking cA, the same check must throw.
        FSP11Crypt.XCheckKeyUsage(h[1]);
        c.XCertSetKeyUsage(sub, new byte[] {4}, true);
        try {
            FSP11Crypt.XCheckKeyUsage(sub);
            fail("keyCertSign without cA");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void makesCertificateRequests() throws Exception {
        int key = Pki.key(c, USER_PAIR), r = c.XCertReqCreate();
        c.XCertReqSetSubject(r, USER);
        c.XCertReqSetPublicKey(r, c.XPrivateKeyGetPublicKey(key));
        assertEquals(USER, c.XCertReqGetSubject(r, 1));
        assertEquals(0, c.XSignObject(r, key, SHA256));
        // Signing an already signed request is refused with FS_RTN_INVALID_PARAM.
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.XSignObject(r, key, SHA256));
        // The two generated requests use CA as subject, and all three are signed by the user key,
        // so each verifies with USER_PAIR's public key.
        for (int q : new int[] {r, c.XCryptGenerateCertRequest(0, key, CA, 1024), c.FSXCryptGenerateCertRequest(0, key, CA, 2048)}) {
            byte[] b64 = c.XEncodeObject(q, FSP11Crypt.FS_TYPE_CERTREQUEST, FSP11Crypt.FS_FLAG_BASE64_ENCODE);
            // Base64 flags on both sides make this a round trip through the text form before the
            // DER is read again.
            int back = c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTREQUEST, b64, FSP11Crypt.FS_FLAG_BASE64_DECODE);
            assertEquals(q == r ? USER : CA, c.XCertReqGetSubject(back, 1));
            assertEquals(0, c.XCheckKeyPair(key, c.XCertReqGetPublicKey(back)));
            byte[] der = c.XEncodeObject(back, FSP11Crypt.FS_TYPE_CERTREQUEST, 0);
            assertTrue(new PKCS10CertificationRequest(der).isSignatureValid(new JcaContentVerifierProviderBuilder().build(USER_PAIR.getPublic())));
        }
    }

    @Test
    public void readsKeysAndPfxFiles() throws Exception {
        int key = Pki.key(c, USER_PAIR), pub = c.XPrivateKeyGetPublicKey(key);
        byte[] spki = USER_PAIR.getPublic().getEncoded();
        // 1024-bit RSA: the key bits follow 22 bytes of header.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(spki, 22, spki.length)), c.XPublicKeyHashed(pub));
        assertEquals(0, c.XCheckKeyPair(key, pub));
        // The CA private key against the user public key gives FS_RTN_UNMATCH_CERT_KEY instead of
        // zero.
        assertEquals(FSP11Crypt.FS_RTN_UNMATCH_CERT_KEY, c.XCheckKeyPair(Pki.key(c, CA_PAIR), pub));
        byte[] p8 = c.XEncodeObject(key, FSP11Crypt.FS_TYPE_PRIVATEKEY, 0, "pw".getBytes());
        assertEquals(0, c.XCheckKeyPair(c.XDecodeObject(FSP11Crypt.FS_TYPE_PRIVATEKEY, p8, 0, "pw".getBytes()), pub));
        // A wrong password gives handle 0, with the cause in GetErrorCode.
        assertEquals(0, c.XDecodeObject(FSP11Crypt.FS_TYPE_PRIVATEKEY, p8, 0, "bad".getBytes()));
        assertEquals(FSP11Crypt.FS_RTN_DECRYPT_ERROR, c.GetErrorCode());
        // Bouncy Castle unwraps the PKCS#8 encoding to the bare RSA private key, which the decoder
        // must also accept without a password.
        byte[] pkcs1 = PrivateKeyInfo.getInstance(USER_PAIR.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
        assertEquals(0, c.XCheckKeyPair(c.XDecodeObject(FSP11Crypt.FS_TYPE_PRIVATEKEY, pkcs1, 0), pub));
        int cert = cert(c, key, USER, 0);
        c.XSignObject(cert, key, SHA256);
        byte[] pfx = Pki.pfx(USER_PAIR.getPrivate(), jdk(c, cert));
        // The key and certificate both come from the PFX with password "pw" and must match each
        // other.
        assertEquals(0, c.XCheckKeyPair(c.PFX_XGetPrivateKey(pfx, "pw", 0, 0), c.PFX_XGetCertificate(pfx, "pw", 0, 0)));
        assertEquals(0, c.PFX_XGetPrivateKey(pfx, "bad", 0, 0));
        assertEquals(FSP11Crypt.FS_RTN_DECRYPT_ERROR, c.GetErrorCode());
    }

    @Test
    public void signsAndEncryptsWithRawRsa() throws Exception {
        int key = Pki.key(c, USER_PAIR), pub = c.XPrivateKeyGetPublicKey(key);
        // FS_FLAG_DOHASH makes the call hash the data itself with SHA-256 before signing.
        int hashed = SHA256 | FSP11Crypt.FS_FLAG_DOHASH;
        byte[] data = "raw rsa".getBytes(), sig = c.XPureSign(key, data, hashed);
        // Signing the SHA-256 digest without the flag must give the same bytes, since
        // SHA256withRSA signatures are deterministic.
        assertArrayEquals(sig, c.XPureSign(key, MessageDigest.getInstance("SHA-256").digest(data), SHA256));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(USER_PAIR.getPublic());
        s.update(data);
        assertTrue(s.verify(sig));
        assertEquals(0, c.XPureVerify(pub, data, sig, hashed));
        // Flipping one bit of the signature must make verification fail with FS_RTN_BAD_SIGNATURE.
        sig[5] ^= 1;
        assertEquals(FSP11Crypt.FS_RTN_BAD_SIGNATURE, c.XPureVerify(pub, data, sig, hashed));
        assertArrayEquals(data, c.XPrivateDecrypt(key, c.XPublicEncrypt(pub, data, 0), 0));
        // With no padding the input must be a whole 128-byte block below the modulus; the leading
        // zero byte keeps it below a 1024-bit modulus.
        byte[] block = new byte[128];
        block[1] = 1;
        byte[] raw = c.XPublicEncrypt(pub, block, FSP11Crypt.FS_FLAG_NO_PADDING);
        assertArrayEquals(block, c.XPrivateDecrypt(key, raw, FSP11Crypt.FS_FLAG_NO_PADDING));
        // The block starts 00 01 followed by zeros, which is not an encryption padding block, so
        // default-padded decryption returns null with FS_RTN_DECRYPT_ERROR.
        assertNull(c.XPrivateDecrypt(key, raw, 0));
        assertEquals(FSP11Crypt.FS_RTN_DECRYPT_ERROR, c.GetErrorCode());
    }
}

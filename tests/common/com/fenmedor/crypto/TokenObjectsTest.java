/*
 * Exercises token objects on a SoftHSM2 session opened for each test: writing certificates,
 * PKCS#12 and PKCS#7 files, making key pairs and secret keys, relabelling, finding, deleting, and
 * changing the PIN. find reads the object list fresh each time. The token is made once per run and
 * shared by all tests, so each test uses its own labels and deletes what it writes.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.FSP11Crypt.*;
import static org.junit.Assert.*;

import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Token objects listed, made, found, written, deleted, and PINs, by the calls all parts share. */
public class TokenObjectsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from a new library object.
     */
    private final FSP11Crypt c = new FSP11Crypt();
    private int s;

    @Before
    public void open() throws Exception {
        // TestToken.open makes the token only on its first call in the run, then starts the
        // library, opens a session and logs in.
        s = TestToken.open(c);
    }

    @After
    public void close() {
        // Final runs even after a failed test, so the next test's Init starts afresh.
        c.Final();
    }

    /** The index of the label in a fresh list of the type, -1 if absent, and how often it is there. */
    private int[] find(int type, String label) {
        // The list is rebuilt each call so that objects written or deleted since the last call are
        // seen.
        c.P11GetObjectList(s, type);
        // at[0] is the first matching index, at[1] the count; for labels [a, x, x] and "x" the
        // result is {1, 2}.
        int[] at = {-1, 0};
        String l;
        for (int i = 0; (l = c.P11GetObjectListLabel(s, i)) != null; i++) {
            if (!l.equals(label)) continue;
            // The count is read before it is raised, so only the first match sets the index.
            if (at[1]++ == 0) at[0] = i;
            // Every match of the label is also checked to be of the listed type.
            assertEquals(type, c.P11GetObjectListObjectType(s, i));
        }
        // Reading past the end fails with OBJECT_NOT_EXIST, which shows the loop ended at the
        // list's end.
        assertEquals(FSP11_RTN_OBJECT_NOT_EXIST, c.GetErrorCode());
        return at;
    }

    @Test
    public void listsAndFindsByIndex() throws Exception {
        X509Certificate cert = new Pki("CN=list5", null).cert;
        // Here the certificate goes in as Base64 text with an empty file argument.
        assertEquals(0, c.P11WriteX509Cert(s, "list5", Pki.b64(cert), "", 0));
        // The index into the fresh list is what GPKI_XGetCertificate takes.
        int at = find(FSP11_CERTIFICATE_OBJECT, "list5")[0];
        assertArrayEquals(cert.getEncoded(), c.XEncodeObject(c.GPKI_XGetCertificate(s, at, 0), FS_TYPE_CERTIFICATE, 0));
        // After release the list is gone: reading it gives null and INVALID_HANDLE.
        assertEquals(0, c.P11ReleaseObjectList(s));
        assertNull(c.P11GetObjectListLabel(s, 0));
        assertEquals(FS_RTN_INVALID_HANDLE, c.GetErrorCode());
        // The key pair shares the label "list5" with the certificate; the call returns nonzero.
        assertNotEquals(0, c.XP11CryptGenerateKeyPair(s, "list5", "", "", "", 1024, 0));
        assertEquals(1, find(FSP11_RSA_PUBLIC_KEY_OBJECT, "list5")[1]);
        assertEquals(0, c.P11DeleteObject(s, "list5", 0, 0, 0));
        // The delete with zeros left no private key under the label.
        assertEquals(-1, find(FSP11_RSA_PRIVATE_KEY_OBJECT, "list5")[0]);
    }

    @Test
    public void keyPairMadeOnTokenSignsForItsCertificate() throws Exception {
        X509Certificate cert = TokenCerts.pair(c, s, "pair9");
        assertArrayEquals(cert.getEncoded(), c.XEncodeObject(c.XGetCertificate(s, "pair9", 0), FS_TYPE_CERTIFICATE, 0));
        byte[] data = "signed".getBytes();
        // The chain is a certs-only PKCS#7 of a throwaway CA and the pair's certificate; the
        // result must verify under BouncyCastle and hold the data.
        String p7 = c.P11SignByCertString(s, "pair9", TokenCerts.p7(new Pki("CN=ca", null).cert, cert), 2, data, 0);
        assertTrue(TokenCerts.verifiesP7(p7, cert, data));
        // A certificate whose key does not match the token's private key is refused.
        assertNull(c.P11SignByCertString(s, "pair9", new Pki("CN=other", null).certB64(), 2, data, 0));
        assertEquals(FS_RTN_UNMATCH_CERT_KEY, c.GetErrorCode());
        int at = find(FSP11_RSA_PRIVATE_KEY_OBJECT, "pair9")[0];
        // The private key is taken by its index in the list and then deleted.
        assertEquals(0, c.XP11CryptDeleteKey(s, c.GPKI_XGetPrivateKey(s, at, 0)));
        assertEquals(0, c.XGetPrivateKey(s, "pair9", 0));
        assertEquals(FSP11_RTN_OBJECT_NOT_EXIST, c.GetErrorCode());
        assertEquals(0, c.XDeleteKey(s, c.XP11CryptGetPublicKey(s, "pair9", 0)));
        assertEquals(0, c.XP11CryptGetPublicKey(s, "pair9", 0));
        // Deleting both keys leaves the certificate under the label.
        assertNotEquals(0, c.XP11CryptGetCertificate(s, "pair9", 0));
        // Type 7 is refused as a parameter before any object is looked for.
        assertEquals(FS_RTN_INVALID_PARAM, c.P11DeleteObject(s, "pair9", 7, 0, 0));
        assertEquals(0, c.P11DeleteObject(s, "pair9", 0, 0, 0));
        // A second delete finds nothing, so deleting is not silent on absent labels.
        assertEquals(FSP11_RTN_OBJECT_NOT_EXIST, c.P11DeleteObject(s, "pair9", 0, 0, 0));
    }

    @Test
    public void writesRelabelsAndDeletes() throws Exception {
        Pki k = new Pki("CN=pfx8", null);
        X509Certificate cert = k.cert;
        String pfx = Pki.file(Pki.pfx(k.keys.getPrivate(), cert));
        // The PKCS#12 was stored under "pw"; any other password fails to decrypt.
        assertEquals(FS_RTN_DECRYPT_ERROR, c.P11Crypt_WritePFX(s, "no".getBytes(), pfx, "pfx8", "", 0));
        assertEquals(0, c.P11Crypt_WritePFX(s, "pw".getBytes(), pfx, "pfx8", "", 0));
        // Only the private key is relabelled; the certificate keeps "pfx8".
        assertEquals(0, c.P11ChangeObjLabel(s, "pfx8", FSP11_RSA_PRIVATE_KEY_OBJECT, "pfx8b", 0));
        assertEquals(0, c.XP11CryptGetPrivateKey(s, "pfx8", 0));
        assertNotEquals(0, c.XP11CryptGetPrivateKey(s, "pfx8b", 0));
        assertArrayEquals(cert.getEncoded(), c.XEncodeObject(c.XP11CryptGetCertificate(s, "pfx8", 0), FS_TYPE_CERTIFICATE, 0));
        // The PKCS#7 holds the same certificate twice, and duplicates are written.
        assertEquals(0, c.P11WriteP7Cert(s, "p7w8", TokenCerts.p7(cert, cert), "", 0));
        c.XP11CryptWriteCertificate(s, c.XDecodeObject(FS_TYPE_CERTIFICATE, cert.getEncoded(), 0), "p7w8", "", 0);
        // The certificate comes from a file here, given as the fourth argument with the third
        // empty.
        assertEquals(0, c.P11WriteX509Cert(s, "p7w8", "", Pki.file(cert.getEncoded()), 0));
        assertEquals(FS_RTN_INVALID_CERT, c.P11WriteX509Cert(s, "p7w8", "", "", 0));
        // The count of four matches two from the PKCS#7, one from the handle write and one from
        // the file; the refused write adds none.
        assertEquals(4, find(FSP11_CERTIFICATE_OBJECT, "p7w8")[1]);
        // Nine zero bytes in Base64 are no PKCS#7.
        assertEquals(FS_RTN_INVALID_PKCS7, c.P11WriteP7Cert(s, "p7w8", Pki.b64(new byte[9]), "", 0));
        for (String l : new String[] {"pfx8", "pfx8b", "p7w8"}) assertEquals(0, c.P11DeleteObject(s, l, 0, 0, 0));
        // A single delete removed all four certificates under "p7w8".
        assertEquals(0, c.XP11CryptGetCertificate(s, "p7w8", 0));
    }

    @Test
    public void makesAndFindsSecretKeys() {
        // Length 0 is passed for DES; the call returns nonzero.
        assertNotEquals(0, c.P11GenerateSymKey(s, "sym6", FS_ALGOR_DES, 0));
        assertEquals(1, find(FSP11_DES_SECRET_KEY_OBJECT, "sym6")[1]);
        assertEquals(0, c.P11SetObjExtractable(s, "sym6", FSP11_DES_SECRET_KEY_OBJECT, false));
        // Once a key is made non-extractable it cannot be made extractable again.
        assertEquals(FSP11_RTN_ATTRIBUTE_READ_ONLY, c.P11SetObjExtractable(s, "sym6", FSP11_DES_SECRET_KEY_OBJECT, true));
        assertEquals(0, c.XDeleteKey(s, c.XP11CryptGetSymmetricKey(s, "sym6", 0, 0)));
        assertEquals(0, c.XP11CryptGetSymmetricKey(s, "sym6", 0, 0));
        assertEquals(FSP11_RTN_OBJECT_NOT_EXIST, c.GetErrorCode());
        assertNotEquals(0, c.P11GenerateSymKey(s, "sym6b", FS_ALGOR_AES256, 16));
        // The AES256 key made with length 16 reads back as 16 bytes.
        assertEquals(16, c.P11ReadSymKeyObject(s, "sym6b", FS_ALGOR_AES256, 0).length);
        // IDEA is refused with INVALID_PARAM, although "sym6" is free again after its deletion.
        assertEquals(0, c.P11GenerateSymKey(s, "sym6", FS_ALGOR_IDEA, 0));
        assertEquals(FS_RTN_INVALID_PARAM, c.GetErrorCode());
    }

    @Test
    public void changesThePin() {
        assertEquals(FSP11_RTN_PIN_INCORRECT, c.P11ChangePIN(s, "000000", "222222", 0));
        assertEquals(0, c.P11ChangePIN(s, TestToken.PIN, "222222", 0));
        c.XP11Logout(s);
        // After logging out, the old PIN no longer logs in.
        assertEquals(FSP11_RTN_PIN_INCORRECT, c.XP11Login(s, TestToken.PIN));
        assertEquals(0, c.XP11Login(s, "222222"));
        // The PIN is set back because the token is shared with later tests, which log in with
        // TestToken.PIN.
        assertEquals(0, c.P11ChangePIN(s, "222222", TestToken.PIN, 0));
    }
}

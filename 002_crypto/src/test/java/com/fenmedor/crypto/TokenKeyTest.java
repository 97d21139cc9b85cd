/*
 * Uses one token session and the key pair key2 from TokenCerts.pair to sign by label and
 * mechanism, decrypt, and read through P11Reference. It then deletes objects by handle and by
 * label and makes two secret keys that share one label. Last it writes a PFX whose certificate is
 * read back.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.FSP11Crypt.*;
import static org.junit.Assert.*;

import java.security.cert.X509Certificate;

import org.junit.Test;

/** 002's own token calls: sign and decrypt by label, P11Reference, secret keys made. */
public class TokenKeyTest {
    @Test
    public void signsDecryptsAndMakesKeys() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int s = TestToken.open(c);
        X509Certificate cert = TokenCerts.pair(c, s, "key2");
        byte[] data = "data".getBytes();
        // FSP11_SHA1 gives a SHA1withRSA signature, FSP11Sign with 0 gives SHA256withRSA, and
        // mechanism 7 is refused with null.
        assertTrue(TokenCerts.verifies(cert, "SHA1withRSA", data, c.P11Sign(s, "key2", FSP11_SHA1, data, 0)));
        assertTrue(TokenCerts.verifies(cert, "SHA256withRSA", data, c.FSP11Sign(s, "key2", 0, data, 0)));
        assertNull(c.P11Sign(s, "key2", 7, data, 0));
        assertEquals(FS_RTN_INVALID_PARAM, c.GetErrorCode());
        byte[] secret = TokenCerts.encrypt(cert, data).getBytes();
        assertArrayEquals(data, c.P11Decrypt(s, "key2", secret, 0));
        assertArrayEquals(data, c.FSP11Decrypt(s, "key2", secret, 0));
        P11Reference r = new P11Reference(c);
        r.openSession();
        assertNotEquals(0, r.getPrivateKey("key2"));
        assertNotEquals(0, r.getPublicKey("key2"));
        assertArrayEquals(cert.getEncoded(), r.getCert("key2"));
        r.closeSession();
        c.P11WriteX509Cert(s, "key2b", Pki.b64(cert), "", 0);
        int read = c.XGetCertificate(s, "key2", 0);
        c.XGetCertificate(s, "key2b", 0);
        // Deleting by the handle read for key2 leaves the copy written as key2b, which can still
        // be read.
        assertEquals(0, c.XP11DeleteObject(s, read));
        assertNotEquals(0, c.XGetCertificate(s, "key2b", 0));
        // Once the private key is deleted by handle, decryption by key2 reports OBJECT_NOT_EXIST.
        assertEquals(0, c.XDeleteObject(s, c.XGetPrivateKey(s, "key2", 0)));
        assertNull(c.P11Decrypt(s, "key2", secret, 0));
        assertEquals(FSP11_RTN_OBJECT_NOT_EXIST, c.GetErrorCode());

        // Two secret keys both labelled sym2 are made, one 3DES and one AES-256, and the loop
        // below finds sym2 in the AES-256 list.
        assertNotEquals(0, c.XP11CryptGenerateKey(s, "sym2", "", 0, "", "", FSP11_DES3_SECRET_KEY_OBJECT, 0));
        assertNotEquals(0, c.XGenerateKey(s, "sym2", "", 0, "", "", FS_ALGOR_AES256, 0));
        int list = c.P11GetObjectList(s, FSP11_AES256_SECRET_KEY_OBJECT), i = 0;
        while (!"sym2".equals(c.XP11GetObjectListLabel(s, list, i))) i++;
        // Deleting with the 3DES type removes one sym2; the rename then succeeding shows the
        // AES-256 key still carries the label.
        assertEquals(0, c.P11DeleteObject(s, "sym2", FSP11_DES3_SECRET_KEY_OBJECT, 0, 0));
        assertEquals(0, c.P11ChangeObjLabel(s, "sym2", 0, "sym2b", 0));
        assertEquals(0, c.P11DeleteObject(s, "sym2b", 0, 0, 0));
        assertEquals(0, c.P11DeleteObject(s, "key2", 0, 0, 0));
        Pki k = new Pki("CN=pfx2", null);
        // Stores the key and certificate from a PFX with password pw under pfx2; the certificate
        // read back has the same DER as k.cert.
        assertEquals(0, c.P11Crypt_WritePFX(s, Pki.pfx(k.keys.getPrivate(), k.cert), "pw", "pfx2", "", 0));
        assertArrayEquals(k.cert.getEncoded(), c.XEncodeObject(c.XGetCertificate(s, "pfx2", 0), FS_TYPE_CERTIFICATE, 0));
        assertEquals(0, c.P11DeleteObject(s, "pfx2", 0, 0, 0));
        c.Final();
    }
}

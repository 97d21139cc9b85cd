/*
 * Exercises FSP11Crypt's token calls on a session from TestToken. The first test signs with and
 * decrypts under the key3 pair and checks each result against that pair's certificate. It then
 * deletes objects by handle and by label, makes DES secret keys and writes a PFX. The second test
 * has the SO set the user PIN, then logs in as the user with it.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.FSP11Crypt.*;
import static org.junit.Assert.*;

import java.security.cert.X509Certificate;

import org.junit.Test;

/** 003's own token calls: sign and decrypt by label, secret keys made, the SO sets the PIN. */
public class TokenKeyTest {
    @Test
    public void signsDecryptsAndMakesKeys() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int s = TestToken.open(c);
        X509Certificate cert = TokenCerts.pair(c, s, "key3");
        byte[] data = "data".getBytes();
        assertTrue(TokenCerts.verifies(cert, "MD5withRSA", data, c.P11Sign(s, "key3", FS_ALGOR_MD5, data, 0)));
        assertTrue(TokenCerts.verifies(cert, "SHA256withRSA", data, c.FSP11Sign(s, "key3", 0, data, 0)));
        String secret = TokenCerts.encrypt(cert, data);
        assertArrayEquals(data, c.P11Decrypt(s, "key3", secret, 0));
        assertArrayEquals(data, c.FSP11Decrypt(s, "key3", secret, 0));
        // "A" is not valid Base64, so decryption answers null and the error code records the
        // Base64 failure rather than a decryption error.
        assertNull(c.P11Decrypt(s, "key3", "A", 0));
        assertEquals(FS_RTN_BASE64_ERROR, c.GetErrorCode());
        c.P11WriteX509Cert(s, "key3b", Pki.b64(cert), "", 0);
        int read = c.XGetCertificate(s, "key3", 0);
        c.XGetCertificate(s, "key3b", 0);
        assertEquals(0, c.XP11DeleteObject(s, read));
        // Deleting key3's certificate by its handle leaves the copy written under key3b readable.
        assertNotEquals(0, c.XGetCertificate(s, "key3b", 0));
        assertEquals(0, c.XDeleteObject(s, c.XGetPrivateKey(s, "key3", 0)));
        // Once the private key is gone, signing by the key3 label answers null with
        // OBJECT_NOT_EXIST.
        assertNull(c.P11Sign(s, "key3", 0, data, 0));
        assertEquals(FSP11_RTN_OBJECT_NOT_EXIST, c.GetErrorCode());
        assertEquals(0, c.P11DeleteObject(s, "key3", 0, 0, 0));

        assertNotEquals(0, c.XP11CryptGenerateKey(s, "sym3", "", 0, "", "", FS_ALGOR_DES, 0));
        assertNotEquals(0, c.XGenerateKey(s, "sym3b", "", 0, "", "", FSP11_DES2_SECRET_KEY_OBJECT, 0));
        assertNotEquals(0, c.XP11CryptGetSymmetricKeyEx(s, "sym3", 0, 0, 0));
        // sym3 came from FS_ALGOR_DES, so it is deleted as a DES secret key object; sym3b is
        // deleted as DES2.
        assertEquals(0, c.P11DeleteObject(s, "sym3", FSP11_DES_SECRET_KEY_OBJECT, 0, 0));
        assertEquals(0, c.P11DeleteObject(s, "sym3b", FSP11_DES2_SECRET_KEY_OBJECT, 0, 0));
        Pki k = new Pki("CN=pfx3", null);
        assertEquals(0, c.P11Crypt_WritePFX(s, "pw".getBytes(), "pfx3", "", Pki.file(Pki.pfx(k.keys.getPrivate(), k.cert)), 0));
        assertEquals(0, c.P11DeleteObject(s, "pfx3", 0, 0, 0));
        c.Final();
    }

    @Test
    public void soSetsTheUserPin() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int s = TestToken.open(c);
        // InitPIN is refused without an SO login, so the loop below logs in as SO first.
        assertEquals(FSP11_RTN_USER_NOT_LOGGED_IN, c.P11InitPIN(s, "", "333333", 0));
        c.XP11Logout(s);
        // The second round restores TestToken.PIN, so later tests still log in. Each round proves
        // the new PIN works.
        for (String pin : new String[] {"333333", TestToken.PIN}) {
            c.XP11Login_SO(s, TestToken.SO_PIN);
            assertEquals(0, c.P11InitPIN(s, "", pin, 0));
            c.XP11Logout(s);
            assertEquals(0, c.XP11Login(s, pin));
            c.XP11Logout(s);
        }
        c.Final();
    }
}

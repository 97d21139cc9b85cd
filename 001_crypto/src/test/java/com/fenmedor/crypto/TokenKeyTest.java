/*
 * Runs against one token session from TestToken.open. The key pair key1 and its certificate are
 * used to sign and decrypt and are read through P11Reference. Then a software key pair soft1, a
 * 3DES key and a generated pair gen1 are added. Signatures are checked by the JDK through
 * TokenCerts.verifies. After key1, soft1 and gen1 are deleted, decryption with key1 fails, and
 * Final closes the instance.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.FSP11Crypt.*;
import static org.junit.Assert.*;

import java.security.cert.X509Certificate;

import org.junit.Test;

/** 001's own token calls: sign and decrypt by key handle, P11Reference, software keys written. */
public class TokenKeyTest {
    @Test
    public void signsDecryptsAndWritesKeys() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int s = TestToken.open(c);
        X509Certificate cert = TokenCerts.pair(c, s, "key1");
        byte[] data = "data".getBytes();
        int key = c.XP11CryptGetPrivateKey(s, "key1", 0);
        // With SHA512 named, the signature verifies as SHA512withRSA; FSP11Sign takes no algorithm
        // and its result verifies as SHA256withRSA.
        assertTrue(TokenCerts.verifies(cert, "SHA512withRSA", data, c.P11Sign(s, "data", key, null, 0, FS_ALGOR_SHA512)));
        assertTrue(TokenCerts.verifies(cert, "SHA256withRSA", data, c.FSP11Sign(s, "data", key, null, 0)));
        assertTrue(TokenCerts.verifiesP7(c.PKCS7Sign("key1", "SHA-256", "", 0, data, 4), cert, data));
        assertNull(c.P11Sign(s, "data", 0, null, 0));
        assertEquals(FS_RTN_INVALID_HANDLE, c.GetErrorCode());
        String secret = TokenCerts.encrypt(cert, data);
        assertArrayEquals(data, c.P11Decrypt(s, "key1", secret, 0));
        assertArrayEquals(data, c.FSP11Decrypt(s, "key1", secret, 0));
        assertNull(c.P11Decrypt(s, "key1", Pki.b64(new byte[9]), 0));
        assertEquals(FSP11_RTN_GENERAL_ERROR, c.GetErrorCode());
        // P11Reference works on c through its own openSession and closeSession and looks key1's
        // objects up by label.
        P11Reference r = new P11Reference(c);
        r.openSession();
        assertNotEquals(0, r.getPrivateKey("key1"));
        assertNotEquals(0, r.getPublicKey("key1"));
        assertArrayEquals(cert.getEncoded(), r.getCert("key1"));
        r.closeSession();

        Pki k = new Pki("CN=soft1", null);
        byte[] pub = k.keys.getPublic().getEncoded();
        assertEquals(0, c.XP11CryptWritePrivateKey(s, k.key(c), "soft1", "", 0));
        assertEquals(0, c.XP11CryptWritePublicKey(s, c.XDecodeObject(FS_TYPE_PUBLICKEY, pub, 0), "soft1", "", 0));
        assertArrayEquals(pub, c.XEncodeObject(c.XGetPublicKey(s, "soft1", 0), FS_TYPE_PUBLICKEY, 0));
        cert = k.cert;
        assertTrue(TokenCerts.verifies(cert, "SHA1withRSA", data, c.P11Sign(s, "data", c.XGetPrivateKey(s, "soft1", 0), null, 0, FS_ALGOR_SHA1)));
        assertNotEquals(0, c.P11GenerateSymKey(s, "soft1", FS_ALGOR_3DES, 0));
        // The loop walks the 3DES secret-key list until it reaches soft1's entry, so it ends only
        // when soft1 is listed.
        int list = c.P11GetObjectList(s, FSP11_DES3_SECRET_KEY_OBJECT), i = 0;
        while (!"soft1".equals(c.XP11GetObjectListLabel(s, list, i))) i++;
        assertNotEquals(0, c.XP11CryptGetSymmetricKeyEx(s, "soft1", 0, FS_ALGOR_3DES, 0));
        assertEquals(0, c.XP11CryptGetSymmetricKey(s, "soft1", 0, 0));
        c.XP11CryptGenerateKeyPair(s, "gen1", "1024", "3", "", 0, 0);
        int gen = c.XGetPublicKey(s, "gen1", 0);
        assertArrayEquals(new byte[] {3}, c.XRSAKeyGetExponent(gen));
        // Exponent 3 comes back as the single byte 3, and a 1024-bit modulus is 1024 / 8 = 128
        // bytes.
        assertEquals(128, c.XRSAKeyGetModulus(gen).length);
        for (String l : new String[] {"key1", "soft1", "gen1"}) assertEquals(0, c.P11DeleteObject(s, l, 0, 0, 0));
        assertNull(c.FSP11Decrypt(s, "key1", secret, 0));
        // The deletions above remove key1, so this decryption now fails with OBJECT_NOT_EXIST.
        assertEquals(FSP11_RTN_OBJECT_NOT_EXIST, c.GetErrorCode());
        c.Final();
    }
}

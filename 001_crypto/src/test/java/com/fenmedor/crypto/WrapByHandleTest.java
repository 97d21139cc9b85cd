/*
 * Writes a random 24-byte 3DES key and a random 32-byte AES-256 key to the token and takes a
 * handle to the 3DES key. It then checks that P11WrapKey under the AES key gives the same bytes as
 * the JDK's AES/KWP/NoPadding wrap.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.Pki.jdk;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** In 001, P11WrapKey takes the key to wrap by 001's own handle. */
public class WrapByHandleTest {
    @Test
    public void wrapsTheKeyOfTheHandle() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int s = TestToken.open(c);
        byte[] key = c.P11GetRandomNumber(s, 24), kek = c.P11GetRandomNumber(s, 32);
        c.P11WriteSymKeyObject(s, "wrap-3des", FSP11Crypt.FS_ALGOR_3DES, key, 0);
        c.P11WriteSymKeyObject(s, "wrap-kek", FSP11Crypt.FS_ALGOR_AES256, kek, 0);
        int h = c.XP11CryptGetSymmetricKeyEx(s, "wrap-3des", 0, FSP11Crypt.FS_ALGOR_3DES, 0);
        assertArrayEquals(jdk("AES/KWP/NoPadding", kek, null, key), c.P11WrapKey(s, "wrap-kek", h, "key.bin", 0, 0, 0));
        c.P11CloseSession(s);
        c.Final();
    }
}

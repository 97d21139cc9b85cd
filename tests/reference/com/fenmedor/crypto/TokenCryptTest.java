/*
 * Checks that encryption with a 3DES key stored on the token gives the same bytes as a JDK Cipher
 * with the same key and IV, and that decryption undoes it. Both CBC without padding and CBC with
 * PKCS5 padding are tested. Using an AES mechanism with the 3DES key is refused. The MAC is
 * compared with the last cipher block of a zero-padded CBC run.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.Pki.jdk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** Encryption and MAC with a token secret key, as a JDK Cipher gives them. */
public class TokenCryptTest {
    @Test
    public void encryptsDecryptsAndMacs() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int s = TestToken.open(c);
        // The 16-byte message is exactly two 8-byte 3DES blocks, so the unpadded mode accepts it.
        byte[] key = c.P11GetRandomNumber(s, 24), iv = c.P11GetRandomNumber(s, 8), data = "sixteen byte msg".getBytes();
        c.P11WriteSymKeyObject(s, "crypt-3des", FSP11Crypt.FS_ALGOR_3DES, key, 0);
        byte[] enc = c.P11SymEncryptEx(s, "crypt-3des", 0, FSP11Crypt.FSP11_DES3_CBC, data, iv, 0);
        assertArrayEquals(jdk("DESede/CBC/NoPadding", key, iv, data), enc);
        assertArrayEquals(data, c.P11SymDecrypt(s, "crypt-3des", FSP11Crypt.FSP11_DES3_CBC, enc, iv, 0));
        // With padding, 11 bytes fill out to one 16-byte result, as PKCS5 gives.
        enc = c.P11SymEncryptEx(s, "crypt-3des", 0, FSP11Crypt.FS_FLAG_MODE_CBC_PAD, Arrays.copyOf(data, 11), iv, 0);
        assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", key, iv, Arrays.copyOf(data, 11)), enc);
        assertArrayEquals(Arrays.copyOf(data, 11), c.P11SymDecrypt(s, "crypt-3des", FSP11Crypt.FS_FLAG_MODE_CBC_PAD, enc, iv, 0));
        // An AES mechanism used with the 3DES key fails with KEY_TYPE_INCONSISTENT.
        assertNull(c.P11SymEncryptEx(s, "crypt-3des", 0, FSP11Crypt.FSP11_AES_CBC, data, iv, 0));
        assertEquals(FSP11Crypt.FSP11_RTN_KEY_TYPE_INCONSISTENT, c.GetErrorCode());
        // copyOf pads the 16 bytes of data with zeros to 24, giving three blocks; the token, given
        // 20 bytes, must zero-pad to the same three blocks.
        byte[] mac = jdk("DESede/CBC/NoPadding", key, iv, Arrays.copyOf(data, 24));
        // The MAC is the last 8-byte block of that CBC output, bytes 16 to 24.
        assertArrayEquals(Arrays.copyOfRange(mac, 16, 24), c.P11GenerateMAC(s, "crypt-3des", 0, Arrays.copyOf(data, 20), iv, 0, 0));
        c.P11CloseSession(s);
        c.Final();
    }
}

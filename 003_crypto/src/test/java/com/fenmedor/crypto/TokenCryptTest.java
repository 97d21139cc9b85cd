/*
 * Writes a random AES-256 key to the token and compares token encryption and MAC results with the
 * JDK. The cases are CBC without and with padding, ECB, a length that CBC without padding refuses,
 * and CBC-MACs over different lengths.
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
        byte[] key = c.P11GetRandomNumber(s, 32), iv = c.P11GetRandomNumber(s, 16), data = "thirty-two bytes of a message...".getBytes();
        c.P11WriteSymKeyObject(s, "crypt-aes", FSP11Crypt.FS_ALGOR_AES256, key, 0);
        byte[] enc = c.P11SymEncrypt(s, "crypt-aes", FSP11Crypt.FSP11_AES_CBC, iv, data, 0);
        assertArrayEquals(jdk("AES/CBC/NoPadding", key, iv, data), enc);
        assertArrayEquals(data, c.P11SymDecrypt(s, "crypt-aes", FSP11Crypt.FS_FLAG_MODE_CBC, iv, enc, 0));
        // The mechanism stays AES_CBC while the extra CBC_PAD flag adds PKCS5 padding, so 32 bytes
        // become 48; decryption with the CBC_PAD mechanism gives the 32 back.
        enc = c.P11SymEncryptEx(s, "crypt-aes", FSP11Crypt.FSP11_AES_CBC, FSP11Crypt.FS_FLAG_MODE_CBC_PAD, iv, data, 0);
        assertArrayEquals(jdk("AES/CBC/PKCS5Padding", key, iv, data), enc);
        assertArrayEquals(data, c.P11SymDecrypt(s, "crypt-aes", FSP11Crypt.FSP11_AES_CBC_PAD, iv, enc, 0));
        assertArrayEquals(jdk("AES/ECB/NoPadding", key, null, data), c.P11SymEncryptEx(s, "crypt-aes", FSP11Crypt.FSP11_AES_ECB, 0, null, data, 0));
        // 20 bytes are not a multiple of the 16-byte block, so CBC without padding gives
        // DATA_LEN_RANGE.
        assertNull(c.P11SymEncrypt(s, "crypt-aes", FSP11Crypt.FSP11_AES_CBC, iv, Arrays.copyOf(data, 20), 0));
        assertEquals(FSP11Crypt.FSP11_RTN_DATA_LEN_RANGE, c.GetErrorCode());
        // Arrays.copyOf pads with zeros to 48; the 40-byte MAC input, 32 data bytes and 8 zeros,
        // gives the last CBC block, bytes 32 to 48, so the MAC zero-fills to a whole block and
        // returns the final one.
        byte[] mac = jdk("AES/CBC/NoPadding", key, iv, Arrays.copyOf(data, 48));
        assertArrayEquals(Arrays.copyOfRange(mac, 32, 48), c.P11GenerateMAC(s, "crypt-aes", 0, iv, Arrays.copyOf(data, 40), 40, 0));
        // Length 16 uses only the first block of data, so the MAC equals the first cipher block.
        assertArrayEquals(Arrays.copyOf(mac, 16), c.P11GenerateMAC(s, "crypt-aes", 0, iv, data, 16, 0));
        assertNull(c.P11GenerateMAC(s, "crypt-aes", 0, null, data, 16, 0));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.GetErrorCode());
        c.P11CloseSession(s);
        c.Final();
    }
}

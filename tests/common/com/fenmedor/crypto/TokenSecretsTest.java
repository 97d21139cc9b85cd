/*
 * Checks that data objects and secret keys written to the token under a label can be read back.
 * JUnit makes a new instance for each test, so every test gets its own FSP11Crypt and a session
 * that is opened before it and closed after it. Failing calls return null or a nonzero code, and
 * GetErrorCode is read straight afterwards to check the reason. Key wrapping is checked byte for
 * byte against a JDK AES/KWP cipher.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.Pki.jdk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Token secret keys and data objects (the calls all parts read alike). */
public class TokenSecretsTest {
    FSP11Crypt c = new FSP11Crypt();
    /**
     * Session handle from TestToken.open; every call in a test runs on it.
     */
    int s;

    @Before
    public void open() throws Exception {
        s = TestToken.open(c);
    }

    @After
    public void close() {
        // The session is closed before Final, while the module it was opened on is still running.
        c.P11CloseSession(s);
        c.Final();
    }

    @Test
    public void dataObjectsBasicDataAndRandom() {
        byte[] data = "card holder".getBytes();
        assertEquals(0, c.P11WriteDataObject(s, "sec-data", 0, data, 0));
        assertArrayEquals(data, c.P11ReadDataObject(s, "sec-data", 0, 0));
        // A second write to a label that already holds an object does not overwrite it; it returns
        // OBJECT_EXIST.
        assertEquals(FSP11Crypt.FSP11_RTN_OBJECT_EXIST, c.P11WriteDataObject(s, "sec-data", 0, data, 0));
        assertNull(c.P11ReadDataObject(s, "sec-none", 0, 0));
        assertEquals(FSP11Crypt.FSP11_RTN_OBJECT_NOT_EXIST, c.GetErrorCode());
        // A zero-length write succeeds and reads back as an empty array, not null.
        c.P11WriteDataObject(s, "sec-empty", 0, new byte[0], 0);
        assertArrayEquals(new byte[0], c.P11ReadDataObject(s, "sec-empty", 0, 0));
        assertEquals(0, c.P11WriteDataObject(s, "HCA basic data 2", 0, data, 0));
        // Index 2 finds the object labelled "HCA basic data 2"; index 3 was never written, so it
        // gives null.
        assertArrayEquals(data, c.P11HCAGetBasicData(s, 2));
        assertNull(c.P11HCAGetBasicData(s, 3));
        byte[] r = c.P11GetRandomNumber(s, 24);
        assertEquals(24, r.length);
        // Two 24-byte draws are expected to differ.
        assertFalse(Arrays.equals(r, c.P11GetRandomNumber(s, 24)));
        // A negative length gives null and sets INVALID_PARAM, not an empty array.
        assertNull(c.P11GetRandomNumber(s, -1));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.GetErrorCode());
    }

    @Test
    public void symKeysReadBackUntilUnextractable() {
        byte[] key = c.P11GetRandomNumber(s, 32);
        assertEquals(0, c.P11WriteSymKeyObject(s, "sec-aes", FSP11Crypt.FS_ALGOR_AES256, key, 0));
        assertArrayEquals(key, c.P11ReadSymKeyObject(s, "sec-aes", FSP11Crypt.FS_ALGOR_AES256, 0));
        // The Ex form finds the key by object class when the algorithm is 0, or by algorithm when
        // the class is 0.
        assertArrayEquals(key, c.P11ReadSymKeyObjectEx(s, "sec-aes", 0, 0, FSP11Crypt.FSP11_AES256_SECRET_KEY_OBJECT));
        assertArrayEquals(key, c.P11ReadSymKeyObjectEx(s, "sec-aes", FSP11Crypt.FS_ALGOR_AES256, 0, 0));
        // A lookup by label also matches the key type, so the AES key is not found as 3DES.
        assertNull(c.P11ReadSymKeyObject(s, "sec-aes", FSP11Crypt.FS_ALGOR_3DES, 0));
        assertEquals(FSP11Crypt.FSP11_RTN_OBJECT_NOT_EXIST, c.GetErrorCode());
        // IDEA is refused as a key type before anything is stored.
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.P11WriteSymKeyObject(s, "sec-idea", FSP11Crypt.FS_ALGOR_IDEA, key, 0));
        assertEquals(0, c.P11SetObjExtractable(s, "sec-aes", FSP11Crypt.FSP11_AES256_SECRET_KEY_OBJECT, false));
        // Once the key is marked unextractable, it no longer reads back and the error is
        // ATTRIBUTE_SENSITIVE.
        assertNull(c.P11ReadSymKeyObject(s, "sec-aes", FSP11Crypt.FS_ALGOR_AES256, 0));
        assertEquals(FSP11Crypt.FSP11_RTN_ATTRIBUTE_SENSITIVE, c.GetErrorCode());
    }

    @Test
    public void wrapsAndUnwraps() throws Exception {
        byte[] kek = c.P11GetRandomNumber(s, 32), key = c.P11GetRandomNumber(s, 24);
        c.P11WriteSymKeyObject(s, "sec-kek", FSP11Crypt.FS_ALGOR_AES256, kek, 0);
        c.P11WriteSymKeyObject(s, "sec-3des", FSP11Crypt.FS_ALGOR_3DES, key, 0);
        // The handle from P11GenerateSymKey is passed in, but the expected result is built from
        // kek and key alone.
        byte[] wrapped = c.P11WrapKey(s, "sec-kek", c.P11GenerateSymKey(s, "sec-other", FSP11Crypt.FS_ALGOR_AES256, 0), "sec-3des", 0, 0, 0);
        assertArrayEquals(jdk("AES/KWP/NoPadding", kek, null, key), wrapped);
        // With the roles swapped, the 3DES key cannot serve as the wrapping key.
        assertNull(c.P11WrapKey(s, "sec-3des", 0, "sec-kek", 0, 0, 0));
        assertEquals(FSP11Crypt.FSP11_RTN_WRAPPING_KEY_TYPE_INCONSISTENT, c.GetErrorCode());
        // Unwrapping creates "sec-3des2" as a 3DES object that holds the original key bytes.
        assertEquals(0, c.P11UnWrapKey(s, "sec-kek", 0, wrapped, "sec-3des2", FSP11Crypt.FSP11_DES3_SECRET_KEY_OBJECT, 0, 0));
        assertArrayEquals(key, c.P11ReadSymKeyObject(s, "sec-3des2", FSP11Crypt.FS_ALGOR_3DES, 0));
        // Unwrapping onto a label that is already taken fails with OBJECT_EXIST.
        assertEquals(FSP11Crypt.FSP11_RTN_OBJECT_EXIST, c.P11UnWrapKey(s, "sec-kek", 0, wrapped, "sec-3des2", FSP11Crypt.FSP11_DES3_SECRET_KEY_OBJECT, 0, 0));
    }
}

/*
 * Exercises OCSP status checks and multi-step symmetric encryption on one FSP11Crypt instance. The
 * OCSP test reads the returned codes and the text of the log file the call writes. The cipher
 * tests call Init, Update and Final in that order on a key handle. They compare the joined output
 * with a JDK Cipher run through the jdk helper over the same key, IV and data.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.Pki.*;
import static com.fenmedor.crypto.TestCrypto.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** Status by OCSP and symmetric encryption in steps, by 001's own calls. */
public class OcspSymmetricTest {
    private final FSP11Crypt c = new FSP11Crypt();

    @Test
    public void ocspStatusFromTheResponderInTheCertificate() throws Exception {
        // The log path is read back after the calls, so the status they record is checked as text.
        String log = file();
        assertEquals(0, c.OCSPVerifyCert(null, b64(CA), null, b64(GOOD), null, null, log));
        assertTrue(Files.readString(Path.of(log)).contains("good"));
        assertEquals(FSP11Crypt.FS_RTN_CERT_KEY_COMPROMISED, c.OCSPVerifyCert(null, b64(CA), null, b64(REVOKED), null, null, null));
        // Type 1 decodes the DER bytes of CA and UNKNOWN into handles for the handle-based
        // XOCSPVerifyCert.
        int ca = c.XDecodeObject(1, CA.getEncoded(), 0), u = c.XDecodeObject(1, UNKNOWN.getEncoded(), 0);
        assertEquals(FSP11Crypt.FS_RTN_OCSP_CERTSTATUS_UNKNOWN, c.XOCSPVerifyCert(0, ca, 0, u, 0, log));
        assertTrue(Files.readString(Path.of(log)).contains("1528"));
    }

    @Test
    public void tripleDesInStepsEqualsTheJdk() throws Exception {
        // A 24-byte key, an 8-byte IV and a 21-byte message: PKCS5 padding brings 21 bytes up to
        // 24, three 8-byte blocks, so ct fits exactly.
        byte[] key = "0123456789abcdefFEDCBA98".getBytes(), iv = "initvect".getBytes(), data = "twenty-one bytes long".getBytes();
        byte[] ct = new byte[24], t = new byte[16], back = new byte[24];
        int k = c.XGenerateKey(0, "des3", key, 24, FSP11Crypt.FS_ALGOR_3DES);
        assertEquals(0, c.XEncryptInit(k, iv));
        int n = c.XEncryptUpdate(k, data, 21, 0, ct, 24);
        // XEncryptFinal runs while the arguments are evaluated, so t is filled and its length
        // known before arraycopy puts that tail into ct at offset n, right after what Update
        // wrote.
        System.arraycopy(t, 0, ct, n, c.XEncryptFinal(k, t, 0));
        assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", key, iv, data), ct);
        assertEquals(0, c.XDecryptInit(k, iv));
        // Decryption mirrors encryption: Final's tail goes after the n bytes from Update, and only
        // the first 21 bytes of back hold the message.
        n = c.XDecryptUpdate(k, ct, 24, 0, back, 24);
        System.arraycopy(t, 0, back, n, c.XDecryptFinal(k, t, 0));
        assertEquals(new String(data), new String(back, 0, 21));
    }

    @Test
    public void flagChoosesModeAndPaddingAndShortBufferFails() throws Exception {
        byte[] key = "0123456789abcdef0123456789ABCDEF".getBytes(), data = "sixteen bytes!!!".getBytes(), out = new byte[16];
        int k = c.XGenerateKey(0, "aes", key, 32, FSP11Crypt.FS_ALGOR_AES256), flag = FSP11Crypt.FS_FLAG_MODE_ECB | FSP11Crypt.FS_PAD_NOPAD;
        c.XEncryptInit(k, "ignored in ECB..".getBytes());
        // The flag on Update picks ECB with no padding; an output length of 8 cannot take a
        // 16-byte block, so 0 comes back and the error code is set.
        assertEquals(0, c.XEncryptUpdate(k, data, 16, flag, out, 8));
        assertEquals(FSP11Crypt.FS_RTN_BUFFER_TOO_SMALL, c.GetErrorCode());
        assertEquals(16, c.XEncryptUpdate(k, data, 16, flag, out, 16));
        // With no padding and the one block already written, Final has nothing left and returns 0.
        assertEquals(0, c.XEncryptFinal(k, new byte[16], flag));
        assertArrayEquals(jdk("AES/ECB/NoPadding", key, null, data), out);
        // Init accepts a null IV, but CBC on Update then fails with INVALID_PARAM; after
        // re-initialising with a 16-byte IV the same call writes 16 bytes.
        c.XEncryptInit(k, null);
        assertEquals(0, c.XEncryptUpdate(k, data, 16, FSP11Crypt.FS_FLAG_MODE_CBC, out, 16));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.GetErrorCode());
        c.XEncryptInit(k, data);
        assertEquals(16, c.XEncryptUpdate(k, data, 16, FSP11Crypt.FS_FLAG_MODE_CBC, out, 16));
        assertEquals(0, c.XEncryptFinal(k, new byte[16], FSP11Crypt.FS_FLAG_MODE_CBC));
    }
}

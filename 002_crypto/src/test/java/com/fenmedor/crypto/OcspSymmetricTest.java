/*
 * Checks OCSP calls that save the request and response to files and that take a saved response
 * back. The results are read from the returned codes and from a BouncyCastle parse of the saved
 * response. Then AES and DES run in Init, Update and Final steps, compared with the JDK or with
 * the plaintext.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.Pki.*;
import static com.fenmedor.crypto.TestCrypto.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.junit.Test;

/** Status by OCSP and symmetric encryption in steps, by 002's own calls. */
public class OcspSymmetricTest {
    private final FSP11Crypt c = new FSP11Crypt();

    @Test
    public void ocspStatusSavedAndReadFromFiles() throws Exception {
        String req = file(), rsp = file();
        assertEquals(0, c.OCSPVerifyCert(b64(GOOD), b64(CA), b64(CA), null, req, rsp, null));
        assertTrue(new File(req).length() > 0 && new File(rsp).length() > 0);
        String only = file();
        c.OCSPVerifyCert(b64(GOOD), b64(CA), b64(CA), null, null, only, null);
        assertEquals(OCSPResp.SUCCESSFUL, new OCSPResp(java.nio.file.Files.readAllBytes(new File(only).toPath())).getStatus());
        // The response saved at rsp is passed again, now without the third certificate argument,
        // and still checks out.
        assertEquals(0, c.OCSPVerifyCert(b64(GOOD), b64(CA), null, null, null, rsp, null));
        // Not yet valid at a time before it was made.
        assertEquals(FSP11Crypt.FS_RTN_OCSP_INVALIDRESPONSE, c.OCSPVerifyCert(b64(GOOD), b64(CA), null, null, null, rsp, "20000101000000"));
        // Type 1 decodes REVOKED's DER; the store holds only the CA, written to a temporary file.
        int r = c.XDecodeObject(1, REVOKED.getEncoded(), 0), store = c.XLoadStore(file(CA.getEncoded()), null);
        assertEquals(FSP11Crypt.FS_RTN_CERT_KEY_COMPROMISED, c.XOCSPVerifyCert(r, 0, store, 0, 0, null));
    }

    @Test
    public void aesInStepsEqualsTheJdk() throws Exception {
        byte[] key = "0123456789abcdef0123456789ABCDEF".getBytes(), iv = "sixteen byte IV!".getBytes(), data = "twenty-one bytes long".getBytes();
        byte[] ct = new byte[32], t = new byte[16];
        int k = c.XGenerateKey(0, "aes", key, 32, FSP11Crypt.FS_ALGOR_AES256);
        assertEquals(0, c.XEncryptInit(k, iv));
        // 21 bytes under PKCS5 padding make two 16-byte AES blocks, 32 in all, and Final's tail is
        // copied in after the n bytes Update produced.
        int n = c.XEncryptUpdate(k, data, 21, 21, ct, 32);
        System.arraycopy(t, 0, ct, n, c.XEncryptFinal(k, t, 16));
        assertArrayEquals(jdk("AES/CBC/PKCS5Padding", key, iv, data), ct);
    }

    @Test
    public void freshKeyDecryptsWhatItEncrypted() throws Exception {
        byte[] iv = "initvect".getBytes(), data = "secret".getBytes(), ct = new byte[8], back = new byte[8];
        int k = c.XGenerateKey(0, "des", null, 8, FSP11Crypt.FS_ALGOR_DES);
        c.XEncryptInit(k, iv);
        // Six bytes are less than one DES block, so Update writes 0 and Final writes the single
        // padded 8-byte block.
        assertEquals(0, c.XEncryptUpdate(k, data, 6, 6, ct, 8));
        assertEquals(8, c.XEncryptFinal(k, ct, 8));
        c.XDecryptInit(k, iv);
        // On decryption Update holds the only block back and writes 0; Final then returns 6, the
        // original length.
        assertEquals(0, c.XDecryptUpdate(k, ct, 8, 8, back, 8));
        assertEquals(6, c.XDecryptFinal(k, back, 8));
        assertArrayEquals(data, Arrays.copyOf(back, 6));
    }
}

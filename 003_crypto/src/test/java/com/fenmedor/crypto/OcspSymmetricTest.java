/*
 * Checks OCSP against the responder at URL, writing the request or the response to a file. It also
 * checks the error code for each way a response or a call can fail. Last it runs DES at input and
 * output offsets through a context handle from Init, compared with a JDK cipher.
 */
package com.fenmedor.crypto;

import static com.fenmedor.crypto.Pki.*;
import static com.fenmedor.crypto.TestCrypto.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.junit.Test;

/** Status by OCSP and symmetric encryption in steps at offsets, by 003's own calls. */
public class OcspSymmetricTest {
    private final FSP11Crypt c = new FSP11Crypt();

    @Test
    public void ocspStatusFromTheResponderAtTheUrl() throws Exception {
        String req = file();
        assertEquals(0, c.OCSPVerifyCert(b64(CA), b64(GOOD), req, null, null, URL, null));
        assertTrue(new java.io.File(req).length() > 0);
        String rsp = file();
        c.OCSPVerifyCert(b64(CA), b64(GOOD), null, rsp, null, URL, null);
        assertEquals(OCSPResp.SUCCESSFUL, new OCSPResp(java.nio.file.Files.readAllBytes(new java.io.File(rsp).toPath())).getStatus());
        int ca = c.XDecodeObject(1, CA.getEncoded(), 0), u = c.XDecodeObject(1, UNKNOWN.getEncoded(), 0);
        assertEquals(FSP11Crypt.FS_RTN_OCSP_CERTSTATUS_UNKNOWN, c.XOCSPVerifyCert(ca, u, 0, 0, 0, URL));
    }

    @Test
    public void responsesThatFailTheirChecks() throws Exception {
        String ca = b64(CA), good = b64(GOOD);
        // A response built from GOOD and OTHER_KEYS' private key fails its signature check; one
        // for REVOKED signed with the CA key does not match GOOD's certificate ID.
        assertEquals(FSP11Crypt.FS_RTN_OCSP_NOSIGNATURE, c.OCSPVerifyCert(ca, good, null, responseFile(GOOD, OTHER_KEYS.getPrivate()), null, null, null));
        assertEquals(FSP11Crypt.FS_RTN_OCSP_NOMATCHCERTID, c.OCSPVerifyCert(ca, good, null, responseFile(REVOKED, CA_KEYS.getPrivate()), null, null, null));
        // A BouncyCastle response with TRY_LATER status and no body is written to a file and
        // reported as that status.
        String later = file(new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded());
        assertEquals(FSP11Crypt.FS_RTN_OCSP_RSPSTATUS_TRYLATER, c.OCSPVerifyCert(ca, good, null, later, null, null, null));
        // With no issuer the call gives NOISSUER; a host under .invalid never resolves, so
        // UNKNOWN_HOST.
        assertEquals(FSP11Crypt.FS_RTN_CERT_NOISSUER, c.OCSPVerifyCert(null, good, null, null, null, URL, null));
        assertEquals(FSP11Crypt.FS_RTN_SOCKET_UNKNOWN_HOST, c.OCSPVerifyCert(ca, good, null, null, null, "http://no.such.invalid/", null));
    }

    @Test
    public void desAtOffsetsEqualsTheJdk() throws Exception {
        byte[] key = "8bytekey".getBytes(), iv = "initvect".getBytes(), data = "twenty-one bytes long".getBytes();
        byte[] ct = new byte[24], back = new byte[24];
        int k = c.XGenerateKey(0, "des", key, FSP11Crypt.FS_ALGOR_DES, 64);
        // Init returns a context, and every step below works on ctx rather than on the key handle.
        int ctx = c.XEncryptInit(k, iv);
        // Input offset and length come before the output buffer and its offset: 10 + 12 = 22 runs
        // past the 21-byte input, so INVALID_PARAM, and output offset 25 lies past the 24-byte ct,
        // so BUFFER_TOO_SMALL.
        assertEquals(0, c.XEncryptUpdate(ctx, data, 10, 12, ct, 0));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.GetErrorCode());
        assertEquals(0, c.XEncryptUpdate(ctx, data, 0, 10, ct, 25));
        assertEquals(FSP11Crypt.FS_RTN_BUFFER_TOO_SMALL, c.GetErrorCode());
        int n = c.XEncryptUpdate(ctx, data, 0, 10, ct, 0);
        n += c.XEncryptUpdate(ctx, data, 10, 11, ct, n);
        // With n = 16 from the two Updates, Final's padded 8-byte block needs room, but offset 20
        // leaves only 4 of the 24 bytes; at offset n it fills ct to 16 + 8 = 24.
        assertEquals(0, c.XEncryptFinal(ctx, ct, 20));
        assertEquals(FSP11Crypt.FS_RTN_BUFFER_TOO_SMALL, c.GetErrorCode());
        assertEquals(24, n + c.XEncryptFinal(ctx, ct, n));
        assertArrayEquals(jdk("DES/CBC/PKCS5Padding", key, iv, data), ct);
        ctx = c.XDecryptInit(k, iv);
        n = c.XDecryptUpdate(ctx, ct, 0, 24, back, 0);
        n += c.XDecryptFinal(ctx, back, n);
        assertArrayEquals(data, Arrays.copyOf(back, n));
    }
}

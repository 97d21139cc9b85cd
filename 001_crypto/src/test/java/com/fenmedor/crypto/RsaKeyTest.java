/*
 * Builds an RSA key handle from a JDK key pair and reads its modulus and exponent back. It
 * rebuilds a public key from them and checks raw private-key encryption against a JDK Cipher. It
 * then reads the subjects from two generated certificate requests.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;

/** Certificate requests, keys and raw RSA in calls only 001 has. */
public class RsaKeyTest {
    @Test
    public void readsAndMakesRsaKeysAndEncryptsPrivately() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        KeyPair p = Pki.rsa();
        RSAPublicKey jdk = (RSAPublicKey) p.getPublic();
        int key = Pki.key(c, p);
        byte[] n = c.XRSAKeyGetModulus(key), e = c.XRSAKeyGetExponent(key);
        // The returned bytes are unsigned big-endian, hence BigInteger with signum 1.
        assertEquals(jdk.getModulus(), new BigInteger(1, n));
        assertEquals(jdk.getPublicExponent(), new BigInteger(1, e));
        int pub = c.XCreateRSAPublicKey(n, e, 1024);
        assertEquals(0, c.XCheckKeyPair(key, pub));
        byte[] data = "data".getBytes(), enc = c.XPrivateEncrypt(key, data, 0);
        Cipher d = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        d.init(Cipher.DECRYPT_MODE, jdk);
        // The JDK cipher opened with the public key recovers data, so XPrivateEncrypt yields a
        // PKCS#1 v1.5 padded block.
        assertArrayEquals(data, d.doFinal(enc));
        assertArrayEquals(data, c.XPublicDecrypt(pub, enc, 0));
        assertEquals("CN=R2", c.XCertReqGetSubject(c.XCryptGenerateCertRequest2(0, key, "CN=R2", 1024, FSP11Crypt.FS_ALGOR_SHA512), 1));
        // This call takes the algorithm before the key size, the reverse of the call above.
        assertEquals("CN=F2", c.XCertReqGetSubject(c.FSXCryptGenerateCertRequest2(0, key, "CN=F2", FSP11Crypt.FS_ALGOR_SHA384, 1024), 1));
    }
}

/*
 * Rebuilds an RSA public key from the JDK key's modulus and exponent. It checks that this key
 * pairs with the private key handle and that public-key encryption round-trips through private-key
 * decryption.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

/** An RSA public key from modulus and exponent. */
public class RsaKeyTest {
    @Test
    public void makesRsaPublicKey() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        KeyPair p = Pki.rsa();
        RSAPublicKey jdk = (RSAPublicKey) p.getPublic();
        int key = Pki.key(c, p);
        // toByteArray gives two's complement, which may lead with a zero byte, and the call
        // accepts that form.
        int pub = c.XCreateRSAPublicKey(jdk.getModulus().toByteArray(), jdk.getPublicExponent().toByteArray(), 0);
        assertEquals(0, c.XCheckKeyPair(key, pub));
        byte[] data = "data".getBytes();
        assertArrayEquals(data, c.XPrivateDecrypt(key, c.XPublicEncrypt(pub, data, 0), 0));
    }
}

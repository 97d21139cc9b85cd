/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): a private key that
 * stays on the PKCS#11 token, which signs and decrypts with it there.
 */
package com.fenmedor.crypto.stub;

import java.security.PublicKey;

public interface TokenKey {
    /** Signs data by a JCA algorithm name such as SHA256withRSA, or NONEwithRSA for raw PKCS#1. */
    byte[] sign(String algorithm, byte[] data);

    /** RSA-decrypts data, PKCS#1 padded or raw. */
    byte[] decrypt(byte[] data, boolean padded);

    /** The matching public key, read from the token. */
    PublicKey publicKey();
}

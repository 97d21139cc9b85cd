/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Pkcs7 natives.
 */
package com.fenmedor.crypto.stub;

public final class Pkcs7 {
    private Pkcs7() {}
}

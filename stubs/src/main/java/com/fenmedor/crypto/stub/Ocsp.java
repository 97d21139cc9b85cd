/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Ocsp natives.
 */
package com.fenmedor.crypto.stub;

public final class Ocsp {
    private Ocsp() {}
}

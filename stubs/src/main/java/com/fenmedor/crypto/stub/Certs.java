/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Certs natives.
 */
package com.fenmedor.crypto.stub;

public final class Certs {
    private Certs() {}
}

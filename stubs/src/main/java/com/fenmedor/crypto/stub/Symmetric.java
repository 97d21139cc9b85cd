/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Symmetric natives.
 */
package com.fenmedor.crypto.stub;

public final class Symmetric {
    private Symmetric() {}
}

/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): TokenObjects natives.
 */
package com.fenmedor.crypto.stub;

public final class TokenObjects {
    private TokenObjects() {}
}

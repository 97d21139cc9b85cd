/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): TokenSecrets natives.
 */
package com.fenmedor.crypto.stub;

public final class TokenSecrets {
    private TokenSecrets() {}
}

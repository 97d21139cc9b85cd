/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Crls natives.
 */
package com.fenmedor.crypto.stub;

public final class Crls {
    private Crls() {}

    public static Object sign(Object draft, Object key, String jcaAlgorithm) { throw new Fail(Objects.FS_RTN_INVALID_FORMAT); }
}

/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): a native's failure,
 * carrying the FS_RTN_* or FSP11_RTN_* code that Bridge.call puts in ErrorCode.
 */
package com.fenmedor.crypto.stub;

public class Fail extends RuntimeException {
    final int code;

    public Fail(int code) {
        super(Integer.toHexString(code), null, false, false);
        this.code = code;
    }
}

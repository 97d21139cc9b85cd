/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): TokenObjects natives.
 */
package com.fenmedor.crypto.stub;

public final class TokenObjects {
    private TokenObjects() {}

    /** A secret key on the token: the session that made or found it, its object handle, its CKK_* key type. */
    public static final class Secret {
        public final Token.Session s;
        public final long h;
        public final long keyType;

        Secret(Token.Session s, long h, long keyType) {
            this.s = s;
            this.h = h;
            this.keyType = keyType;
        }
    }
}

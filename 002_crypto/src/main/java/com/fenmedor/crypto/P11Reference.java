/*
 * Shares one session of the wrapped crypt object among callers by counting opens and closes. Login
 * and the key and certificate lookups pass the current session id, so they need an open session
 * first.
 */
package com.fenmedor.crypto;

public class P11Reference {
    private FSP11Crypt p11crypt;
    private int iSession;
    private int iSessionCount;

    public P11Reference(FSP11Crypt p11crypt) {
        this.p11crypt = p11crypt;
        this.iSession = 0;
        this.iSessionCount = 0;
    }

    public int openSession() {
        int errorCode = 0;

        synchronized (this) {
            // Id 0 means no session is open; only the first opener opens one, later openers reuse
            // it and return 0.
            if ( iSession == 0 ) {
                iSession = p11crypt.P11OpenSession();
                errorCode = p11crypt.GetErrorCode();
            }
            ++iSessionCount;
        }

        return errorCode;
    }

    public void closeSession() {
        synchronized (this) {
            --iSessionCount;
            // Two opens then two closes: the count goes 2 to 1 and keeps the session, then 1 to 0
            // and closes it.
            if ( iSessionCount == 0 ) {
                p11crypt.P11CloseSession(iSession);
                iSession = 0;
            }
        }
    }

    public int login(String pin) {
        p11crypt.XP11Login(iSession, pin);
        return p11crypt.GetErrorCode();
    }

    public long getPrivateKey(String label) {
        return p11crypt.XP11CryptGetPrivateKey(iSession, label, 0);
    }

    public long getPublicKey(String label) {
        return p11crypt.XP11CryptGetPublicKey(iSession, label, 0);
    }

    public byte[] getCert(String label) {
        int handle = 0;
        try {
            handle = p11crypt.XP11CryptGetCertificate(iSession, label, 0);
            return p11crypt.XEncodeObject(handle, FSP11Crypt.FS_TYPE_CERTIFICATE, 0);
        } finally {
            p11crypt.XFreeHandle(handle);
        }
    }

    public int getErrorCode() {
        return p11crypt.GetErrorCode();
    }

    public int getSessionCount() {
        return iSessionCount;
    }
}

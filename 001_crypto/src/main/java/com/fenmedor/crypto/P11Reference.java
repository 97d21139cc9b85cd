package com.fenmedor.crypto;

public class P11Reference {
    private FSP11Crypt p11crypt;
    private int iSession;
    private int iSessionCount;

    public P11Reference(FSP11Crypt _p11crypt) {
        this.p11crypt = _p11crypt;
        iSession = 0;
        iSessionCount = 0;
    }

    /**
     * Open a session with PKCS11 engine
     *
     * @return the error code of the open call, 0 if the session was already open
     */
    public int openSession() {
        int iResult = 0;
        // The lock makes the open check and the count update happen together, so concurrent
        // callers share a single native session.
        synchronized (this) {
            if (iSession == 0) {
                iSession = p11crypt.P11OpenSession();
                iResult = p11crypt.GetErrorCode();
            }
            // The count rises even when the open call reports an error, so each openSession needs
            // a matching closeSession.
            iSessionCount++;
        }
        return iResult;
    }

    /**
     * close the session with PKCS11 engine
     */
    public void closeSession() {
        synchronized (this) {
            iSessionCount--;
            // The native session closes only when the last holder releases it; zero then lets the
            // next openSession open a new one.
            if (iSessionCount == 0) {
                p11crypt.P11CloseSession(iSession);
                iSession = 0;
            }
        }
    }

    /**
     * Call XP11Login
     *
     * @param pin the pin
     * @return the error code
     */
    public int login(String pin) {
        // Uses the shared session handle, so openSession must come first.
        p11crypt.XP11Login(iSession, pin);
        return p11crypt.GetErrorCode();
    }

    /**
     * Call XP11 GetPrivateKey
     * @param alias
     *            the alias of private key
     * @return the handle of private key
     */
    public int getPrivateKey(String alias) {
        return p11crypt.XP11CryptGetPrivateKey(iSession, alias, 0);
    }

    /**
     * Call XP11 GetPublicKey
     * @param alias
     *            the alias of public key
     * @return the handle of public key
     */
    public int getPublicKey(String alias) {
        return p11crypt.XP11CryptGetPublicKey(iSession, alias, 0);
    }

    /**
     * Call XP11 GetCert and Encode Certificate to byte[]
     * @param alias
     *            the alias of cert
     * @return encoded content of the certificate
     */
    public byte[] getCert(String alias) {
        int pCert = 0;
        try {
            pCert = p11crypt.XP11CryptGetCertificate(iSession, alias, 0);
            // The certificate handle is freed even if encoding throws.
            return p11crypt.XEncodeObject(pCert, FSP11Crypt.FS_TYPE_CERTIFICATE, 0);
        } finally {
            // free the certificate handle for the caller
            p11crypt.XFreeHandle(pCert);
        }
    }

    /**
     * Get the Error Code of P11 Base
     * @return error code
     */
    public int getErrorCode() {
        return p11crypt.GetErrorCode();
    }

    public int getSessionCount() {
        return iSessionCount;
    }
}

/*
 * Checks XVerifyCertChain on one user certificate in three ways. First it uses full verification
 * against a store holding only the CA with no CRL handle, then the same with a CRL handle. Last it
 * uses plain verification against a store loaded from a PFX with password pw.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In 001, XVerifyCertChain takes a CRL as its last argument. */
public class ChainCrlTest {
    @Test
    public void checksAgainstTheCrlGiven() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int ca = TestCerts.ca(c), user = TestCerts.user(c, 3, -1, 30);
        int store = c.XLoadStore(Pki.file(c.XEncodeObject(ca, FSP11Crypt.FS_TYPE_CERTIFICATE, 0)), null);
        int full = FSP11Crypt.FS_FLAG_VERIFY_FULL;
        assertEquals(FSP11Crypt.FS_RTN_CRL_NOT_FOUND, c.XVerifyCertChain(user, store, full, 0));
        assertEquals(FSP11Crypt.FS_RTN_CERT_SUPERSEDED, c.XVerifyCertChain(user, store, full, TestCerts.crl(c, ca, -1, 7, "3", 4)));
        // With flags 0 the missing CRL handle no longer fails the check, unlike the full
        // verification above.
        assertEquals(0, c.XVerifyCertChain(user, c.XLoadStore(Pki.file(Pki.pfx(TestCerts.USER.getPrivate(), CertificateTest.jdk(c, user), CertificateTest.jdk(c, ca))), "pw"), 0, 0));
    }
}

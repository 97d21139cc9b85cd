/*
 * Tests chain and single-certificate checks against a store made from TestCerts' CA. Each test
 * builds certificates and CRLs as handles on its own FSP11Crypt, loads the CA from a temporary DER
 * file into a store and adds CRLs to it. It then compares the codes that XVerifyCertChain and
 * XValidateCertificate return for each fault.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stores of certificates and CRLs, chain and certificate checks. */
public class ChainTest {
    @Test
    public void checksAChainWithItsCrl() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        // Both users are issued by the CA and valid from a day ago to 30 days ahead; only their
        // serials differ, 2 and 3.
        int ca = TestCerts.ca(c), good = TestCerts.user(c, 2, -1, 30), bad = TestCerts.user(c, 3, -1, 30);
        // The store is read from a temporary file of the CA's DER, so it starts with the CA alone
        // and no CRL.
        int store = c.XLoadStore(Pki.file(c.XEncodeObject(ca, FSP11Crypt.FS_TYPE_CERTIFICATE, 0)), null);
        // The CRL revokes serial "3" (hex, so bad's serial 3) with reason 1, keyCompromise in RFC
        // 5280 reason codes; good's serial 2 is not listed.
        assertEquals(0, c.XAddCRLToStore(store, TestCerts.crl(c, ca, -1, 7, "3", 1)));
        assertEquals(0, c.XVerifyCertChain(good, store, FSP11Crypt.FS_FLAG_VERIFY_FULL, 0));
        // With the certificate-chain flag alone the CRL is not consulted, so the revoked
        // certificate still passes.
        assertEquals(0, c.XVerifyCertChain(bad, store, FSP11Crypt.FS_FLAG_VERIFY_CERTCHAIN, 0));
        assertEquals(FSP11Crypt.FS_RTN_CERT_KEY_COMPROMISED, c.XVerifyCertChain(bad, store, FSP11Crypt.FS_FLAG_VERIFY_FULL, 0));
        // GetErrorCode gives back the code of the last call that failed.
        assertEquals(FSP11Crypt.FS_RTN_CERT_KEY_COMPROMISED, c.GetErrorCode());
    }

    @Test
    public void givesEachFaultItsCode() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int ca = TestCerts.ca(c), store = c.XLoadStore(Pki.file(c.XEncodeObject(ca, FSP11Crypt.FS_TYPE_CERTIFICATE, 0)), null);
        int full = FSP11Crypt.FS_FLAG_VERIFY_FULL;
        // User 4's validity ended yesterday, having begun 30 days ago.
        assertEquals(FSP11Crypt.FS_RTN_CERT_EXPIRED, c.XVerifyCertChain(TestCerts.user(c, 4, -30, -1), store, 1, 0));
        assertEquals(FSP11Crypt.FS_RTN_CERT_NOT_YET_VALID, c.XVerifyCertChain(TestCerts.user(c, 5, 1, 30), store, 1, 0));
        int other = TestCerts.cert(c, "CN=U", "CN=Other CA", TestCerts.CA.getPrivate(), 6, -1, 1);
        // The CA's key signed it, but the named issuer is absent from the store, so the issuer
        // lookup fails first.
        assertEquals(FSP11Crypt.FS_RTN_CERT_NOISSUER, c.XVerifyCertChain(other, store, 1, 0));
        // The issuer name matches the CA, but USER's key signed it, so only the signature check
        // fails.
        int forged = TestCerts.cert(c, "CN=U", TestCerts.CA_DN, TestCerts.USER.getPrivate(), 7, -1, 1);
        assertEquals(FSP11Crypt.FS_RTN_CERT_BAD_SIGNATURE, c.XVerifyCertChain(forged, store, 1, 0));
        int user = TestCerts.user(c, 8, -1, 1);
        assertEquals(FSP11Crypt.FS_RTN_CRL_NOT_FOUND, c.XVerifyCertChain(user, store, full, 0));
        // The CRL ran from 9 days ago to yesterday and lists serial 3, not 8, so the code that
        // follows comes from its age alone.
        assertEquals(0, c.XAddCRLToStore(store, TestCerts.crl(c, ca, -9, -1, "3", 1)));
        assertEquals(FSP11Crypt.FS_RTN_CRL_EXPIRED, c.XVerifyCertChain(user, store, full, 0));
        // A freshly created, unsigned CRL is refused when added to the store.
        assertEquals(FSP11Crypt.FS_RTN_INVALID_CRL, c.XAddCRLToStore(store, c.XCRLCreate()));
        // An end entity's certificate issues none.
        c.XAddCertToStore(store, user);
        // TestCerts.cert gives every subject other than CA_DN the USER key, so User 8's key did
        // sign this certificate.
        assertEquals(FSP11Crypt.FS_RTN_CERT_INVALID_KEYUSAGE, c.XVerifyCertChain(TestCerts.cert(c, "CN=Eve", "CN=User 8", TestCerts.USER.getPrivate(), 10, -1, 1), store, 1, 0));
    }

    @Test
    public void validatesOneCertificate() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        // Reason 6 is certificateHold; serial "9" is the user's.
        int ca = TestCerts.ca(c), user = TestCerts.user(c, 9, -1, 30), crl = TestCerts.crl(c, ca, -1, 7, "9", 6);
        // A PEM file of the CA and its CRL, against which the certificate is checked.
        String pem = Pki.file((Pki.pem("CERTIFICATE", new String(c.XEncodeObject(ca, FSP11Crypt.FS_TYPE_CERTIFICATE, FSP11Crypt.FS_FLAG_BASE64_ENCODE)))
            + Pki.pem("X509 CRL", new String(c.XEncodeObject(crl, FSP11Crypt.FS_TYPE_CRL, FSP11Crypt.FS_FLAG_BASE64_ENCODE)))).getBytes());
        // Flags 0 check the certificate against the CA only; the CRL in the file is not read.
        assertEquals(0, c.XValidateCertificate(user, pem, 0));
        assertEquals(FSP11Crypt.FS_RTN_CERT_HOLD, c.XValidateCertificate(user, pem, FSP11Crypt.FS_FLAG_VERIFY_CRL));
        // Here a UTCTime replaces the file; 29 days ahead still lies inside the 30-day validity,
        // 31 days ahead does not.
        assertEquals(0, c.XValidateCertificate(user, TestCerts.time(29), 0));
        assertEquals(FSP11Crypt.FS_RTN_CERT_EXPIRED, c.XValidateCertificate(user, TestCerts.time(31), 0));
    }
}

package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** A small CA for the CRL and chain tests: certificates made with BouncyCastle, CRLs through the library. */
final class TestCerts {
    static final String CA_DN = "CN=Test CA,O=Fen";
    static final KeyPair CA = Pki.rsa(), USER = Pki.rsa();

    private TestCerts() {}

    /** UTCTime, days from now. */
    static String time(int days) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(Pki.day(days));
    }

    /** A certificate of USER's key (the CA's if named CA_DN) named issuer, signed by signer, valid from..to days from now. */
    static int cert(FSP11Crypt c, String subject, String issuer, PrivateKey signer, long serial, int from, int to) throws Exception {
        byte[] key = (subject.equals(CA_DN) ? CA : USER).getPublic().getEncoded();
        return c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, Pki.issue(issuer, signer, serial, from, to, subject, key).getEncoded(), 0);
    }

    static int ca(FSP11Crypt c) throws Exception {
        return cert(c, CA_DN, CA_DN, CA.getPrivate(), 1, -1, 30);
    }

    static int user(FSP11Crypt c, long serial, int from, int to) throws Exception {
        return cert(c, "CN=User " + serial, CA_DN, CA.getPrivate(), serial, from, to);
    }

    /** A CRL of the CA, signed through the library, valid from..to days from now, revoking serial (hex). */
    static int crl(FSP11Crypt c, int ca, int from, int to, String serial, int reason) {
        int h = c.XCRLCreate();
        c.XCRLSetIssuer(h, ca);
        c.XCRLSetLastUpdate(h, time(from));
        c.XCRLSetNextUpdate(h, time(to));
        c.XCRLAddRevoked(h, serial, time(from), reason);
        assertEquals(0, c.XSignObject(h, Pki.key(c, CA), FSP11Crypt.FS_ALGOR_SHA1));
        return h;
    }
}

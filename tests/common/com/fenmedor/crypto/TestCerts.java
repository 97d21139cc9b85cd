package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A small CA for the CRL and chain tests: certificates made with BouncyCastle, CRLs through the library. */
final class TestCerts {
    static final String CA_DN = "CN=Test CA,O=Fen";
    static final KeyPair CA = key(), USER = key();

    private TestCerts() {}

    private static KeyPair key() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Date day(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    /** UTCTime, days from now. */
    static String time(int days) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(day(days));
    }

    /** A certificate of USER's key named issuer, signed by signer, valid from..to days from now. */
    static int cert(FSP11Crypt c, String subject, String issuer, PrivateKey signer, long serial, int from, int to) throws Exception {
        byte[] der = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial), day(from), day(to),
            new X500Name(subject), subject.equals(CA_DN) ? CA.getPublic() : USER.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
        return c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, der, 0);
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
        assertEquals(0, c.XSignObject(h, c.XDecodeObject(FSP11Crypt.FS_TYPE_PRIVATEKEY, CA.getPrivate().getEncoded(), 0), FSP11Crypt.FS_ALGOR_SHA1));
        return h;
    }

    /** A temporary file of the parts' bytes. */
    static String file(byte[]... parts) throws Exception {
        File f = File.createTempFile("store", ".pem");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] p : parts) out.write(p);
        }
        return f.getPath();
    }
}

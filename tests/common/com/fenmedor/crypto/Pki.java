package com.fenmedor.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A key and certificate made with BouncyCastle, for PKCS#7 tests that need them before the library's own jobs can. */
final class Pki {
    final KeyPair keys;
    final X509Certificate cert;

    Pki(String dn, Pki issuer) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        keys = g.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name by = issuer == null ? new X500Name(dn) : new X500Name(issuer.cert.getSubjectX500Principal().getName());
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(by, BigInteger.valueOf(System.nanoTime()),
            new Date(now - 60000), new Date(now + 3600000), new X500Name(dn), keys.getPublic())
            .build(signer(issuer == null ? this : issuer)));
    }

    private static org.bouncycastle.operator.ContentSigner signer(Pki p) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(p.keys.getPrivate());
    }

    String certB64() throws Exception {
        return b64(cert.getEncoded());
    }

    String keyB64() {
        return b64(keys.getPrivate().getEncoded());
    }

    int cert(FSP11Crypt c) throws Exception {
        return c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, cert.getEncoded(), 0);
    }

    int key(FSP11Crypt c) {
        return c.XDecodeObject(FSP11Crypt.FS_TYPE_PRIVATEKEY, keys.getPrivate().getEncoded(), 0);
    }

    /** A raw SHA256withRSA signature, Base64. */
    String sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(keys.getPrivate());
        s.update(data);
        return b64(s.sign());
    }

    /** This CA's CRL, PEM, revoking the certificate for key compromise. */
    String crl(X509Certificate revoked) throws Exception {
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(cert.getSubjectX500Principal().getName()), new Date());
        b.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        return pem("X509 CRL", b.build(signer(this)).getEncoded());
    }

    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + b64(der) + "\n-----END " + type + "-----\n";
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** A copy of a PKCS#7 whose signed text "pay 10" reads "pay 99". */
    static byte[] changed(byte[] der) {
        return new String(der, StandardCharsets.ISO_8859_1).replace("pay 10", "pay 99").getBytes(StandardCharsets.ISO_8859_1);
    }
}

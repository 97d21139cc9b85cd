package com.fenmedor.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates, PKCS#12 and PKCS#7 for token tests, by BouncyCastle and the JDK until the library makes certificates. */
public final class TestCerts {
    private TestCerts() {}

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** A certificate for the public key (X.509 DER), issued by a throwaway CA. */
    public static X509Certificate issue(byte[] publicKey, String cn) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE,
            new Date(), new Date(4102444800000L), new X500Name("CN=" + cn),
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(rsa().getPrivate())));
    }

    /** A key pair made on the token under the label, with a certificate for it written there too. */
    public static X509Certificate pair(FSP11Crypt c, int s, String label) throws Exception {
        c.XGenerateKeyPair(s, label, "", "", "", 2048, 0);
        X509Certificate cert = issue(c.XEncodeObject(c.XGetPublicKey(s, label, 0), FSP11Crypt.FS_TYPE_PUBLICKEY, 0), label);
        c.XWriteCertificate(s, c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, cert.getEncoded(), 0), label, "", 0);
        return cert;
    }

    public static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** A PKCS#12 file of the key and certificate. */
    public static String pfx(KeyPair k, X509Certificate c, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("k", k.getPrivate(), password.toCharArray(), new X509Certificate[] {c});
        File f = File.createTempFile("token", ".p12");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, password.toCharArray());
        }
        return f.getPath();
    }

    /** A certs-only PKCS#7, Base64. */
    public static String p7(X509Certificate... certs) throws Exception {
        return b64(CertificateFactory.getInstance("X.509").generateCertPath(List.of(certs)).getEncoded("PKCS7"));
    }

    public static String encrypt(X509Certificate c, byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, c);
        return b64(rsa.doFinal(data));
    }

    public static boolean verifies(X509Certificate c, String algorithm, byte[] data, String signature) throws Exception {
        Signature v = Signature.getInstance(algorithm);
        v.initVerify(c);
        v.update(data);
        return v.verify(Base64.getDecoder().decode(signature));
    }

    /** Whether a Base64 PKCS#7 holds the data, signed under the certificate. */
    public static boolean verifiesP7(String p7, X509Certificate c, byte[] data) throws Exception {
        CMSSignedData sd = new CMSSignedData(Base64.getDecoder().decode(p7));
        return Arrays.equals(data, (byte[]) sd.getSignedContent().getContent())
            && sd.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(c));
    }
}

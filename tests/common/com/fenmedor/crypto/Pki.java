package com.fenmedor.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A key and certificate made with BouncyCastle, for tests that need them before the library's own calls can; and what
 * the test helpers share: RSA keys, certificates issued for a public key, Base64, PEM, PKCS#12, temporary files and
 * a JDK cipher to compare with.
 */
final class Pki {
    final KeyPair keys;
    final X509Certificate cert;

    /** A fresh key with a certificate named dn, issued by issuer (by itself if null), valid from yesterday to tomorrow. */
    Pki(String dn, Pki issuer) throws Exception {
        keys = rsa();
        cert = issue(issuer == null ? dn : issuer.cert.getSubjectX500Principal().getName(), (issuer == null ? this : issuer).keys.getPrivate(),
            System.nanoTime(), -1, 1, dn, keys.getPublic().getEncoded());
    }

    /** A 1024-bit RSA key pair, made by the JDK: the library makes keys only on a token. */
    static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static Date day(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    /** A certificate of the public key (X.509 DER) named subject, under issuer's name signed by issuerKey, valid from..to days from now. */
    static X509Certificate issue(String issuer, PrivateKey issuerKey, long serial, int from, int to, String subject, byte[] publicKey,
            Extension... extensions) throws Exception {
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial), day(from), day(to),
            new X500Name(subject), SubjectPublicKeyInfo.getInstance(publicKey));
        for (Extension e : extensions) b.addExtension(e);
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKey)));
    }

    /** The library's handle of the pair's private key. */
    static int key(FSP11Crypt c, KeyPair keys) {
        return c.XDecodeObject(FSP11Crypt.FS_TYPE_PRIVATEKEY, keys.getPrivate().getEncoded(), 0);
    }

    int key(FSP11Crypt c) {
        return key(c, keys);
    }

    int cert(FSP11Crypt c) throws Exception {
        return c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, cert.getEncoded(), 0);
    }

    /** A PKCS#7 of the pairs' certificates, made through the library. */
    static int p7(FSP11Crypt c, Pki... pairs) throws Exception {
        int h = c.XPKCS7Create();
        for (Pki p : pairs) c.XPKCS7AddCertificate(h, p.cert(c));
        return h;
    }

    String certB64() throws Exception {
        return b64(cert);
    }

    String keyB64() {
        return b64(keys.getPrivate().getEncoded());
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
        return pem("X509 CRL", b64(b.build(signer(keys.getPrivate())).getEncoded()));
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static String b64(X509Certificate c) throws Exception {
        return b64(c.getEncoded());
    }

    static String pem(String type, String base64) {
        return "-----BEGIN " + type + "-----\n" + base64 + "\n-----END " + type + "-----\n";
    }

    /** A PKCS#12 of the key and its certificate chain under the password "pw". */
    static byte[] pfx(PrivateKey key, Certificate... chain) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("k", key, "pw".toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, "pw".toCharArray());
        return out.toByteArray();
    }

    /** A temporary file of the parts' bytes. */
    static String file(byte[]... parts) throws Exception {
        File f = File.createTempFile("test", null);
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] p : parts) out.write(p);
        }
        return f.getPath();
    }

    /** What a JDK Cipher gives for the transformation, key and IV (none if null). */
    static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher j = Cipher.getInstance(transformation);
        SecretKeySpec k = new SecretKeySpec(key, transformation.split("/")[0]);
        if (iv == null) j.init(Cipher.ENCRYPT_MODE, k);
        else j.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        return j.doFinal(data);
    }

    /** A copy of a PKCS#7 whose signed text "pay 10" reads "pay 99". */
    static byte[] changed(byte[] der) {
        return new String(der, StandardCharsets.ISO_8859_1).replace("pay 10", "pay 99").getBytes(StandardCharsets.ISO_8859_1);
    }
}

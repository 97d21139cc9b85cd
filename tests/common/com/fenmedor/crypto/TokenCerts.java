package com.fenmedor.crypto;

import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/** Key pairs made on the token with certificates, and the JDK's and BouncyCastle's checks of what the token makes. */
final class TokenCerts {
    private TokenCerts() {}

    /** A key pair made on the token under the label, with a certificate for it from a throwaway CA written there too. */
    static X509Certificate pair(FSP11Crypt c, int s, String label) throws Exception {
        c.XGenerateKeyPair(s, label, "", "", "", 2048, 0);
        X509Certificate cert = Pki.issue("CN=Test CA", Pki.rsa().getPrivate(), 1, -1, 1, "CN=" + label,
            c.XEncodeObject(c.XGetPublicKey(s, label, 0), FSP11Crypt.FS_TYPE_PUBLICKEY, 0));
        c.XWriteCertificate(s, c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, cert.getEncoded(), 0), label, "", 0);
        return cert;
    }

    /** A certs-only PKCS#7, Base64. */
    static String p7(X509Certificate... certs) throws Exception {
        return Pki.b64(CertificateFactory.getInstance("X.509").generateCertPath(List.of(certs)).getEncoded("PKCS7"));
    }

    static String encrypt(X509Certificate c, byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, c);
        return Pki.b64(rsa.doFinal(data));
    }

    static boolean verifies(X509Certificate c, String algorithm, byte[] data, String signature) throws Exception {
        Signature v = Signature.getInstance(algorithm);
        v.initVerify(c);
        v.update(data);
        return v.verify(Base64.getDecoder().decode(signature));
    }

    /** Whether a Base64 PKCS#7 holds the data, signed under the certificate. */
    static boolean verifiesP7(String p7, X509Certificate c, byte[] data) throws Exception {
        CMSSignedData sd = new CMSSignedData(Base64.getDecoder().decode(p7));
        return Arrays.equals(data, (byte[]) sd.getSignedContent().getContent())
            && sd.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(c));
    }
}

package com.fenmedor.crypto;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cert.ocsp.jcajce.JcaRespID;
import org.bouncycastle.operator.jcajce.*;

/**
 * BouncyCastle test certificates issued by CA, and an OCSP responder on 127.0.0.1 (URL, also in the
 * certificates) that answers by serial: GOOD good, REVOKED revoked for keyCompromise, others unknown.
 */
public final class TestCrypto {
    public static final KeyPair CA_KEYS, OTHER_KEYS;
    public static final String URL;
    public static final X509Certificate CA, GOOD, REVOKED, UNKNOWN;

    static {
        try {
            CA_KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            OTHER_KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", x -> {
                try {
                    byte[] r = respond(new OCSPReq(x.getRequestBody().readAllBytes()), CA_KEYS.getPrivate()).getEncoded();
                    x.sendResponseHeaders(200, r.length);
                    x.getResponseBody().write(r);
                } catch (Exception e) {
                    x.sendResponseHeaders(500, -1);
                }
                x.close();
            });
            s.start();
            URL = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            CA = cert(1, "CA", CA_KEYS);
            GOOD = cert(2, "good", OTHER_KEYS);
            REVOKED = cert(3, "revoked", OTHER_KEYS);
            UNKNOWN = cert(4, "unknown", OTHER_KEYS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TestCrypto() {}

    private static X509Certificate cert(int serial, String cn, KeyPair k) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.valueOf(serial),
            new Date(now - 60000), new Date(now + 86400000), new X500Name("CN=" + cn), k.getPublic());
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
            new GeneralName(GeneralName.uniformResourceIdentifier, URL)));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate())));
    }

    public static String b64(X509Certificate c) throws Exception {
        return Base64.getEncoder().encodeToString(c.getEncoded());
    }

    /** The responder's answer to req, signed by key. */
    public static OCSPResp respond(OCSPReq req, PrivateKey key) throws Exception {
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new JcaRespID(CA.getSubjectX500Principal()));
        for (Req r : req.getRequestList()) {
            int n = r.getCertID().getSerialNumber().intValue();
            b.addResponse(r.getCertID(), n == 2 ? CertificateStatus.GOOD : n == 3 ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : new UnknownStatus());
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) b.setResponseExtensions(new Extensions(nonce));
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), null, new Date()));
    }

    /** A file holding the response to a request for c, signed by key. */
    public static String responseFile(X509Certificate c, PrivateKey key) throws Exception {
        return file(respond(new OCSPReqBuilder().addRequest(new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
            .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(CA), c.getSerialNumber())).build(), key).getEncoded());
    }

    public static String file(byte[] content) throws Exception {
        File f = File.createTempFile("ocsp", ".der");
        f.deleteOnExit();
        Files.write(f.toPath(), content);
        return f.getPath();
    }

    /** A JDK Cipher's encryption. */
    public static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        SecretKeySpec k = new SecretKeySpec(key, transformation.split("/")[0]);
        if (iv == null) c.init(Cipher.ENCRYPT_MODE, k);
        else c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        return c.doFinal(data);
    }
}

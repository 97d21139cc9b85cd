/*
 * Starts a local HTTP OCSP responder and issues test certificates whose Authority Information
 * Access names it. The server begins on a free port, whose URL the certificates carry, so URL is
 * set before any certificate is built. respond builds the signed answer both for the server and
 * for responseFile, which writes one to a temporary file for offline checks.
 */
package com.fenmedor.crypto;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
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
    /**
     * GOOD, REVOKED and UNKNOWN share OTHER_KEYS; only their serials tell the responder how to
     * answer.
     */
    public static final KeyPair CA_KEYS = Pki.rsa(), OTHER_KEYS = Pki.rsa();
    public static final String URL;
    public static final X509Certificate CA, GOOD, REVOKED, UNKNOWN;

    static {
        try {
            // Port 0 lets the system pick a free port; backlog 0 takes the system default.
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every path gets the same handler, which reads a DER OCSP request and answers it
            // signed with the CA's key.
            s.createContext("/", x -> {
                try {
                    byte[] r = respond(new OCSPReq(x.getRequestBody().readAllBytes()), CA_KEYS.getPrivate()).getEncoded();
                    x.sendResponseHeaders(200, r.length);
                    x.getResponseBody().write(r);
                } catch (Exception e) {
                    // A request that fails to parse or answer gets status 500 with no body (-1
                    // means none).
                    x.sendResponseHeaders(500, -1);
                }
                // Closing ends the exchange in both branches.
                x.close();
            });
            s.start();
            // The port is known only once the server is bound, and cert reads URL, so this must
            // come before the certificates.
            URL = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            // The CA names "CN=CA" as issuer and is signed by its own key, so it is self-signed.
            CA = cert(1, "CA", CA_KEYS);
            GOOD = cert(2, "good", OTHER_KEYS);
            REVOKED = cert(3, "revoked", OTHER_KEYS);
            UNKNOWN = cert(4, "unknown", OTHER_KEYS);
        } catch (Exception e) {
            // An exception from the static block surfaces as ExceptionInInitializerError on the
            // class's first use.
            throw new IllegalStateException(e);
        }
    }

    private TestCrypto() {}

    /**
     * Every certificate is valid from yesterday to tomorrow and carries a non-critical OCSP access
     * location set to URL.
     */
    private static X509Certificate cert(int serial, String cn, KeyPair k) throws Exception {
        return Pki.issue("CN=CA", CA_KEYS.getPrivate(), serial, -1, 1, "CN=" + cn, k.getPublic().getEncoded(), Extension.create(
            Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                new GeneralName(GeneralName.uniformResourceIdentifier, URL))));
    }

    /** The responder's answer to req, signed by key. */
    public static OCSPResp respond(OCSPReq req, PrivateKey key) throws Exception {
        // The responder ID is always the CA's name, whichever key signs, so a response signed by
        // another key still claims the CA.
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new JcaRespID(CA.getSubjectX500Principal()));
        for (Req r : req.getRequestList()) {
            // Serial 2 is good, 3 revoked as of now, and any other serial, 4 among them, unknown.
            int n = r.getCertID().getSerialNumber().intValue();
            b.addResponse(r.getCertID(), n == 2 ? CertificateStatus.GOOD : n == 3 ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : new UnknownStatus());
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // The nonce is echoed only when the request has one.
        if (nonce != null) b.setResponseExtensions(new Extensions(nonce));
        // No certificates are added to the response (null); it is produced at the current time.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(Pki.signer(key), null, new Date()));
    }

    /** A file holding the response to a request for c, signed by key. */
    public static String responseFile(X509Certificate c, PrivateKey key) throws Exception {
        // The request names c's serial under the CA with a SHA-1 CertificateID, as an OCSP client
        // would.
        return Pki.file(respond(new OCSPReqBuilder().addRequest(new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
            .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(CA), c.getSerialNumber())).build(), key).getEncoded());
    }
}

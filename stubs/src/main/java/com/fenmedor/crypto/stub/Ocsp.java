/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Ocsp natives.
 * A certificate's status by OCSP (RFC 6960) through BouncyCastle: the request for the certificate
 * and its issuer, the response from a file or by HTTP POST, its signature and its answer.
 */
package com.fenmedor.crypto.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.jcajce.JcaRespID;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class Ocsp implements Codes {
    private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    private Ocsp() {}

    /**
     * One native read three ways: 001 (ocsp_response, cacert, ocsp_reason, ocsp_cert, responder_cert,
     * labelnpin, outputtext), 002 (szCert, szIssuerCert, szCACert, szResponderCert, szOCSPReq, szOCSPRsp,
     * szVerifyTime), 003 (pCert, pSubCert, pOCSPReqFile, pOCSPRspFile, pStoreFile, pOCSPURL, pOCSPSigCert).
     * So each string is taken by its content: a URL is the responder's; certificates (one or more, PEM,
     * Base64 or DER) and a response, as text or in a file, are read; 14 digits are the time to verify at
     * (yyyyMMddHHmmss, UTC); another string with a / is a file to write in a place that takes one: 001's
     * outputtext a text log, 002's szOCSPReq and szOCSPRsp, 003's pOCSPReqFile and pOCSPRspFile the
     * request and the response fetched. Other strings take no part.
     */
    public static int OCSPVerifyCert(Object self, String s0, String s1, String s2, String s3, String s4, String s5, String s6) throws Exception {
        Check c = new Check();
        String[] s = {s0, s1, s2, s3, s4, s5, s6};
        // By place, the files each part writes: q the request, r the response, l the log.
        int part = Bridge.part(self);
        String files = part == 2 ? "----qr-" : part == 3 ? "--qr---" : "------l";
        for (int i = 0; i < s.length; i++) c.take(s[i], files.charAt(i));
        return c.run();
    }

    /**
     * 001 (hOcspRes, hCaCert, hSessionCTX, hOcspCert, hResponserCert, logtxt_file), 002 (pCert,
     * pIssuerCert, pCertStore, pOCSPReq, pOCSPRsp, szVerifyTime), 003 (pCert, pSubCert, hTokenOCSPReq,
     * hTokenOCSPRsp, pSigCert, pURL): the certificates among the handles and in a store (002's
     * pCertStore) take part; the string is read as in OCSPVerifyCert.
     */
    public static int XOCSPVerifyCertX(Object self, long a, long b, long c, long d, long e, String s) throws Exception {
        Check k = new Check();
        for (long h : new long[] {a, b, c, d, e}) {
            Object o = Handles.get(h);
            for (Object x : o instanceof Iterable ? (Iterable<?>) o : Collections.singletonList(o)) {
                if (x instanceof X509Certificate) k.certs.add((X509Certificate) x);
            }
        }
        k.take(s, 'l');
        return k.run();
    }

    /** An OCSP response; null where the data holds none. */
    private static OCSPResp response(byte[] d) {
        try {
            OCSPResp r = new OCSPResp(d);
            r.getStatus();
            return r;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static final class Check {
        final List<X509Certificate> certs = new ArrayList<>();
        File reqFile, rspFile;
        OCSPResp rsp;
        String url;
        Date at;
        File log;
        X509Certificate sub, iss;

        void take(String s, char file) throws IOException {
            if (s == null || s.isEmpty()) return;
            File f = new File(s);
            if (s.matches("(?i)https?://.*")) {
                url = s;
            } else if (Certs.time14(s) != null) {
                at = Certs.time14(s);
            } else {
                // Certificates or a response, in DER, PEM or Base64.
                List<Object> o = Objects.read(f.isFile() ? Files.readAllBytes(f.toPath()) : s.getBytes(StandardCharsets.ISO_8859_1), Ocsp::response);
                for (Object x : o) {
                    if (x instanceof X509Certificate) certs.add((X509Certificate) x);
                    if (x instanceof OCSPResp) rsp = (OCSPResp) x;
                }
                if (o.isEmpty() && s.indexOf('/') >= 0) {
                    if (file == 'l') log = f;
                    if (file == 'q') reqFile = f;
                    if (file == 'r') rspFile = f;
                }
            }
        }

        /** 0 for good, else fails with the status's or the check's code; the log tells either. */
        int run() throws Exception {
            int code = 0;
            try {
                verify();
            } catch (Fail f) {
                code = f.code;
            } catch (OCSPException | CertificateException e) {
                // a response whose content or certificates do not read
                code = FS_RTN_OCSP_INVALIDRESPONSE;
            }
            if (log != null) {
                Files.writeString(log.toPath(), "OCSP status of " + (sub == null ? "?" : sub.getSubjectX500Principal() + " serial "
                    + sub.getSerialNumber().toString(16)) + ": " + (code == 0 ? "good" : "0x" + Integer.toHexString(code)) + "\n");
            }
            if (code != 0) throw new Fail(code);
            return 0;
        }

        private void verify() throws Exception {
            // The certificate asked about is the user's among those given (see Pkcs7.user), with its issuer among them.
            if (certs.isEmpty()) throw new Fail(FS_RTN_CERT_NOISSUER);
            sub = Pkcs7.user(certs);
            for (X509Certificate i : certs) {
                if (iss == null && !i.equals(sub) && Crls.verifies(sub, i)) iss = i;
            }
            if (iss == null) throw new Fail(FS_RTN_CERT_NOISSUER);
            DigestCalculatorProvider dc = new JcaDigestCalculatorProviderBuilder().build();
            X509CertificateHolder issuer = new JcaX509CertificateHolder(iss);
            byte[] n = new byte[16];
            new SecureRandom().nextBytes(n);
            Extension nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(n));
            OCSPReq req = new OCSPReqBuilder().addRequest(new CertificateID(dc.get(CertificateID.HASH_SHA1), issuer, sub.getSerialNumber()))
                .setRequestExtensions(new Extensions(nonce)).build();
            if (reqFile != null) Files.write(reqFile.toPath(), req.getEncoded());
            if (rsp == null) {
                rsp = post(url != null ? url : aia(sub), req.getEncoded());
                if (rspFile != null) Files.write(rspFile.toPath(), rsp.getEncoded());
            } else {
                nonce = null;
            }
            int st = rsp.getStatus();
            if (st != OCSPResp.SUCCESSFUL) throw new Fail(st >= 1 && st <= 3 ? 0x152b + st : st == 5 || st == 6 ? 0x152a + st : FS_RTN_OCSP_RSPSTATUS_UNKNOWN);
            Object o = rsp.getResponseObject();
            if (!(o instanceof BasicOCSPResp)) throw new Fail(o == null ? FS_RTN_OCSP_NODATA : FS_RTN_OCSP_UNSUPPORTRESPONSE);
            BasicOCSPResp b = (BasicOCSPResp) o;
            // The signer: a given certificate or one the response carries, named by the responder id.
            List<X509Certificate> all = new ArrayList<>(certs);
            for (X509CertificateHolder h : b.getCerts()) all.add(new JcaX509CertificateConverter().getCertificate(h));
            RespID id = b.getResponderId();
            X509Certificate signer = null;
            for (X509Certificate c : all) {
                if (signer == null && (id.equals(new JcaRespID(c.getSubjectX500Principal())) || id.equals(new JcaRespID(c.getPublicKey(), dc.get(CertificateID.HASH_SHA1))))) signer = c;
            }
            if (signer == null) throw new Fail(FS_RTN_OCSP_NOSIGNCERT);
            if (!b.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer.getPublicKey()))) throw new Fail(FS_RTN_OCSP_NOSIGNATURE);
            // Trusted: a certificate the caller gave, other than the one asked about, or one the issuer made for OCSP signing.
            if (signer.equals(sub) || !certs.contains(signer) && !(Crls.verifies(signer, iss) && signer.getExtendedKeyUsage() != null
                && signer.getExtendedKeyUsage().contains(OCSP_SIGNING))) throw new Fail(FS_RTN_OCSP_INVALIDRESPID);
            Extension echo = b.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (nonce != null && echo != null && !echo.getExtnValue().equals(nonce.getExtnValue())) throw new Fail(FS_RTN_OCSP_INVALIDRESPNONCE);
            for (SingleResp r : b.getResponses()) {
                if (!r.getCertID().getSerialNumber().equals(sub.getSerialNumber()) || !r.getCertID().matchesIssuer(issuer, dc)) continue;
                // Without a time given, the check is at once after the response came.
                Date t = at == null ? new Date() : at;
                if (t.before(r.getThisUpdate()) || r.getNextUpdate() != null && t.after(r.getNextUpdate())) throw new Fail(FS_RTN_OCSP_INVALIDRESPONSE);
                CertificateStatus cs = r.getCertStatus();
                if (cs == CertificateStatus.GOOD) return;
                if (!(cs instanceof RevokedStatus)) throw new Fail(FS_RTN_OCSP_CERTSTATUS_UNKNOWN);
                throw new Fail(Crls.revokedCode(((RevokedStatus) cs).hasRevocationReason() ? ((RevokedStatus) cs).getRevocationReason() : 0));
            }
            throw new Fail(FS_RTN_OCSP_NOMATCHCERTID);
        }
    }

    /** The OCSP responder named in the certificate's Authority Information Access. */
    private static String aia(X509Certificate c) throws Exception {
        AuthorityInformationAccess a = AuthorityInformationAccess.fromExtensions(new JcaX509CertificateHolder(c).getExtensions());
        for (AccessDescription d : a == null ? new AccessDescription[0] : a.getAccessDescriptions()) {
            if (d.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) return d.getAccessLocation().getName().toString();
        }
        throw new Fail(FS_RTN_OCSP_NODATA);
    }

    private static OCSPResp post(String url, byte[] req) {
        byte[] body;
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/ocsp-request");
            try (OutputStream o = h.getOutputStream()) {
                o.write(req);
            }
            try (InputStream i = h.getInputStream()) {
                body = i.readAllBytes();
            }
        } catch (UnknownHostException e) {
            throw new Fail(FS_RTN_SOCKET_UNKNOWN_HOST);
        } catch (IOException e) {
            throw new Fail(FS_RTN_SOCKET_CONNECT_ERROR);
        }
        OCSPResp r = response(body);
        if (r == null) throw new Fail(FS_RTN_OCSP_INVALIDRESPONSE);
        return r;
    }
}

/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Pkcs7 natives.
 */
package com.fenmedor.crypto.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public final class Pkcs7 implements Codes {
    private Pkcs7() {}

    /** What one call's handles and strings hold, told apart by kind; a string that holds no object stays text. */
    private static final class Args {
        final List<Object> keys = new ArrayList<>();
        final List<X509Certificate> certs = new ArrayList<>();
        final List<X509CRL> crls = new ArrayList<>();
        final List<String> text = new ArrayList<>();
        CMSSignedData signed;
        CMSEnvelopedData enveloped;
        Token.Ctx ctx;
        Token.Session session;

        Args(Object self, long[] handles, String... strings) throws Exception {
            for (long h : handles) add(Handles.get(h));
            for (String s : strings) {
                if (s == null || s.isEmpty()) continue;
                File f = new File(s);
                List<Object> o = read(f.isFile() ? Files.readAllBytes(f.toPath()) : s.getBytes(StandardCharsets.ISO_8859_1), strings);
                if (o.isEmpty()) text.add(s);
                o.forEach(this::add);
            }
            Object c = Bridge.getField(self, "pCTX");
            long h = c instanceof Integer ? Bridge.resolve(self, (Integer) c) : c == null ? 0 : (Long) c;
            if (ctx == null && Handles.get(h) instanceof Token.Ctx) ctx = (Token.Ctx) Handles.get(h);
        }

        void add(Object o) {
            if (o instanceof X509Certificate) certs.add((X509Certificate) o);
            else if (o instanceof X509CRL) crls.add((X509CRL) o);
            else if (o instanceof PrivateKey || o instanceof TokenKey) keys.add(o);
            else if (o instanceof CMSSignedData && signed == null) signed = (CMSSignedData) o;
            else if (o instanceof CMSSignedData) certs.addAll(certs((CMSSignedData) o));
            else if (o instanceof CMSEnvelopedData) enveloped = (CMSEnvelopedData) o;
            else if (o instanceof Token.Session) ctx = ((Token.Session) o).ctx;
            else if (o instanceof Token.Ctx) ctx = (Token.Ctx) o;
            else if (o instanceof Iterable) ((Iterable<?>) o).forEach(this::add);
            if (o instanceof Crls.Store) crls.addAll(((Crls.Store) o).crls);
        }

        /** The private key given; else, where a token is open, one whose label a text string names. */
        Object key() throws Exception {
            for (int i = 0; keys.isEmpty() && ctx != null && i < text.size(); i++) token(ctx, text.get(i), this);
            if (keys.isEmpty()) throw new Fail(FS_RTN_INVALID_KEY);
            return keys.get(0);
        }

        /** Closes the session that token keys found for this call work in. */
        void close() throws Exception {
            if (session != null) session.p11().C_CloseSession(session.h);
        }

        /** The FS_ALGOR_* number of the digest a text string names (001 passes it as a name), else algor. */
        int hash(int algor) {
            for (String s : text) {
                for (int i = 1; i <= 6; i++) if (Certs.hash(i).replace("-", "").equals(s.replace("-", "").toUpperCase())) return i;
            }
            return algor;
        }
    }

    /** The objects in PEM text, Base64 text or DER as Objects.read finds them (keys opened by a password), or an envelope. */
    private static List<Object> read(byte[] b, String... passwords) {
        return Objects.read(b, d -> {
            try {
                return new CMSEnvelopedData(d);
            } catch (CMSException | RuntimeException e) {
                return null;
            }
        }, passwords);
    }

    /**
     * Adds the RSA private keys and certificates that carry the label on the token, found in the
     * call's one session, which Args.close ends after the operation.
     */
    private static void token(Token.Ctx ctx, String label, Args a) throws Exception {
        if (a.session == null) a.session = new Token.Session(ctx, ctx.p11.C_OpenSession(ctx.slotId(), PKCS11Constants.CKF_SERIAL_SESSION, null, null));
        for (long h : TokenObjects.find(a.session, TokenObjects.template(TokenObjects.RSA_PRIVATE_KEY, label))) a.keys.add(new TokenObjects.Key(a.session, h));
        for (long h : TokenObjects.find(a.session, TokenObjects.template(TokenObjects.CERTIFICATE, label))) a.add(TokenObjects.cert(a.session, h));
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static CMSSignedData p7(long h) {
        return Handles.get(h, CMSSignedData.class, FS_RTN_INVALID_PKCS7);
    }

    private static List<X509Certificate> certs(CMSSignedData sd) {
        List<X509Certificate> out = new ArrayList<>();
        for (X509CertificateHolder c : sd.getCertificates().getMatches(null)) {
            try {
                out.add(new JcaX509CertificateConverter().getCertificate(c));
            } catch (java.security.cert.CertificateException e) {
                throw new Fail(FS_RTN_INVALID_CERT);
            }
        }
        return out;
    }

    /** A PKCS#7 that holds only certificates. */
    private static long certsOnly(List<X509Certificate> certs) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificates(new JcaCertStore(certs));
        return Handles.put(new CMSSignedData(g.generate(new CMSAbsentContent()).toASN1Structure()));
    }

    /** The certificate whose subject issued none of the others: the user's. */
    static X509Certificate user(List<X509Certificate> certs) {
        for (X509Certificate c : certs) {
            boolean issuer = false;
            for (X509Certificate d : certs) issuer |= !d.equals(c) && d.getIssuerX500Principal().equals(c.getSubjectX500Principal());
            if (!issuer) return c;
        }
        throw new Fail(FS_RTN_PKCS7_NO_CERTIFICATE);
    }

    public static long XPKCS7CreateX(Object self) throws Exception {
        return certsOnly(Collections.emptyList());
    }

    public static int XPKCS7AddCertificateX(Object self, long hp7, long hc) throws Exception {
        CMSSignedData sd = p7(hp7);
        List<X509CertificateHolder> certs = new ArrayList<>(sd.getCertificates().getMatches(null));
        certs.add(new JcaX509CertificateHolder(Certs.cert(hc)));
        Handles.set(hp7, CMSSignedData.replaceCertificatesAndCRLs(sd, new CollectionStore<>(certs), sd.getAttributeCertificates(), sd.getCRLs()));
        return 0;
    }

    public static long XPKCS7GetCertCountX(Object self, long hp7) {
        return certs(p7(hp7)).size();
    }

    public static long XPKCS7GetCertX(Object self, long hp7, int index) {
        List<X509Certificate> certs = certs(p7(hp7));
        if (index < 0 || index >= certs.size()) throw new Fail(FS_RTN_PKCS7_NO_CERTIFICATE);
        return Handles.put(certs.get(index));
    }

    public static long XPKCS7GetUserCertificateX(Object self, long hp7) {
        return Handles.put(user(certs(p7(hp7))));
    }

    public static long XPKCS7GetSignerInfoCountX(Object self, long hp7) {
        return p7(hp7).getSignerInfos().size();
    }

    private static SignerInformation signer(long hp7, int index) {
        List<SignerInformation> s = new ArrayList<>(p7(hp7).getSignerInfos().getSigners());
        if (index < 0 || index >= s.size()) throw new Fail(FS_RTN_PKCS7_NO_SIGNERINFO);
        return s.get(index);
    }

    public static long XPKCS7GetSignerInfoX(Object self, long hp7, int index) {
        return Handles.put(signer(hp7, index).toASN1Structure());
    }

    /** The signer's certificate by the signer's index. */
    public static long XPKCS7GetSignerCertificateX(Object self, long hp7, int index) throws Exception {
        SignerInformation s = signer(hp7, index);
        for (X509Certificate c : certs(p7(hp7))) {
            if (s.getSID().match(new JcaX509CertificateHolder(c))) return Handles.put(c);
        }
        throw new Fail(FS_RTN_PKCS7_NO_CERTIFICATE);
    }

    /** The user's certificate and its issuers found in the PKCS#7, as a PKCS#7 of certificates. */
    public static long XPKCS7GetCertChainX(Object self, long hp7) throws Exception {
        List<X509Certificate> certs = certs(p7(hp7));
        List<X509Certificate> chain = new ArrayList<>(Collections.singletonList(user(certs)));
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate c = chain.get(i);
            for (X509Certificate d : certs) {
                if (!chain.contains(d) && d.getSubjectX500Principal().equals(c.getIssuerX500Principal())) chain.add(d);
            }
        }
        return certsOnly(chain);
    }

    public static byte[] XPKCS7GetContentX(Object self, long hp7) {
        CMSSignedData sd = p7(hp7);
        if (sd.getSignedContent() == null) throw new Fail(FS_RTN_PKCS7_NO_CONTENT);
        return (byte[]) sd.getSignedContent().getContent();
    }

    /** Signs as below with the call's key, the given certificates and a digest a text string may name; closes the call's session. */
    private static CMSSignedData sign(Args a, byte[] content, int algor, int flags) throws Exception {
        try {
            return sign(a.key(), a.certs, content, a.hash(algor), flags);
        } finally {
            a.close();
        }
    }

    /**
     * Signs content under the FS_ALGOR_* hash with the key and the certificate among certs that holds its
     * public key: flags FS_FLAG_DETACHMSG leaves the content out, FS_FLAG_CERT_NOATTACH the certificates,
     * FS_FLAG_CERT_ATTACHALL adds all of certs.
     */
    static CMSSignedData sign(Object key, List<X509Certificate> certs, byte[] content, int algor, int flags) throws Exception {
        PublicKey k = Certs.publicKey(key);
        X509Certificate cert = certs.stream().filter(c -> c.getPublicKey().equals(k)).findFirst()
            .orElseThrow(() -> new Fail(certs.isEmpty() ? FS_RTN_CERT_NOT_FOUND : FS_RTN_UNMATCH_CERT_KEY));
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .build(Certs.signer(key, Certs.rsa(algor)), cert));
        if ((flags & FS_FLAG_CERT_NOATTACH) == 0) {
            g.addCertificates(new JcaCertStore((flags & FS_FLAG_CERT_ATTACHALL) != 0 ? certs : Collections.singletonList(cert)));
        }
        // Read back from its structure, so that detached content is not kept beside it.
        return new CMSSignedData(g.generate(new CMSProcessableByteArray(content), (flags & FS_FLAG_DETACHMSG) == 0).toASN1Structure());
    }

    /** 001: the byte[] that 001 names pin is the content, as the other parts' one byte[] is. */
    public static long XPKCS7SignX(Object self, long pP11, long hkey, long hcert, byte[] content, int hash, int msgflag) throws Exception {
        Args a = new Args(self, new long[] {pP11, hkey, hcert});
        return Handles.put(sign(a, content, hash, msgflag));
    }

    /** 002: the digest's FS_ALGOR_* number rides in the low bits of the flags. */
    public static long XPKCS7SignX(Object self, long key, long cert, long store, byte[] content, int flags) throws Exception {
        Args a = new Args(self, new long[] {key, cert, store});
        return Handles.put(sign(a, content, flags & 0xf, flags));
    }

    public static long XPKCS7Sign(Object self, int cert, int key, int flags, byte[] content, int detach) throws Exception {
        Args a = new Args(self, new long[] {cert, key});
        return Handles.put(sign(a, content, flags & 0xf, flags | (detach != 0 ? FS_FLAG_DETACHMSG : 0)));
    }

    /** 001: fTSA asks for a time-stamp authority's token, which no stand-in can reach: the signature goes without. */
    public static String PKCS7SignX(Object self, String signer, String digest, String store, long cert, byte[] message, int length,
                                    int msgflag, int fTSA) throws Exception {
        Args a = new Args(self, new long[] {cert}, signer, digest, store);
        return b64(sign(a, Arrays.copyOf(message, length), 0, msgflag).getEncoded("DER"));
    }

    /** 002: the key comes by handle. */
    public static String PKCS7SignX(Object self, String caCert, String cert, String fileName, long key, byte[] message, int flags,
                                    int unused) throws Exception {
        Args a = new Args(self, new long[] {key}, caCert, cert, fileName);
        return b64(sign(a, message, flags & 0xf, flags).getEncoded("DER"));
    }

    public static String PKCS7Sign(Object self, String cert, String key, String password, int flag, byte[] data, int hash, int flags)
        throws Exception {
        Args a = new Args(self, new long[0], cert, key, password);
        return b64(sign(a, data, hash, flag | flags).getEncoded("DER"));
    }

    /**
     * The time to check certificates at: seconds since 1970 where the int is too large to be one of the
     * flags that 001 and 002 pass in the same place; else a yyyyMMddHHmmss text (002); else now.
     */
    private static Date when(int seconds, List<String> text) {
        if (seconds > 0xffff) return new Date(seconds * 1000L);
        return text.stream().map(Certs::time14).filter(d -> d != null).findFirst().orElseGet(Date::new);
    }

    /**
     * Checks every signer of the PKCS#7 (over data where its content is detached); with
     * FS_FLAG_VERIFY_CERTCHAIN also the signer's chain (Crls.check) through the given and the PKCS#7's
     * certificates to the first given one or a given root, with FS_FLAG_VERIFY_CRL against the given and
     * the PKCS#7's CRLs. A good signature sets what GetSignerInfo and the like answer.
     */
    private static int verify(Object self, Args a, byte[] data, int flags, int seconds) throws Exception {
        CMSSignedData sd = a.signed;
        if (sd == null) throw new Fail(FS_RTN_INVALID_PKCS7);
        if (sd.getSignedContent() == null && data != null) sd = new CMSSignedData(new CMSProcessableByteArray(data), sd.toASN1Structure());
        if (sd.getSignedContent() == null) throw new Fail(FS_RTN_PKCS7_NO_CONTENT);
        if (sd.getSignerInfos().size() == 0) throw new Fail(FS_RTN_PKCS7_NO_SIGNERINFO);
        Date at = when(seconds, a.text);
        List<X509Certificate> pool = certs(sd);
        List<X509Certificate> known = new ArrayList<>(pool);
        known.addAll(a.certs);
        Crls.Store store = new Crls.Store();
        store.trusted = a.certs.isEmpty() ? null : a.certs.get(0);
        store.certs.addAll(a.certs);
        // The PKCS#7's own roots are no anchors: its chain ends at a given certificate.
        for (X509Certificate c : pool) if (!c.getIssuerX500Principal().equals(c.getSubjectX500Principal())) store.certs.add(c);
        store.crls.addAll(a.crls);
        for (X509CRLHolder h : sd.getCRLs().getMatches(null)) store.crls.add(new JcaX509CRLConverter().getCRL(h));
        SignerInformation first = null;
        X509Certificate firstCert = null;
        for (SignerInformation s : sd.getSignerInfos()) {
            X509Certificate cert = null;
            for (X509Certificate c : known) {
                if (cert == null && s.getSID().match(new JcaX509CertificateHolder(c))) cert = c;
            }
            if (cert == null) throw new Fail(FS_RTN_PKCS7_NO_CERTIFICATE);
            try {
                if (!s.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) throw new Fail(FS_RTN_BAD_SIGNATURE);
            } catch (CMSSignerDigestMismatchException e) {
                throw new Fail(FS_RTN_BAD_CONTENT);
            } catch (CMSException e) {
                throw new Fail(FS_RTN_BAD_SIGNATURE);
            }
            if ((flags & FS_FLAG_VERIFY_CERTCHAIN) != 0) Crls.check(cert, store, store.crls, flags, at);
            if (first == null) {
                first = s;
                firstCert = cert;
            }
        }
        SignerInfo info = first.toASN1Structure();
        replace(self, "hSignerInfo", info);
        replace(self, "hSignerCert", firstCert);
        Bridge.setField(self, "strSignerInfo", b64(info.getEncoded("DER")));
        Bridge.setField(self, "strSignerCert", b64(firstCert.getEncoded()));
        return 0;
    }

    /** Frees the handle the caller's field holds and puts o's new one there. */
    private static void replace(Object self, String field, Object o) {
        Handles.free(((Number) Bridge.getField(self, field)).longValue());
        Bridge.setField(self, field, Handles.put(o));
    }

    /**
     * The CRLs (and certificates) of a CRL or a store under h: 003's pCRLStore. A caller with a
     * handleMap (001, 002) passes flags there, which name no object.
     */
    private static void crls(Object self, Args a, long h) {
        Object o = Bridge.getField(self, "handleMap") == null ? Handles.get(h) : null;
        if (o instanceof X509CRL || o instanceof Crls.Store) a.add(o);
    }

    /**
     * One handle is the PKCS#7, the other (001 context, 002 certificate, 003 store) may hold CA
     * certificates; the string is 001's CA, 002's time or 003's PIN, told by its content.
     */
    public static int XPKCS7VerifyX(Object self, long h1, long h2, byte[] data, String s, int flags, int crl, int seconds) throws Exception {
        Args a = new Args(self, new long[] {h1, h2}, s);
        crls(self, a, crl);
        return verify(self, a, data, flags, seconds);
    }

    /** As XPKCS7Verify on a PKCS#7 handle, the CA certificates (and any CRLs) given as text. */
    public static int PKCS7VerifyX(Object self, long hp7, String caCert, byte[] data, String s, int flags, int crl, int seconds)
        throws Exception {
        Args a = new Args(self, new long[] {hp7}, caCert, s);
        crls(self, a, crl);
        return verify(self, a, data, flags, seconds);
    }

    /**
     * A detached PKCS#7 from a raw RSA signature (Base64) and the signer's certificate; 001 and 002
     * pass these two in either order and 003 names them text and signature, so the one that reads as
     * a certificate is the certificate. The int is the digest's FS_ALGOR_* number (002, 003).
     */
    public static String ComposeSignature(Object self, String s1, String s2, int hash) throws Exception {
        List<Object> o = read(s1.getBytes(StandardCharsets.ISO_8859_1));
        boolean first = !o.isEmpty() && o.get(0) instanceof X509Certificate;
        if (!first) o = read(s2.getBytes(StandardCharsets.ISO_8859_1));
        if (o.isEmpty() || !(o.get(0) instanceof X509Certificate)) throw new Fail(FS_RTN_INVALID_CERT);
        Certificate cert = Certificate.getInstance(((X509Certificate) o.get(0)).getEncoded());
        AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(
            new DefaultSignatureAlgorithmIdentifierFinder().find(Certs.rsa(hash)));
        SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert)), digest, (ASN1Set) null,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), new DEROctetString(Objects.base64(first ? s2 : s1)), null);
        SignedData sd = new SignedData(new DERSet(digest), new ContentInfo(CMSObjectIdentifiers.data, null), new DERSet(cert), null,
            new DERSet(si));
        return b64(new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded("DER"));
    }

    /** Envelopes data to the certificates' holders, in DES, 3DES or (by default) AES-256 by FS_ALGOR_* number. */
    private static byte[] seal(byte[] data, List<X509Certificate> to, int algor) throws Exception {
        if (to.isEmpty()) throw new Fail(FS_RTN_CERT_NOT_FOUND);
        CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
        for (X509Certificate c : to) g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c));
        return g.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(
            algor == Symmetric.FS_ALGOR_DES ? CMSAlgorithm.DES_CBC : algor == Symmetric.FS_ALGOR_3DES ? CMSAlgorithm.DES_EDE3_CBC : CMSAlgorithm.AES256_CBC)
            .build()).getEncoded();
    }

    /**
     * Opens the call's envelope with its software or token private key: the first recipient it opens;
     * where none opens, a token's failure comes back under its own code.
     */
    private static byte[] open(Args a) throws Exception {
        if (a.enveloped == null) throw new Fail(FS_RTN_INVALID_PKCS7);
        try {
            return open(a.enveloped, a.key());
        } finally {
            a.close();
        }
    }

    private static byte[] open(CMSEnvelopedData env, Object key) {
        JceKeyTransEnvelopedRecipient r = key instanceof PrivateKey ? new JceKeyTransEnvelopedRecipient((PrivateKey) key)
            : new JceKeyTransEnvelopedRecipient(null) {
                protected Key extractSecretKey(AlgorithmIdentifier keyAlg, AlgorithmIdentifier contentAlg, byte[] encrypted) throws CMSException {
                    return helper.getJceKey(contentAlg, new GenericKey(contentAlg, ((TokenKey) key).decrypt(encrypted, true)));
                }
            };
        Fail last = new Fail(FS_RTN_DECRYPT_ERROR);
        for (RecipientInformation ri : env.getRecipientInfos()) {
            try {
                return ri.getContent(r);
            } catch (Fail f) {
                last = f;
            } catch (Exception e) {
                // not this recipient's key
            }
        }
        throw last;
    }

    /**
     * Recipients are the certificates under h (002, 003: a PKCS#7 struct; their int is then flags:
     * FS_ALGOR_* cipher in the low bits, FS_FLAG_BASE64_ENCODE); 001 passes a context there and a
     * Java-side certificate handle as the int.
     */
    public static byte[] XPKCS7EncryptX(Object self, long h, byte[] content, int x) throws Exception {
        Args a = new Args(self, new long[] {h});
        int flags = x;
        if (a.signed == null && a.certs.isEmpty()) {
            a.add(Handles.get(Bridge.resolve(self, x)));
            flags = 0;
        }
        if (a.signed != null) a.certs.addAll(certs(a.signed));
        byte[] der = seal(content, a.certs, flags & 0xf);
        return (flags & FS_FLAG_BASE64_ENCODE) == 0 ? der : Base64.getEncoder().encode(der);
    }

    /** The key is whichever handle holds one; the envelope comes as DER or Base64. */
    public static byte[] XPKCS7DecryptX(Object self, long h1, long h2, byte[] content, int flags) throws Exception {
        Args a = new Args(self, new long[] {h1, h2});
        for (Object o : read(content)) a.add(o);
        return open(a);
    }

    /**
     * Told apart by part: 001 passes the text and the certificates as bytes (message, cert_content),
     * 002 and 003 the certificates and the data (CaCert, szCert; data bytes). The FS_ALGOR_* cipher is
     * the low bits of the first int (002's Flag, 003's flag), as in XPKCS7Encrypt; in 001 that int is
     * cert_size, and the last (hash_algor) names the cipher.
     */
    public static String PKCS7Encrypt(Object self, String s, byte[] b, int flag, int algor) throws Exception {
        if (Bridge.part(self) != 1) return b64(seal(b, new Args(self, new long[0], s).certs, flag & 0xf));
        Args a = new Args(self, new long[0]);
        for (Object o : read(b)) a.add(o);
        return b64(seal(s.getBytes(StandardCharsets.UTF_8), a.certs, algor));
    }

    /** Told apart by part: 001 (message, certificate) and 003 (szCert, plaintext) envelope the text, 002 (CaCert, InPath) the file. */
    public static String PKCS7Encrypt(Object self, String s1, String s2, int flag, int unused) throws Exception {
        int part = Bridge.part(self);
        Args a = new Args(self, new long[0], part == 1 ? s2 : s1);
        String s = part == 1 ? s1 : s2;
        return b64(seal(part == 2 ? Files.readAllBytes(Path.of(s)) : s.getBytes(StandardCharsets.UTF_8), a.certs, flag & 0xf));
    }

    /**
     * The envelope, the certificates and the key (text, a file, or a label on the token: 001's
     * decryption_label) are told apart by content; the other strings serve as the key's password.
     */
    public static byte[] PKCS7Decrypt(Object self, String s1, String s2, String s3, String s4, int flag, int flags) throws Exception {
        return open(new Args(self, new long[0], s1, s2, s3, s4));
    }
}

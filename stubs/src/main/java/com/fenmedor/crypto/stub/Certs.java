/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Certs natives. Reads,
 * builds and signs certificates and PKCS#10 requests, keys and PFX files, and raw RSA.
 */
package com.fenmedor.crypto.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public final class Certs implements Codes {
    private static final String[] HASH = {"SHA-256", "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
    /** The purposes of the FS_XKU_* bits, lowest bit first. */
    private static final String[] XKU = {"1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4",
        "1.3.6.1.5.5.7.3.3", "1.3.6.1.4.1.311.10.3.3", "2.16.840.1.113730.4.1", "1.3.6.1.4.1.311.20.2.2",
        "1.3.6.1.5.5.7.3.8", "1.3.6.1.4.1.311.2.1.21", "1.3.6.1.4.1.311.2.1.22", "1.3.6.1.4.1.311.10.3.1",
        "1.3.6.1.4.1.311.10.3.4", "2.5.29.27", "2.5.29.21", "2.5.29.24", "1.3.101.1.4.1"};
    static final Provider BC = new BouncyCastleProvider();

    private Certs() {}

    /** A certificate being built; one read from a signed certificate keeps its signature. */
    static final class CertDraft {
        ASN1Integer serial;
        X500Name issuer, subject;
        Time start, end;
        SubjectPublicKeyInfo key;
        final Map<ASN1ObjectIdentifier, Extension> ext = new LinkedHashMap<>();
        AlgorithmIdentifier sigAlg;
        byte[] sig;

        CertDraft() {}

        CertDraft(X509Certificate c) throws GeneralSecurityException {
            TBSCertificate t = TBSCertificate.getInstance(c.getTBSCertificate());
            serial = t.getSerialNumber();
            issuer = t.getIssuer();
            subject = t.getSubject();
            start = t.getStartDate();
            end = t.getEndDate();
            key = t.getSubjectPublicKeyInfo();
            if (t.getExtensions() != null) {
                for (ASN1ObjectIdentifier oid : t.getExtensions().getExtensionOIDs()) ext.put(oid, t.getExtensions().getExtension(oid));
            }
            sigAlg = t.getSignature();
            sig = c.getSignature();
        }

        /** The certificate signed by key with the algorithm, or under the kept signature where key is null. */
        X509Certificate cert(Object key, String algorithm) throws Exception {
            AlgorithmIdentifier id = key == null ? sigAlg : new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
            V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
            g.setSerialNumber(serial);
            g.setSignature(id);
            g.setIssuer(issuer);
            g.setStartDate(start);
            g.setEndDate(end);
            g.setSubject(subject);
            g.setSubjectPublicKeyInfo(this.key);
            if (!ext.isEmpty()) g.setExtensions(new Extensions(ext.values().toArray(new Extension[0])));
            TBSCertificate t;
            try {
                t = g.generateTBSCertificate();
            } catch (IllegalStateException e) {
                throw new Fail(FS_RTN_INVALID_CERT);
            }
            byte[] s = key == null ? sig : sign(key, algorithm, t.getEncoded(ASN1Encoding.DER));
            byte[] der = new DERSequence(new ASN1Encodable[] {t, id, new DERBitString(s)}).getEncoded(ASN1Encoding.DER);
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
    }

    /** A PKCS#10 request being built. */
    static final class ReqDraft {
        X500Name subject;
        SubjectPublicKeyInfo key;
    }

    private interface Edit {
        void on(CertDraft d) throws Exception;
    }

    /** The JCA digest name of an FS_ALGOR_* hash id, 1 (MD5) to 6 (SHA-512); any other id takes SHA-256. */
    public static String hash(int fsAlgor) {
        return HASH[fsAlgor > 0 && fsAlgor < HASH.length ? fsAlgor : 0];
    }

    /** The RSA signature algorithm under the FS_ALGOR_* hash, as "SHA256withRSA". */
    static String rsa(int fsAlgor) {
        return hash(fsAlgor).replace("-", "") + "withRSA";
    }

    /** Signs data by a JCA algorithm name with a software private key or a token key. */
    public static byte[] sign(Object key, String algorithm, byte[] data) {
        if (key instanceof TokenKey) return ((TokenKey) key).sign(algorithm, data);
        if (!(key instanceof PrivateKey)) throw new Fail(key == null ? FS_RTN_INVALID_HANDLE : FS_RTN_INVALID_KEY);
        try {
            Signature s = Signature.getInstance(algorithm, BC);
            s.initSign((PrivateKey) key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new Fail(FS_RTN_SIGN_ERROR);
        }
    }

    /** A DN in the BC style, as "CN=name,O=org,C=TW". */
    public static X500Name name(String dn) {
        try {
            return new X500Name(BCStyle.INSTANCE, dn);
        } catch (RuntimeException e) {
            throw new Fail(FS_RTN_INVALID_PARAM);
        }
    }

    /** The DN as text; unicode 0 escapes each byte of a non-ASCII character's UTF-8 as \XX. */
    public static String name(Object name, int unicode) {
        String s = X500Name.getInstance(BCStyle.INSTANCE, name).toString();
        return unicode != 0 ? s : escape(s);
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) b.append(c < 0 ? String.format("\\%02X", c & 0xff) : String.valueOf((char) c));
        return b.toString();
    }

    /** A serial number given in hexadecimal. */
    static BigInteger serial(String hex) {
        try {
            return new BigInteger(hex, 16);
        } catch (RuntimeException e) {
            throw new Fail(FS_RTN_INVALID_PARAM);
        }
    }

    /** A time given as UTCTime (YYMMDDHHMMSSZ) or GeneralizedTime (YYYYMMDDHHMMSSZ). */
    public static Date time(String s) {
        try {
            return s.length() == 13 ? new ASN1UTCTime(s).getAdjustedDate() : new ASN1GeneralizedTime(s).getDate();
        } catch (Exception e) {
            throw new Fail(FS_RTN_INVALID_PARAM);
        }
    }

    /** A time of 14 digits (yyyyMMddHHmmss, UTC) with or without its Z, as callers give one; null for other text. */
    static Date time14(String s) {
        return s.matches("\\d{14}Z?") ? time(s.substring(0, 14) + "Z") : null;
    }

    /** A time as UTCTime up to 2049, as GeneralizedTime after, as certificates encode it. */
    public static String time(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(new Time(d).toASN1Primitive() instanceof ASN1UTCTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** An authority key identifier from {byte[] keyIdentifier, String issuer DN, byte[] serial number}, each may be null. */
    public static AuthorityKeyIdentifier aki(Object[] a) {
        Object id = a.length > 0 ? a[0] : null, dn = a.length > 1 ? a[1] : null, sn = a.length > 2 ? a[2] : null;
        try {
            return new AuthorityKeyIdentifier((byte[]) id, dn == null ? null : new GeneralNames(new GeneralName(name((String) dn))),
                sn == null ? null : new BigInteger(1, (byte[]) sn));
        } catch (ClassCastException e) {
            throw new Fail(FS_RTN_INVALID_PARAM);
        }
    }

    public static Object[] aki(AuthorityKeyIdentifier k) {
        GeneralNames n = k.getAuthorityCertIssuer();
        BigInteger sn = k.getAuthorityCertSerialNumber();
        return new Object[] {k.getKeyIdentifier(), n == null ? null : name(n.getNames()[0].getName(), 1), sn == null ? null : BigIntegers.asUnsignedByteArray(sn)};
    }

    /** Bytes of a bit list, first byte lowest, as the FS_KU_* and FS_XKU_* constants lay them out. */
    private static int bits(byte[] b) {
        int v = 0;
        for (int i = 0; i < b.length && i < 4; i++) v |= (b[i] & 0xff) << 8 * i;
        return v;
    }

    private static byte[] bytes(int v) {
        byte[] b = new byte[v > 0xff ? 2 : 1];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (v >> 8 * i);
        return b;
    }

    public static X509Certificate cert(long h) {
        return Handles.get(h, X509Certificate.class, FS_RTN_INVALID_CERT);
    }

    private static ASN1Primitive ext(long h, ASN1ObjectIdentifier oid) throws IOException {
        byte[] v = cert(h).getExtensionValue(oid.getId());
        if (v == null) throw new Fail(FS_RTN_OBJ_NOT_FOUND);
        return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(v).getOctets());
    }

    private static Object privateKey(Object o) {
        if (o instanceof PrivateKey || o instanceof TokenKey) return o;
        throw new Fail(o == null ? FS_RTN_INVALID_HANDLE : FS_RTN_INVALID_KEY);
    }

    /** The public key of a public key, a certificate, or a private key's own. */
    public static PublicKey publicKey(Object o) throws GeneralSecurityException {
        if (o instanceof PublicKey) return (PublicKey) o;
        if (o instanceof X509Certificate) return ((X509Certificate) o).getPublicKey();
        if (o instanceof TokenKey) return ((TokenKey) o).publicKey();
        if (o instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) o;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
        }
        throw new Fail(o == null ? FS_RTN_INVALID_HANDLE : FS_RTN_INVALID_KEY);
    }

    private static PublicKey publicKey(SubjectPublicKeyInfo k) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(k.getEncoded()));
    }

    // ---- read a certificate

    /** The serial number's bytes, as Base64 text with FS_FLAG_BASE64_ENCODE. */
    public static byte[] XCertGetSerialNumberX(Object self, long h, int flag) {
        byte[] b = BigIntegers.asUnsignedByteArray(cert(h).getSerialNumber());
        return (flag & FS_FLAG_BASE64_ENCODE) == 0 ? b : Base64.getEncoder().encode(b);
    }

    public static String XCertGetSubjectX(Object self, long h, int unicode) {
        return name(cert(h).getSubjectX500Principal().getEncoded(), unicode);
    }

    public static String XCertGetIssuerX(Object self, long h, int unicode) {
        return name(cert(h).getIssuerX500Principal().getEncoded(), unicode);
    }

    public static String XCertGetNotBeforeX(Object self, long h, int unicode) {
        return time(cert(h).getNotBefore());
    }

    public static String XCertGetNotAfterX(Object self, long h, int unicode) {
        return time(cert(h).getNotAfter());
    }

    /** Every extension, one "OID=value" line each: a text value as text, any other as # and its DER in hex. */
    public static String XCertGetExtensionX(Object self, long h, int unicode) throws Exception {
        Extensions e = TBSCertificate.getInstance(cert(h).getTBSCertificate()).getExtensions();
        if (e == null) throw new Fail(FS_RTN_OBJ_NOT_FOUND);
        StringBuilder b = new StringBuilder();
        for (ASN1ObjectIdentifier oid : e.getExtensionOIDs()) {
            ASN1Primitive v = e.getExtension(oid).getParsedValue().toASN1Primitive();
            b.append(b.length() == 0 ? "" : "\n").append(oid.getId()).append('=')
                .append(v instanceof ASN1String ? ((ASN1String) v).getString() : "#" + Hex.toHexString(v.getEncoded(ASN1Encoding.DER)));
        }
        return unicode != 0 ? b.toString() : escape(b.toString());
    }

    public static byte[] XCertGetDigestX(Object self, long h, int algor) throws Exception {
        return MessageDigest.getInstance(hash(algor)).digest(cert(h).getEncoded());
    }

    public static long XCertGetPublicKeyX(Object self, long h) {
        return Handles.put(cert(h).getPublicKey());
    }

    /** {Boolean cA, Integer path length or -1}, as XCertSetBasicConstraints takes them. */
    public static Object XCertGetBasicConstraintsX(Object self, long h) throws IOException {
        BasicConstraints c = BasicConstraints.getInstance(ext(h, Extension.basicConstraints));
        BigInteger n = c.getPathLenConstraint();
        return new Object[] {c.isCA(), n == null ? -1 : n.intValue()};
    }

    /** The KeyUsage bit string's bytes, as XCertSetKeyUsage takes them. */
    public static Object XCertGetKeyUsageX(Object self, long h) throws IOException {
        return KeyUsage.getInstance(ext(h, Extension.keyUsage)).getBytes();
    }

    /** The FS_KU_* bits. */
    public static long XCertGetKeyUsagesX(Object self, long h) throws IOException {
        return bits(KeyUsage.getInstance(ext(h, Extension.keyUsage)).getBytes());
    }

    /** The FS_XKU_* bits of the purposes, as bytes in XCertSetExtendedKeyUsage's shape. */
    public static Object XCertGetExtendedKeyUsageX(Object self, long h) throws IOException {
        ExtendedKeyUsage u = ExtendedKeyUsage.getInstance(ext(h, Extension.extendedKeyUsage));
        int v = 0;
        for (int i = 0; i < XKU.length; i++) {
            if (u.hasKeyPurposeId(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(XKU[i])))) v |= 1 << i;
        }
        return bytes(v);
    }

    public static Object XCertGetSubjectKeyIdentifierX(Object self, long h) throws IOException {
        return SubjectKeyIdentifier.getInstance(ext(h, Extension.subjectKeyIdentifier)).getKeyIdentifier();
    }

    public static Object XCertGetAuthorityKeyIdentifierX(Object self, long h) throws IOException {
        return aki(AuthorityKeyIdentifier.getInstance(ext(h, Extension.authorityKeyIdentifier)));
    }

    /** The full names of the distribution points as String[] (URIs as text). */
    public static Object XCertGetCRLDistributionPointsX(Object self, long h) throws IOException {
        List<String> out = new ArrayList<>();
        for (DistributionPoint p : CRLDistPoint.getInstance(ext(h, Extension.cRLDistributionPoints)).getDistributionPoints()) {
            DistributionPointName n = p.getDistributionPoint();
            if (n == null || n.getType() != DistributionPointName.FULL_NAME) continue;
            for (GeneralName g : GeneralNames.getInstance(n.getName()).getNames()) out.add(g.getName().toString());
        }
        return out.toArray(new String[0]);
    }

    /**
     * Throws IllegalArgumentException (a static void native has no ErrorCode) naming
     * FS_RTN_CERT_INVALID_KEYUSAGE where the key usage breaks RFC 5280: no bit set, keyCertSign
     * without cA, or encipherOnly/decipherOnly without keyAgreement; FS_RTN_INVALID_CERT for no certificate.
     */
    public static void XCheckKeyUsage(Object cls, int h) {
        Object o = Handles.get(Bridge.resolve(cls, h));
        if (!(o instanceof X509Certificate)) throw new IllegalArgumentException(Integer.toString(FS_RTN_INVALID_CERT));
        X509Certificate c = (X509Certificate) o;
        boolean[] u = c.getKeyUsage();
        if (u == null) return;
        boolean any = false;
        for (boolean b : u) any |= b;
        if (!any || u[5] && c.getBasicConstraints() < 0 || (u[7] || u[8]) && !u[4]) {
            throw new IllegalArgumentException(Integer.toString(FS_RTN_CERT_INVALID_KEYUSAGE));
        }
    }

    // ---- build and sign a certificate

    public static long XCertficiateCreateX(Object self) {
        return Handles.put(new CertDraft());
    }

    /** Edits a draft, or a signed certificate that then keeps its old signature. */
    private static int edit(long h, Edit e) throws Exception {
        Object o = Handles.get(h);
        CertDraft d = o instanceof CertDraft ? (CertDraft) o : new CertDraft(cert(h));
        e.on(d);
        if (d.sig != null) Handles.set(h, d.cert(null, null));
        return 0;
    }

    private static int ext(long h, ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws Exception {
        return edit(h, d -> d.ext.put(oid, Extension.create(oid, critical, value)));
    }

    /** The serial number in hex. */
    public static int XCertSetSerialNumberX(Object self, long h, String serial) throws Exception {
        ASN1Integer n = new ASN1Integer(serial(serial));
        return edit(h, d -> d.serial = n);
    }

    /** The issuer is the subject of the certificate of the second handle. */
    public static int XCertSetIssuerX(Object self, long h, long issuer) throws Exception {
        X500Name n = X500Name.getInstance(cert(issuer).getSubjectX500Principal().getEncoded());
        return edit(h, d -> d.issuer = n);
    }

    public static int XCertSetIssuerX(Object self, long h, String dn) throws Exception {
        return edit(h, d -> d.issuer = name(dn));
    }

    public static int XCertSetNotBeforeX(Object self, long h, String time) throws Exception {
        return edit(h, d -> d.start = new Time(time(time)));
    }

    public static int XCertSetNotAfterX(Object self, long h, String time) throws Exception {
        return edit(h, d -> d.end = new Time(time(time)));
    }

    public static int XCertSetSubjectX(Object self, long h, String dn) throws Exception {
        return edit(h, d -> d.subject = name(dn));
    }

    public static int XCertSetPubliccKeyX(Object self, long h, long hKey) throws Exception {
        SubjectPublicKeyInfo k = SubjectPublicKeyInfo.getInstance(publicKey(Handles.get(hKey)).getEncoded());
        return edit(h, d -> d.key = k);
    }

    /** A negative path length sets none. */
    public static int XCertSetBasicConstraintsX(Object self, long h, boolean ca, int pathLen, boolean critical) throws Exception {
        return ext(h, Extension.basicConstraints, critical, ca && pathLen >= 0 ? new BasicConstraints(pathLen) : new BasicConstraints(ca));
    }

    public static int XCertSetKeyUsageX(Object self, long h, byte[] usage, boolean critical) throws Exception {
        return ext(h, Extension.keyUsage, critical, new KeyUsage(bits(usage)));
    }

    public static int XCertSetExtendedKeyUsageX(Object self, long h, byte[] usage, boolean critical) throws Exception {
        List<KeyPurposeId> ids = new ArrayList<>();
        int v = bits(usage);
        for (int i = 0; i < XKU.length; i++) {
            if ((v & 1 << i) != 0) ids.add(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(XKU[i])));
        }
        return ext(h, Extension.extendedKeyUsage, critical, new ExtendedKeyUsage(ids.toArray(new KeyPurposeId[0])));
    }

    /** The type's bit string bytes (sslClient is 0x80 of the first byte). */
    public static int XCertSetNetscapeCertTypeX(Object self, long h, byte[] type, boolean critical) throws Exception {
        return ext(h, MiscObjectIdentifiers.netscapeCertType, critical, new NetscapeCertType(bits(type)));
    }

    public static int XCertSetSubjectKeyIdentifierX(Object self, long h, byte[] id, boolean critical) throws Exception {
        return ext(h, Extension.subjectKeyIdentifier, critical, new SubjectKeyIdentifier(id));
    }

    public static int XCertSetAuthorityKeyIdentifierX(Object self, long h, Object[] aki, boolean critical) throws Exception {
        return ext(h, Extension.authorityKeyIdentifier, critical, aki(aki));
    }

    /** Points are URIs: a String[] or one String. */
    public static int XCertSetCRLDistributionPointsX(Object self, long h, Object points, boolean critical) throws Exception {
        String[] uris;
        try {
            uris = points instanceof String ? new String[] {(String) points} : (String[]) points;
        } catch (ClassCastException e) {
            throw new Fail(FS_RTN_INVALID_PARAM);
        }
        DistributionPoint[] p = new DistributionPoint[uris.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, uris[i]))), null, null);
        }
        return ext(h, Extension.cRLDistributionPoints, critical, new CRLDistPoint(p));
    }

    /** By a BC extension name (Extension's or MiscObjectIdentifiers' field, as "subjectAlternativeName") or an OID. */
    public static int XCertSetExtensionX(Object self, long h, String name, String value, boolean critical) throws Exception {
        if (!name.isEmpty() && Character.isDigit(name.charAt(0))) return XCertSetExtensionByOIDX(self, h, name, value, critical);
        for (Class<?> c : new Class<?>[] {Extension.class, MiscObjectIdentifiers.class}) {
            try {
                return XCertSetExtensionByOIDX(self, h, ((ASN1ObjectIdentifier) c.getField(name).get(null)).getId(), value, critical);
            } catch (NoSuchFieldException | ClassCastException e) {
                // not a name in this class
            }
        }
        throw new Fail(FS_RTN_INVALID_PARAM);
    }

    /** A value starting with # is the extension's DER in hex, any other is text (a UTF8String), as XCertGetExtension shows them. */
    public static int XCertSetExtensionByOIDX(Object self, long h, String oid, String value, boolean critical) throws Exception {
        ASN1Encodable v;
        ASN1ObjectIdentifier id;
        try {
            id = new ASN1ObjectIdentifier(oid);
            v = value.startsWith("#") ? ASN1Primitive.fromByteArray(Hex.decode(value.substring(1))) : new DERUTF8String(value);
        } catch (Exception e) {
            throw new Fail(FS_RTN_INVALID_PARAM);
        }
        return ext(h, id, critical, v);
    }

    /**
     * Signs a certificate (draft or signed), request or CRL draft with a private key under the
     * FS_ALGOR_* hash. The object table tells the object and the key apart, whichever comes first.
     */
    public static int XSignObjectX(Object self, long hObj, long hKey, int hashAlgor) throws Exception {
        Object o = Handles.get(hObj), k = Handles.get(hKey);
        if (o instanceof PrivateKey || o instanceof TokenKey) {
            Object t = o;
            o = k;
            k = t;
            hObj = hKey;
        }
        privateKey(k);
        String alg = rsa(hashAlgor);
        if (o instanceof CertDraft || o instanceof X509Certificate) {
            Handles.set(hObj, (o instanceof CertDraft ? (CertDraft) o : new CertDraft((X509Certificate) o)).cert(k, alg));
        } else if (o instanceof ReqDraft) {
            ReqDraft d = (ReqDraft) o;
            if (d.subject == null || d.key == null) throw new Fail(FS_RTN_INVALID_CERTREQ);
            Handles.set(hObj, new PKCS10CertificationRequestBuilder(d.subject, d.key).build(signer(k, alg)));
        } else {
            if (o == null) throw new Fail(FS_RTN_INVALID_HANDLE);
            Handles.set(hObj, Crls.sign(o instanceof X509CRL ? Crls.read(hObj) : o, k, alg));
        }
        return 0;
    }

    /**
     * Checks a certificate's or CRL's signature against its issuer: the second handle is a
     * certificate (001), a public key (002; either may come first) or a store of certificates (003: any
     * Iterable); the flags name no option for one signature. An issuer whose key usage forbids
     * signing gives FS_RTN_CERT_INVALID_KEYUSAGE.
     */
    public static int XVerifyObjectX(Object self, long hObj, long hBy, int flags) throws Exception {
        Object o = Handles.get(hObj), by = Handles.get(hBy);
        if (o instanceof PublicKey) {
            Object t = o;
            o = by;
            by = t;
        }
        boolean crl = o instanceof X509CRL;
        if (!crl && !(o instanceof X509Certificate)) throw new Fail(o == null ? FS_RTN_INVALID_HANDLE : FS_RTN_INVALID_CERT);
        if (by == null) throw new Fail(FS_RTN_INVALID_HANDLE);
        Object issuer = crl ? ((X509CRL) o).getIssuerX500Principal() : ((X509Certificate) o).getIssuerX500Principal();
        boolean found = false;
        for (Object c : by instanceof Iterable ? (Iterable<?>) by : Collections.singletonList(by)) {
            if (c instanceof X509Certificate) {
                X509Certificate i = (X509Certificate) c;
                if (!i.getSubjectX500Principal().equals(issuer)) continue;
                if (i.getKeyUsage() != null && !i.getKeyUsage()[crl ? 6 : 5]) throw new Fail(FS_RTN_CERT_INVALID_KEYUSAGE);
            } else if (!(c instanceof PublicKey)) {
                continue;
            }
            found = true;
            try {
                if (crl) ((X509CRL) o).verify(publicKey(c));
                else ((X509Certificate) o).verify(publicKey(c));
                return 0;
            } catch (GeneralSecurityException e) {
                continue;
            }
        }
        if (!found) throw new Fail(crl ? FS_RTN_CRL_NOISSUER : FS_RTN_CERT_NOISSUER);
        throw new Fail(crl ? FS_RTN_BAD_SIGNATURE : FS_RTN_CERT_BAD_SIGNATURE);
    }

    // ---- certificate requests

    /** A ContentSigner with a software PrivateKey, or with a TokenKey that signs on the token. */
    public static ContentSigner signer(Object key, String algorithm) {
        AlgorithmIdentifier id = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return id;
            }

            public OutputStream getOutputStream() {
                return out;
            }

            public byte[] getSignature() {
                return sign(key, algorithm, out.toByteArray());
            }
        };
    }

    public static long XCertReqCreateX(Object self) {
        return Handles.put(new ReqDraft());
    }

    private static ReqDraft req(long h) {
        return Handles.get(h, ReqDraft.class, FS_RTN_INVALID_CERTREQ);
    }

    public static int XCertReqSetSubjectX(Object self, long h, String dn) {
        req(h).subject = name(dn);
        return 0;
    }

    public static int XCertReqSetPublicKeyX(Object self, long h, long hKey) throws Exception {
        req(h).key = SubjectPublicKeyInfo.getInstance(publicKey(Handles.get(hKey)).getEncoded());
        return 0;
    }

    public static String XCertReqGetSubjectX(Object self, long h, int unicode) {
        Object o = Handles.get(h);
        X500Name n = o instanceof PKCS10CertificationRequest ? ((PKCS10CertificationRequest) o).getSubject() : req(h).subject;
        if (n == null) throw new Fail(FS_RTN_OBJ_NOT_FOUND);
        return name(n, unicode);
    }

    public static long XCertReqGetPublicKeyX(Object self, long h) throws Exception {
        Object o = Handles.get(h);
        SubjectPublicKeyInfo k = o instanceof PKCS10CertificationRequest ? ((PKCS10CertificationRequest) o).getSubjectPublicKeyInfo() : req(h).key;
        if (k == null) throw new Fail(FS_RTN_OBJ_NOT_FOUND);
        return Handles.put(publicKey(k));
    }

    /** A signed request for the private key (software or token) and DN under the FS_ALGOR_* hash (see hash). */
    private static long request(long hKey, String dn, int hashAlgor) throws Exception {
        Object k = privateKey(Handles.get(hKey));
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey(k).getEncoded());
        return Handles.put(new PKCS10CertificationRequestBuilder(name(dn), info).build(signer(k, rsa(hashAlgor))));
    }

    /** 001/002: (context or session, key, DN, key size); the key is given, so its size and the context add nothing. */
    public static long XCryptGenerateCertRequestX(Object self, long ctx, long hKey, String dn, int bits) throws Exception {
        return request(hKey, dn, 0);
    }

    /** 003 names the first argument hash_type: there it is the FS_ALGOR_* hash. */
    public static long XCryptGenerateCertRequest(Object self, int hashType, int hKey, String dn, int keyType) throws Exception {
        return request(hKey, dn, hashType);
    }

    public static long XCryptGenerateCertRequest2X(Object self, long ctx, long hKey, String dn, int bits, int hashAlgor) throws Exception {
        return request(hKey, dn, hashAlgor);
    }

    /**
     * (context, key, DN, hash) as 001 and 002 name them (a hash outside 1..6 takes SHA-256); 003 names
     * the handles (key, certificate): the key is whichever handle is a private key.
     */
    public static long FSXCryptGenerateCertRequestX(Object self, long a, long b, String dn, int hashAlgor) throws Exception {
        Object o = Handles.get(a);
        return request(o instanceof PrivateKey || o instanceof TokenKey ? a : b, dn, hashAlgor);
    }

    public static long FSXCryptGenerateCertRequest2X(Object self, long ctx, long hKey, String dn, int hashAlgor, int bits) throws Exception {
        return request(hKey, dn, hashAlgor);
    }

    // ---- keys and PFX files

    public static long XPrivateKeyGetPublicKeyX(Object self, long h) throws Exception {
        return Handles.put(publicKey(privateKey(Handles.get(h))));
    }

    /** SHA-1 of the public key's bits, the usual key identifier. */
    public static byte[] XPublicKeyHashedX(Object self, long h) throws Exception {
        byte[] k = SubjectPublicKeyInfo.getInstance(publicKey(Handles.get(h)).getEncoded()).getPublicKeyData().getBytes();
        return MessageDigest.getInstance("SHA-1").digest(k);
    }

    /** The second handle is a public key (001, 002) or a certificate (003). */
    public static int XCheckKeyPairX(Object self, long hPrivate, long hPublic) throws Exception {
        PublicKey a = publicKey(privateKey(Handles.get(hPrivate))), b = publicKey(Handles.get(hPublic));
        if (!Arrays.equals(a.getEncoded(), b.getEncoded())) throw new Fail(FS_RTN_UNMATCH_CERT_KEY);
        return 0;
    }

    /** Modulus and exponent as unsigned big-endian bytes; the modulus gives its own size, so the third argument adds nothing. */
    public static long XCreateRSAPublicKeyX(Object self, byte[] modulus, byte[] exponent, int bits) throws Exception {
        try {
            return Handles.put(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent))));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Fail(FS_RTN_INVALID_KEY);
        }
    }

    public static byte[] XRSAKeyGetModulusX(Object self, long h) throws Exception {
        return BigIntegers.asUnsignedByteArray(((RSAPublicKey) publicKey(Handles.get(h))).getModulus());
    }

    public static byte[] XRSAKeyGetExponentX(Object self, long h) throws Exception {
        return BigIntegers.asUnsignedByteArray(((RSAPublicKey) publicKey(Handles.get(h))).getPublicExponent());
    }

    /** The PFX's entry at index (in file order); flags FS_FLAG_BASE64_DECODE reads Base64 text. */
    private static Object pfx(byte[] pfx, String password, int index, int flags, boolean key) throws Exception {
        if ((flags & FS_FLAG_BASE64_DECODE) != 0) pfx = Objects.base64(new String(pfx, StandardCharsets.US_ASCII));
        char[] pw = password == null ? new char[0] : password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try {
            ks.load(new ByteArrayInputStream(pfx), pw);
        } catch (IOException e) {
            throw new Fail(e.getCause() instanceof UnrecoverableKeyException ? FS_RTN_DECRYPT_ERROR : FS_RTN_INVALID_FORMAT);
        }
        List<String> aliases = Collections.list(ks.aliases());
        if (index < 0 || index >= aliases.size()) throw new Fail(FS_RTN_OBJ_NOT_FOUND);
        String alias = aliases.get(index);
        Object o;
        try {
            o = key ? ks.getKey(alias, pw) : ks.getCertificate(alias);
        } catch (UnrecoverableKeyException e) {
            throw new Fail(FS_RTN_DECRYPT_ERROR);
        }
        if (o == null) throw new Fail(FS_RTN_OBJ_NOT_FOUND);
        return o;
    }

    public static long PFX_XGetPrivateKeyX(Object self, byte[] pfx, String password, int index, int flags) throws Exception {
        return Handles.put(pfx(pfx, password, index, flags, true));
    }

    public static long PFX_XGetCertificateX(Object self, byte[] pfx, String password, int index, int flags) throws Exception {
        return Handles.put(pfx(pfx, password, index, flags, false));
    }

    // ---- raw RSA

    /** XPureSign's algorithm: with FS_FLAG_DOHASH RSA under the FS_ALGOR_* hash of flags & 0xf, else raw RSA. */
    private static String pure(int flags) {
        return (flags & FS_FLAG_DOHASH) != 0 ? rsa(flags & 0xf) : "NONEwithRSA";
    }

    /**
     * What the flags' algorithm signs: the data as given with FS_FLAG_DOHASH, FS_FLAG_NOHASHOID or
     * flags 0; else the data is a digest, in a DigestInfo of the flags' hash.
     */
    private static byte[] pure(byte[] data, int flags) throws IOException {
        if (flags == 0 || (flags & (FS_FLAG_DOHASH | FS_FLAG_NOHASHOID)) != 0) return data;
        ASN1ObjectIdentifier oid = new DefaultDigestAlgorithmIdentifierFinder().find(hash(flags & 0xf)).getAlgorithm();
        return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), data).getEncoded(ASN1Encoding.DER);
    }

    /** PKCS#1 v1.5 signature of the data as the flags say (see pure). */
    public static byte[] XPureSignX(Object self, long hKey, byte[] data, int flags) throws IOException {
        return sign(privateKey(Handles.get(hKey)), pure(flags), pure(data, flags));
    }

    /** Checks with a certificate (003's reading) or a public key (001, 002). */
    public static int XPureVerifyX(Object self, long hKey, byte[] data, byte[] signature, int flags) throws Exception {
        Signature s = Signature.getInstance(pure(flags), BC);
        s.initVerify(publicKey(Handles.get(hKey)));
        s.update(pure(data, flags));
        boolean ok;
        try {
            ok = s.verify(signature);
        } catch (GeneralSecurityException e) {
            ok = false;
        }
        if (!ok) throw new Fail(FS_RTN_BAD_SIGNATURE);
        return 0;
    }

    private static byte[] cipher(int mode, Key key, byte[] data, int flags, int code) {
        try {
            // Raw RSA by the JDK, which keeps a result's leading zero bytes, as BouncyCastle's does not.
            Cipher c = (flags & FS_FLAG_NO_PADDING) != 0 ? Cipher.getInstance("RSA/ECB/NoPadding") : Cipher.getInstance("RSA/NONE/PKCS1Padding", BC);
            c.init(mode, key);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new Fail(code);
        }
    }

    public static byte[] XPublicEncryptX(Object self, long hKey, byte[] data, int flags) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, publicKey(Handles.get(hKey)), data, flags, FS_RTN_ENCRYPT_ERROR);
    }

    public static byte[] XPublicDecryptX(Object self, long hKey, byte[] data, int flags) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, publicKey(Handles.get(hKey)), data, flags, FS_RTN_DECRYPT_ERROR);
    }

    public static byte[] XPrivateDecryptX(Object self, long hKey, byte[] data, int flags) {
        Object k = privateKey(Handles.get(hKey));
        if (k instanceof TokenKey) return ((TokenKey) k).decrypt(data, (flags & FS_FLAG_NO_PADDING) == 0);
        return cipher(Cipher.DECRYPT_MODE, (PrivateKey) k, data, flags, FS_RTN_DECRYPT_ERROR);
    }

    /** On a token, PKCS#1 padded private encryption is a raw signature, and unpadded a raw decryption. */
    public static byte[] XPrivateEncryptX(Object self, long hKey, byte[] data, int flags) {
        Object k = privateKey(Handles.get(hKey));
        boolean padded = (flags & FS_FLAG_NO_PADDING) == 0;
        if (k instanceof TokenKey) return padded ? ((TokenKey) k).sign("NONEwithRSA", data) : ((TokenKey) k).decrypt(data, false);
        return cipher(Cipher.ENCRYPT_MODE, (PrivateKey) k, data, flags, FS_RTN_ENCRYPT_ERROR);
    }
}

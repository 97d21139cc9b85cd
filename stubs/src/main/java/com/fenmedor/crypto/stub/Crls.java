/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Crls natives.
 */
package com.fenmedor.crypto.stub;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.util.BigIntegers;

public final class Crls implements Codes {
    private Crls() {}

    /** A revoked entry: serial number, revocation time and CRL reason code (0 unspecified ... 10). */
    record Entry(BigInteger serial, Date date, int reason) {}

    /** A CRL being built, or a signed one read back; XSignObject turns a draft into an X509CRL. */
    static final class Draft {
        X500Name issuer;
        Date last, next;
        final Map<ASN1ObjectIdentifier, Extension> ext = new LinkedHashMap<>();
        final List<Entry> revoked = new ArrayList<>();
    }

    /** Certificates and CRLs that chains are checked against, and a certificate a chain may stop at; iterates its certificates. */
    static final class Store implements Iterable<X509Certificate> {
        final List<X509Certificate> certs = new ArrayList<>();
        final List<X509CRL> crls = new ArrayList<>();
        X509Certificate trusted;

        public Iterator<X509Certificate> iterator() {
            return certs.iterator();
        }
    }

    private static Draft draft(long h) {
        return Handles.get(h, Draft.class, FS_RTN_INVALID_CRL);
    }

    private static <T> T found(T value) {
        if (value == null) throw new Fail(FS_RTN_OBJ_NOT_FOUND);
        return value;
    }

    /** The CRL of the handle as a draft: the draft itself, or a signed CRL read into one. */
    static Draft read(long h) throws Exception {
        if (Handles.get(h) instanceof Draft) return draft(h);
        X509CRLHolder x = new X509CRLHolder(Handles.get(h, X509CRL.class, FS_RTN_INVALID_CRL).getEncoded());
        Draft d = new Draft();
        d.issuer = x.getIssuer();
        d.last = x.getThisUpdate();
        d.next = x.getNextUpdate();
        for (Object o : x.getExtensionOIDs()) d.ext.put((ASN1ObjectIdentifier) o, x.getExtension((ASN1ObjectIdentifier) o));
        for (Object o : x.getRevokedCertificates()) {
            X509CRLEntryHolder e = (X509CRLEntryHolder) o;
            Extension r = e.getExtensions() == null ? null : e.getExtensions().getExtension(Extension.reasonCode);
            d.revoked.add(new Entry(e.getSerialNumber(), e.getRevocationDate(), r == null ? 0 : CRLReason.getInstance(r.getParsedValue()).getValue().intValueExact()));
        }
        return d;
    }

    private static int put(long h, ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws IOException {
        draft(h).ext.put(oid, Extension.create(oid, critical, value));
        return 0;
    }

    public static long XCRLCreateX(Object self) {
        return Handles.put(new Draft());
    }

    public static String XCRLGetIssuerX(Object self, long h, int flag) throws Exception {
        return Certs.name(found(read(h).issuer), flag);
    }

    public static String XCRLGetLastUpdateX(Object self, long h, int flag) throws Exception {
        return Certs.time(found(read(h).last));
    }

    public static String XCRLGetNextUpdateX(Object self, long h, int flag) throws Exception {
        return Certs.time(found(read(h).next));
    }

    /** The CRL number as the unsigned big-endian bytes XCRLSetCRLNumber takes. */
    public static Object XCRLGetCRLNumberX(Object self, long h) throws Exception {
        Extension e = found(read(h).ext.get(Extension.cRLNumber));
        return BigIntegers.asUnsignedByteArray(ASN1Integer.getInstance(e.getParsedValue()).getValue());
    }

    /** {key identifier byte[], issuer DN String, issuer's serial number byte[]}, each null where absent. */
    public static Object XCRLGetAuthorityKeyIdentifierX(Object self, long h) throws Exception {
        return Certs.aki(AuthorityKeyIdentifier.getInstance(found(read(h).ext.get(Extension.authorityKeyIdentifier)).getParsedValue()));
    }

    public static int XCRLSetLastUpdateX(Object self, long h, String t) {
        draft(h).last = Certs.time(t);
        return 0;
    }

    public static int XCRLSetNextUpdateX(Object self, long h, String t) {
        draft(h).next = Certs.time(t);
        return 0;
    }

    public static int XCRLSetIssuerX(Object self, long h, String dn) {
        draft(h).issuer = Certs.name(dn);
        return 0;
    }

    /** The issuer is the subject of the issuer certificate. */
    public static int XCRLSetIssuerX(Object self, long h, long hCert) {
        draft(h).issuer = X500Name.getInstance(Certs.cert(hCert).getSubjectX500Principal().getEncoded());
        return 0;
    }

    /** Takes the shape XCRLGetAuthorityKeyIdentifier answers; trailing parts may be left out. */
    public static int XCRLSetAuthorityKeyIdentifierX(Object self, long h, Object[] aki, boolean critical) throws IOException {
        return put(h, Extension.authorityKeyIdentifier, critical, Certs.aki(aki));
    }

    public static int XCRLSetCRLNumberX(Object self, long h, byte[] number, boolean critical) throws IOException {
        return put(h, Extension.cRLNumber, critical, new CRLNumber(new BigInteger(1, number)));
    }

    /** 003 only: orders the entries by serial number, descending where reverse is not 0. */
    public static int XCRLSortRevokedX(Object self, long h, int reverse) {
        Comparator<Entry> c = Comparator.comparing(Entry::serial);
        draft(h).revoked.sort(reverse == 0 ? c : c.reversed());
        return 0;
    }

    // The last argument is the CRL reason code.
    public static int XCRLAddRevokedX(Object self, long h, String serial, String t, int reason) {
        draft(h).revoked.add(new Entry(Certs.serial(serial), Certs.time(t), reason));
        return 0;
    }

    public static int XCRLAddRevokedX(Object self, long h, long hCert, String t, int reason) {
        draft(h).revoked.add(new Entry(Certs.cert(hCert).getSerialNumber(), Certs.time(t), reason));
        return 0;
    }

    public static long XCRLRevokedCountX(Object self, long h) throws Exception {
        return read(h).revoked.size();
    }

    /** {serial number String, revocation time String, reason code Integer}: what XCRLAddRevoked takes. */
    public static Object XCRLGetRevokedInfoX(Object self, long h, int index) throws Exception {
        List<Entry> r = read(h).revoked;
        if (index < 0 || index >= r.size()) throw new Fail(FS_RTN_INVALID_PARAM);
        Entry e = r.get(index);
        return new Object[] {e.serial().toString(16).toUpperCase(), Certs.time(e.date()), e.reason()};
    }

    private static Object revoked(Draft d, BigInteger serial) {
        for (Entry e : d.revoked) if (e.serial().equals(serial)) return e.reason();
        return null;
    }

    /** The reason code of the serial number's entry; null when it is not revoked. */
    public static Object XCRLRevokedX(Object self, long h, String serial) throws Exception {
        return revoked(read(h), Certs.serial(serial));
    }

    /** As for a serial number, where the certificate's issuer is the CRL's. */
    public static Object XCRLRevokedX(Object self, long h, long hCert) throws Exception {
        Draft d = read(h);
        X509Certificate c = Certs.cert(hCert);
        return X500Name.getInstance(c.getIssuerX500Principal().getEncoded()).equals(d.issuer) ? revoked(d, c.getSerialNumber()) : null;
    }

    /**
     * Signs a draft (or a signed CRL read into one, see read) for XSignObject with a software
     * PrivateKey or a TokenKey; answers the X509CRL.
     */
    public static Object sign(Object draft, Object key, String jcaAlgorithm) throws Exception {
        if (!(draft instanceof Draft)) throw new Fail(FS_RTN_INVALID_PARAM);
        Draft d = (Draft) draft;
        X509v2CRLBuilder b = new X509v2CRLBuilder(d.issuer, d.last == null ? new Date() : d.last);
        if (d.next != null) b.setNextUpdate(d.next);
        for (Entry e : d.revoked) b.addCRLEntry(e.serial(), e.date(), e.reason());
        for (Extension e : d.ext.values()) b.addExtension(e);
        try {
            return new JcaX509CRLConverter().getCRL(b.build(Certs.signer(key, jcaAlgorithm)));
        } catch (IllegalStateException e) {
            throw new Fail(FS_RTN_INVALID_CRL);
        }
    }

    /** Adds the certificates and CRLs of a file as Objects.read finds them; the password opens a PKCS#12. */
    private static void load(Store s, File f, String password) {
        List<Object> found;
        try {
            found = Objects.read(Files.readAllBytes(f.toPath()), null, password);
        } catch (IOException e) {
            throw new Fail(FS_RTN_INVALID_PARAM);
        }
        int n = s.certs.size() + s.crls.size();
        for (Object o : found) {
            if (o instanceof X509Certificate) s.certs.add((X509Certificate) o);
            if (o instanceof X509CRL) s.crls.add((X509CRL) o);
        }
        if (n == s.certs.size() + s.crls.size()) throw new Fail(FS_RTN_INVALID_FORMAT);
    }

    /**
     * Reads the first argument as file names separated by ';' and the second, where it names a
     * directory, as one whose files are loaded too (002's pszDirName), else as the password of a
     * PKCS#12 file (001); a file's kind and format are read from it, so 003's type finds no use.
     */
    private static Store load(String files, String dir) {
        Store s = new Store();
        for (String f : files == null ? new String[0] : files.split(";")) if (!f.isBlank()) load(s, new File(f.trim()), dir);
        File d = dir == null ? null : new File(dir);
        if (d != null && d.isDirectory()) for (File f : d.listFiles(File::isFile)) load(s, f, null);
        return s;
    }

    public static long XLoadStoreX(Object self, String files, String dir) {
        return Handles.put(load(files, dir));
    }

    public static int XAddCertToStoreX(Object self, long store, long hCert) {
        Handles.get(store, Store.class, FS_RTN_INVALID_HANDLE).certs.add(Certs.cert(hCert));
        return 0;
    }

    public static int XAddCRLToStoreX(Object self, long store, long hCrl) {
        Handles.get(store, Store.class, FS_RTN_INVALID_HANDLE).crls.add(Handles.get(hCrl, X509CRL.class, FS_RTN_INVALID_CRL));
        return 0;
    }

    /** True when c's signature verifies with by's key. */
    static boolean verifies(X509Certificate c, X509Certificate by) {
        try {
            c.verify(by.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** 0, or the code of c's entry in its issuer i's newest CRL at the time. */
    private static int status(X509Certificate c, X509Certificate i, List<X509CRL> crls, Date at) {
        X509CRL l = null;
        for (X509CRL x : crls) {
            if (x.getIssuerX500Principal().equals(i.getSubjectX500Principal()) && (l == null || x.getThisUpdate().after(l.getThisUpdate()))) l = x;
        }
        if (l == null) return FS_RTN_CRL_NOT_FOUND;
        try {
            l.verify(i.getPublicKey());
        } catch (GeneralSecurityException e) {
            return FS_RTN_CRL_NOISSUER;
        }
        if (at.before(l.getThisUpdate())) return FS_RTN_CRL_NOT_YET_VALID;
        if (l.getNextUpdate() != null && at.after(l.getNextUpdate())) return FS_RTN_CRL_EXPIRED;
        X509CRLEntry e = l.getRevokedCertificate(c);
        return e == null ? 0 : revokedCode(e.getRevocationReason() == null ? 0 : e.getRevocationReason().ordinal());
    }

    /** The code of a revocation: FS_RTN_CERT_REVOKED, + 1 .. 6 for CRL reasons 1 .. 6 (keyCompromise .. certificateHold). */
    static int revokedCode(int reason) {
        return FS_RTN_CERT_REVOKED + (reason >= 1 && reason <= 6 ? reason : 0);
    }

    /**
     * Checks c at the time up to a self-signed root of the store or its trusted certificate, each
     * certificate's signature and validity, that each issuer may sign certificates, and with
     * FS_FLAG_VERIFY_CRL each one's status in its issuer's CRL; without a store only c's validity.
     * Throws the first fault's code.
     */
    static int check(X509Certificate c, Store s, List<X509CRL> crls, int flags, Date at) {
        for (int n = 0;; n++) {
            if (at.after(c.getNotAfter())) throw new Fail(FS_RTN_CERT_EXPIRED);
            if (at.before(c.getNotBefore())) throw new Fail(FS_RTN_CERT_NOT_YET_VALID);
            if (s == null || c.equals(s.trusted)) return 0;
            if (n > s.certs.size()) throw new Fail(FS_RTN_CERT_NOISSUER);
            int code = FS_RTN_CERT_NOISSUER;
            X509Certificate i = null;
            for (X509Certificate x : s.certs) {
                if (!x.getSubjectX500Principal().equals(c.getIssuerX500Principal())) continue;
                code = FS_RTN_CERT_BAD_SIGNATURE;
                if (verifies(c, x)) i = x;
            }
            if (i == null) throw new Fail(code);
            if (i.equals(c)) return 0;
            // The issuer may sign certificates: its keyUsage, where it has one, allows it, and it is a CA unless a self-issued or trusted root.
            boolean[] ku = i.getKeyUsage();
            boolean root = i.equals(s.trusted) || i.getSubjectX500Principal().equals(i.getIssuerX500Principal());
            if (ku != null && !ku[5] || i.getBasicConstraints() < 0 && !root) throw new Fail(FS_RTN_CERT_INVALID_KEYUSAGE);
            code = (flags & FS_FLAG_VERIFY_CRL) == 0 ? 0 : status(c, i, crls, at);
            if (code != 0) throw new Fail(code);
            c = i;
        }
    }

    // The last argument is 001's CRL (hCrl, a Java-side handle) where the table holds one there, else
    // the verify time of 002 and 003 in seconds since 1970, 0 for now.
    public static int XVerifyCertChainX(Object self, long hCert, long store, int flags, int last) {
        Store s = Handles.get(store, Store.class, FS_RTN_INVALID_HANDLE);
        List<X509CRL> crls = new ArrayList<>(s.crls);
        Object crl = Handles.get(Bridge.resolve(self, last));
        if (crl instanceof X509CRL) crls.add((X509CRL) crl);
        return check(Certs.cert(hCert), s, crls, flags, crl instanceof X509CRL || last == 0 ? new Date() : new Date(last * 1000L));
    }

    // The string is a time (002's lpszTime) where it reads as one, at which only the validity is
    // checked; else files as XLoadStore reads them (003's validateFile), checked against as a store now.
    public static int XValidateCertificateX(Object self, long hCert, String s, int flags) {
        boolean time = s != null && s.matches("\\d{12}(\\d\\d)?Z");
        Store st = time || s == null || s.isEmpty() ? null : load(s, null);
        return check(Certs.cert(hCert), st, st == null ? null : st.crls, flags, time ? Certs.time(s) : new Date());
    }
}

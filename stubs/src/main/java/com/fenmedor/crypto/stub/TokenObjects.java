/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): TokenObjects natives.
 * Objects on the PKCS#11 token: listed, generated, found, written, relabelled, deleted; signing and
 * decrypting with a token key; PINs.
 */
package com.fenmedor.crypto.stub;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class TokenObjects implements Codes {
    static final int CERTIFICATE = 0x11, RSA_PUBLIC_KEY = 0x12, RSA_PRIVATE_KEY = 0x13;

    /**
     * Each FSP11_*_OBJECT code with the CKO_* class and CKK_* key type (-1: none) it stands for, and
     * for a secret key its generating mechanism and value length (0: fixed by the mechanism).
     */
    private static final long[][] TYPES = {
        {0x10, CKO_DATA, -1}, {CERTIFICATE, CKO_CERTIFICATE, -1}, {RSA_PUBLIC_KEY, CKO_PUBLIC_KEY, CKK_RSA},
        {RSA_PRIVATE_KEY, CKO_PRIVATE_KEY, CKK_RSA}, {0x14, CKO_SECRET_KEY, CKK_DES, CKM_DES_KEY_GEN, 0},
        {0x15, CKO_SECRET_KEY, CKK_DES2, CKM_DES2_KEY_GEN, 0}, {0x24, CKO_SECRET_KEY, CKK_DES3, CKM_DES3_KEY_GEN, 0},
        {0x26, CKO_SECRET_KEY, CKK_AES, CKM_AES_KEY_GEN, 32}, {0x34, CKO_SECRET_KEY, CKK_RC4, CKM_RC4_KEY_GEN, 16}};

    /** The FSP11_*_OBJECT code of each FS_ALGOR_* cipher id (DES, 3DES, IDEA, RC4, AES256). */
    private static final int[] ALGORS = {0, 0x14, 0x24, 0, 0x34, 0x26};

    /** The signatures a token key makes and their mechanisms. */
    private static final String[] SIGNS = {"NONEwithRSA", "MD5withRSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA",
        "SHA384withRSA", "SHA512withRSA"};
    private static final long[] SIGN_MECHS = {CKM_RSA_PKCS, CKM_MD5_RSA_PKCS, CKM_SHA1_RSA_PKCS, CKM_SHA224_RSA_PKCS,
        CKM_SHA256_RSA_PKCS, CKM_SHA384_RSA_PKCS, CKM_SHA512_RSA_PKCS};

    /** The token object each certificate handle read from the token came from, with that certificate. */
    private static final Map<Long, Map.Entry<Object, Long>> READ = Collections.synchronizedMap(new HashMap<>());

    private TokenObjects() {}

    /** A secret key on the token: its object handle. */
    public static final class Secret {
        public final long h;

        Secret(long h) {
            this.h = h;
        }
    }

    /** A private key on the token, which signs and decrypts there. */
    static final class Key implements TokenKey {
        final Token.Session s;
        final long h;

        Key(Token.Session s, long h) {
            this.s = s;
            this.h = h;
        }

        public byte[] sign(String algorithm, byte[] data) {
            int i = Arrays.asList(SIGNS).indexOf(algorithm);
            if (i < 0) throw new Fail(FS_RTN_INVALID_PARAM);
            try {
                s.p11().C_SignInit(s.h, new CK_MECHANISM(SIGN_MECHS[i]), h);
                return s.p11().C_Sign(s.h, data);
            } catch (PKCS11Exception e) {
                throw Token.fail(e);
            }
        }

        public byte[] decrypt(byte[] data, boolean padded) {
            try {
                byte[] out = new byte[attr(s, h, CKA_MODULUS).getByteArray().length];
                s.p11().C_DecryptInit(s.h, new CK_MECHANISM(padded ? CKM_RSA_PKCS : CKM_RSA_X_509), h);
                return Arrays.copyOf(out, s.p11().C_Decrypt(s.h, 0, data, 0, data.length, 0, out, 0, out.length));
            } catch (PKCS11Exception e) {
                throw Token.fail(e);
            }
        }

        public PublicKey publicKey() {
            try {
                return rsa(s, h);
            } catch (PKCS11Exception e) {
                throw Token.fail(e);
            }
        }
    }

    private static CK_ATTRIBUTE label(String label) {
        return new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray());
    }

    /** What finds objects under a label (null: any) of an FSP11_*_OBJECT type; another type (0) finds every kind. */
    static CK_ATTRIBUTE[] template(long type, String label) {
        List<CK_ATTRIBUTE> t = new ArrayList<>();
        for (long[] row : TYPES) {
            if (row[0] != type) continue;
            t.add(new CK_ATTRIBUTE(CKA_CLASS, row[1]));
            if (row[2] >= 0) t.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, row[2]));
        }
        if (label != null) t.add(label(label));
        return t.toArray(new CK_ATTRIBUTE[0]);
    }

    /** The TYPES row of the secret key an FS_ALGOR_* cipher id or FSP11_*_SECRET_KEY_OBJECT code names. */
    static long[] secretType(long type) {
        if (type > 0 && type < ALGORS.length) type = ALGORS[(int) type];
        for (long[] row : TYPES) {
            if (row[0] == type && row[1] == CKO_SECRET_KEY) return row;
        }
        throw new Fail(FS_RTN_INVALID_PARAM);
    }

    /** What finds the secret keys under the label, of the type secretType reads unless 0. */
    static CK_ATTRIBUTE[] secrets(String label, long type) {
        return type == 0 ? new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY), label(label)} : template(secretType(type)[0], label);
    }

    /** A token secret key of the CKK_* type that encrypts, decrypts, wraps and unwraps and can be read back. */
    static CK_ATTRIBUTE[] secretKey(String label, long keyType, CK_ATTRIBUTE... more) {
        List<CK_ATTRIBUTE> t = new ArrayList<>(List.of(new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, keyType),
            new CK_ATTRIBUTE(CKA_TOKEN, true), label(label), CK_ATTRIBUTE.EXTRACTABLE_TRUE, CK_ATTRIBUTE.SENSITIVE_FALSE,
            CK_ATTRIBUTE.ENCRYPT_TRUE, CK_ATTRIBUTE.DECRYPT_TRUE, CK_ATTRIBUTE.WRAP_TRUE, CK_ATTRIBUTE.UNWRAP_TRUE));
        Collections.addAll(t, more);
        return t.toArray(new CK_ATTRIBUTE[0]);
    }

    static long[] find(Token.Session s, CK_ATTRIBUTE... t) throws PKCS11Exception {
        s.p11().C_FindObjectsInit(s.h, t);
        try {
            long[] all = {}, more;
            while ((more = s.p11().C_FindObjects(s.h, 64)).length > 0) {
                all = LongStream.concat(Arrays.stream(all), Arrays.stream(more)).toArray();
            }
            return all;
        } finally {
            s.p11().C_FindObjectsFinal(s.h);
        }
    }

    /** The objects found, or FSP11_RTN_OBJECT_NOT_EXIST. */
    static long[] found(Token.Session s, CK_ATTRIBUTE... t) throws PKCS11Exception {
        long[] all = find(s, t);
        if (all.length == 0) throw new Fail(FSP11_RTN_OBJECT_NOT_EXIST);
        return all;
    }

    /** The index-th of the objects, or FSP11_RTN_OBJECT_NOT_EXIST. */
    private static long nth(long[] all, int index) {
        if (index < 0 || index >= all.length) throw new Fail(FSP11_RTN_OBJECT_NOT_EXIST);
        return all[index];
    }

    static CK_ATTRIBUTE attr(Token.Session s, long h, long type) throws PKCS11Exception {
        CK_ATTRIBUTE[] a = {new CK_ATTRIBUTE(type)};
        s.p11().C_GetAttributeValue(s.h, h, a);
        return a[0];
    }

    private static PublicKey rsa(Token.Session s, long h) throws PKCS11Exception {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(attr(s, h, CKA_MODULUS).getBigInteger(),
                attr(s, h, CKA_PUBLIC_EXPONENT).getBigInteger()));
        } catch (GeneralSecurityException e) {
            throw new Fail(FS_RTN_INVALID_KEY);
        }
    }

    static Object cert(Token.Session s, long h) throws PKCS11Exception {
        return Objects.decode(Objects.FS_TYPE_CERTIFICATE, attr(s, h, CKA_VALUE).getByteArray(), null);
    }

    // Listing objects: a list is the token's objects of one type, kept in the object table as a long[].

    public static long P11GetObjectListX(Object self, long hSession, int type) throws PKCS11Exception {
        long h = Handles.put(find(Token.session(hSession), template(type, null)));
        Bridge.setField(self, "pObjectListArray", h);
        return h;
    }

    private static long listed(long hList, int index) {
        return nth(Handles.get(hList, long[].class, FS_RTN_INVALID_HANDLE), index);
    }

    public static String XP11GetObjectListLabelX(Object self, long hSession, long hList, int index) throws PKCS11Exception {
        return new String(attr(Token.session(hSession), listed(hList, index), CKA_LABEL).getCharArray());
    }

    /** The FSP11_*_OBJECT code of the listed object; 0 for a kind that has none. */
    public static long XP11GetObjectListObjectTypeX(Object self, long hSession, long hList, int index) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        long h = listed(hList, index);
        long cls = attr(s, h, CKA_CLASS).getLong();
        long key = cls == CKO_DATA || cls == CKO_CERTIFICATE ? -1 : attr(s, h, CKA_KEY_TYPE).getLong();
        for (long[] row : TYPES) {
            if (row[1] == cls && row[2] == key) return row[0];
        }
        return 0;
    }

    /** Frees the list; the second argument (the session in 002 and 003) is not needed for that. */
    public static int XP11ReleaseObjectListX(Object self, long hList, int session) {
        Handles.get(hList, long[].class, FS_RTN_INVALID_HANDLE);
        Handles.free(hList);
        return 0;
    }

    // Creating keys. The parts name the arguments differently: the label comes second in all; the key
    // pair's modulus size and public exponent are 001's modulus and pubexp where they are numbers, else
    // the long argument (003's bits) and 65537; a secret key's type (FS_ALGOR_* or FSP11_*) is the long
    // argument (002's lAlgorithmID) of XP11CryptGenerateKey and the third of P11GenerateSymKey (001's
    // nAlgor, 003's alg_id), its length in bytes (unless 0) the fourth there (002's mechanismLength,
    // 003's len). The other arguments choose nothing here.

    /** The number the text spells, or else the default. */
    private static long number(String text, long otherwise) {
        return text != null && text.matches("\\d+") ? Long.parseLong(text) : otherwise;
    }

    public static long XP11CryptGenerateKeyPairX(Object self, long hSession, String label, String a, String b, String c, long bits, int flag)
        throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        CK_ATTRIBUTE[] pub = {new CK_ATTRIBUTE(CKA_TOKEN, true), label(label), new CK_ATTRIBUTE(CKA_MODULUS_BITS, number(a, bits)),
            new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, BigInteger.valueOf(number(b, 65537))), CK_ATTRIBUTE.VERIFY_TRUE, CK_ATTRIBUTE.ENCRYPT_TRUE};
        CK_ATTRIBUTE[] priv = {new CK_ATTRIBUTE(CKA_TOKEN, true), new CK_ATTRIBUTE(CKA_PRIVATE, true), label(label),
            CK_ATTRIBUTE.SIGN_TRUE, CK_ATTRIBUTE.DECRYPT_TRUE};
        return Handles.put(new Key(s, s.p11().C_GenerateKeyPair(s.h, new CK_MECHANISM(CKM_RSA_PKCS_KEY_PAIR_GEN), pub, priv)[1]));
    }

    public static long XGenerateKeyPairX(Object self, long hSession, String label, String a, String b, String c, long bits, int flag)
        throws PKCS11Exception {
        return XP11CryptGenerateKeyPairX(self, hSession, label, a, b, c, bits, flag);
    }

    private static long generate(long hSession, String label, long type, long length) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        long[] row = secretType(type);
        CK_ATTRIBUTE[] t = row[4] > 0 ? secretKey(label, row[2], new CK_ATTRIBUTE(CKA_VALUE_LEN, length > 0 ? length : row[4])) : secretKey(label, row[2]);
        return Handles.put(new Secret(s.p11().C_GenerateKey(s.h, new CK_MECHANISM(row[3]), t)));
    }

    public static long XP11CryptGenerateKeyX(Object self, long hSession, String label, String a, int b, String c, String d, long type, int flag)
        throws PKCS11Exception {
        return generate(hSession, label, type, 0);
    }

    public static long XGenerateKeyX(Object self, long hSession, String label, String a, int b, String c, String d, long type, int flag)
        throws PKCS11Exception {
        return generate(hSession, label, type, 0);
    }

    public static long P11GenerateSymKeyX(Object self, long hSession, String label, int type, int length) throws PKCS11Exception {
        return generate(hSession, label, type, length);
    }

    // Finding objects: by label, or by index in the token's order (GPKI_*); the last argument chooses
    // nothing here.

    private static long privateKey(long hSession, String label) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return Handles.put(new Key(s, found(s, template(RSA_PRIVATE_KEY, label))[0]));
    }

    public static long XP11CryptGetPrivateKeyX(Object self, long hSession, String label, int flag) throws PKCS11Exception {
        return privateKey(hSession, label);
    }

    public static long XGetPrivateKeyX(Object self, long hSession, String label, int flag) throws PKCS11Exception {
        return privateKey(hSession, label);
    }

    private static long publicKey(long hSession, String label) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return Handles.put(rsa(s, found(s, template(RSA_PUBLIC_KEY, label))[0]));
    }

    public static long XP11CryptGetPublicKeyX(Object self, long hSession, String label, int flag) throws PKCS11Exception {
        return publicKey(hSession, label);
    }

    public static long XGetPublicKeyX(Object self, long hSession, String label, int flag) throws PKCS11Exception {
        return publicKey(hSession, label);
    }

    /** A handle to the certificate of a token object, which P11DeleteObject then deletes alone. */
    private static long certificate(Token.Session s, long object) throws PKCS11Exception {
        Object c = cert(s, object);
        long h = Handles.put(c);
        READ.put(h, Map.entry(c, object));
        return h;
    }

    private static long certificate(long hSession, String label) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return certificate(s, found(s, template(CERTIFICATE, label))[0]);
    }

    public static long XP11CryptGetCertificateX(Object self, long hSession, String label, int flag) throws PKCS11Exception {
        return certificate(hSession, label);
    }

    public static long XGetCertificateX(Object self, long hSession, String label, int flag) throws PKCS11Exception {
        return certificate(hSession, label);
    }

    /** The secret key under the label, of the FS_ALGOR_* type unless 0 (001's nAlgor); the other arguments choose nothing here. */
    private static long secret(long hSession, String label, int algor) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return Handles.put(new Secret(found(s, secrets(label, algor))[0]));
    }

    public static long XP11CryptGetSymmetricKeyX(Object self, long hSession, String label, int a, int b) throws PKCS11Exception {
        return secret(hSession, label, 0);
    }

    public static long XP11CryptGetSymmetricKeyX(Object self, long hSession, String label, int a, int algor, int c) throws PKCS11Exception {
        return secret(hSession, label, algor);
    }

    public static long XP11CryptGetSymmetricKeyEx(Object self, long hSession, String label, int a, int b, int c) throws PKCS11Exception {
        return secret(hSession, label, 0);
    }

    public static long GPKI_XGetPrivateKeyX(Object self, long hSession, int index, int flag) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return Handles.put(new Key(s, nth(find(s, template(RSA_PRIVATE_KEY, null)), index)));
    }

    public static long GPKI_XGetCertificateX(Object self, long hSession, int index, int flag) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return certificate(s, nth(find(s, template(CERTIFICATE, null)), index));
    }

    // Writing, relabelling and deleting objects. The label is the third argument of the
    // X*WriteCertificate calls. P11WriteX509Cert and P11WriteP7Cert read the certificates of the file
    // one of their texts names (002's FilePath, 003's fileName), else of 001's Base64 or PEM text (the
    // second); P11Crypt_WritePFX reads 002's PKCS#12 bytes with the first text as password, else the
    // file a text names (001's pfxfile, 003's fileName) with the bytes as password. The label is the
    // first text that is neither the file nor the password. The type of P11DeleteObject is its third
    // argument (002, 003), as in P11ChangeObjLabel and P11SetObjExtractable.

    private static void write(Token.Session s, String label, CK_ATTRIBUTE... more) throws PKCS11Exception {
        List<CK_ATTRIBUTE> t = new ArrayList<>(List.of(new CK_ATTRIBUTE(CKA_TOKEN, true), label(label)));
        Collections.addAll(t, more);
        s.p11().C_CreateObject(s.h, t.toArray(new CK_ATTRIBUTE[0]));
    }

    private static void writeCert(Token.Session s, String label, X509Certificate c) throws Exception {
        write(s, label, new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE), new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
            new CK_ATTRIBUTE(CKA_SUBJECT, c.getSubjectX500Principal().getEncoded()), new CK_ATTRIBUTE(CKA_VALUE, c.getEncoded()));
    }

    private static void writeKey(Token.Session s, String label, RSAPrivateCrtKey k) throws PKCS11Exception {
        write(s, label, new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
            new CK_ATTRIBUTE(CKA_PRIVATE, true), CK_ATTRIBUTE.SIGN_TRUE, CK_ATTRIBUTE.DECRYPT_TRUE,
            new CK_ATTRIBUTE(CKA_MODULUS, k.getModulus()), new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, k.getPublicExponent()),
            new CK_ATTRIBUTE(CKA_PRIVATE_EXPONENT, k.getPrivateExponent()), new CK_ATTRIBUTE(CKA_PRIME_1, k.getPrimeP()),
            new CK_ATTRIBUTE(CKA_PRIME_2, k.getPrimeQ()), new CK_ATTRIBUTE(CKA_EXPONENT_1, k.getPrimeExponentP()),
            new CK_ATTRIBUTE(CKA_EXPONENT_2, k.getPrimeExponentQ()), new CK_ATTRIBUTE(CKA_COEFFICIENT, k.getCrtCoefficient()));
    }

    /** The certificates of DER, Base64 or PEM: one certificate, or those of a PKCS#7; code if there are none. */
    private static List<X509Certificate> certs(byte[] data, int code) {
        List<X509Certificate> out = new ArrayList<>();
        for (Object o : Objects.read(data, null)) if (o instanceof X509Certificate) out.add((X509Certificate) o);
        if (out.isEmpty()) throw new Fail(code);
        return out;
    }

    /** The index of the first text that names a readable file, or -1. */
    private static int file(String... texts) {
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null && new File(texts[i]).isFile() && new File(texts[i]).canRead()) return i;
        }
        return -1;
    }

    public static void XP11CryptWriteCertificateX(Object self, long hSession, long hCert, String label, String name, int flag) throws Exception {
        writeCert(Token.session(hSession), label, Handles.get(hCert, X509Certificate.class, FS_RTN_INVALID_CERT));
    }

    public static void XWriteCertificateX(Object self, long hSession, long hCert, String label, String name, int flag) throws Exception {
        XP11CryptWriteCertificateX(self, hSession, hCert, label, name, flag);
    }

    private static int writeCerts(long hSession, String a, String b, String c, int code) throws Exception {
        Token.Session s = Token.session(hSession);
        String[] t = {a, b, c};
        int f = file(t);
        for (X509Certificate x : certs(f < 0 ? b.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(Path.of(t[f])), code)) writeCert(s, t[f == 0 ? 1 : 0], x);
        return 0;
    }

    public static int P11WriteX509CertX(Object self, long hSession, String a, String b, String c, int flag) throws Exception {
        return writeCerts(hSession, a, b, c, FS_RTN_INVALID_CERT);
    }

    public static int P11WriteP7CertX(Object self, long hSession, String a, String b, String c, int flag) throws Exception {
        return writeCerts(hSession, a, b, c, FS_RTN_INVALID_PKCS7);
    }

    public static int P11Crypt_WritePFXX(Object self, long hSession, byte[] data, String a, String b, String c, int flag) throws Exception {
        Token.Session s = Token.session(hSession);
        String[] t = {a, b, c};
        boolean der = data.length > 1 && data[0] == 0x30 && data[1] < 0; // a SEQUENCE whose length takes more bytes
        int f = der ? 0 : Math.max(file(t), 0);
        List<Object> pfx = Objects.read(der ? data : Files.readAllBytes(Path.of(t[f])), null, der ? a : new String(data, StandardCharsets.UTF_8));
        if (pfx.isEmpty()) throw new Fail(FS_RTN_DECRYPT_ERROR);
        String label = t[f == 0 ? 1 : 0];
        // Each key with its own certificate, not the rest of its chain; where there is no key, the certificates.
        List<BigInteger> keys = pfx.stream().filter(o -> o instanceof RSAPrivateCrtKey).map(o -> ((RSAPrivateCrtKey) o).getModulus()).toList();
        for (Object o : pfx) {
            if (o instanceof RSAPrivateCrtKey) writeKey(s, label, (RSAPrivateCrtKey) o);
            else if (keys.isEmpty() || ((X509Certificate) o).getPublicKey() instanceof RSAPublicKey k && keys.contains(k.getModulus())) writeCert(s, label, (X509Certificate) o);
        }
        return 0;
    }

    public static int XP11CryptWritePrivateKeyX(Object self, long hSession, long hKey, String label, String cert, int bits) throws Exception {
        writeKey(Token.session(hSession), label, Handles.get(hKey, RSAPrivateCrtKey.class, FS_RTN_INVALID_KEY));
        return 0;
    }

    public static int XP11CryptWritePublicKeyX(Object self, long hSession, long hKey, String label, String subject, int bits) throws Exception {
        RSAPublicKey k = Handles.get(hKey, RSAPublicKey.class, FS_RTN_INVALID_KEY);
        write(Token.session(hSession), label, new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
            CK_ATTRIBUTE.VERIFY_TRUE, CK_ATTRIBUTE.ENCRYPT_TRUE, new CK_ATTRIBUTE(CKA_MODULUS, k.getModulus()),
            new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, k.getPublicExponent()));
        return 0;
    }

    /**
     * Deletes the token objects behind a handle: a token key's own, a certificate's that it was read
     * from, or those holding a certificate or a public key.
     */
    private static int delete(long hSession, long h) throws Exception {
        Token.Session s = Token.session(hSession);
        Object o = Handles.get(h);
        Map.Entry<Object, Long> read = READ.get(h);
        long[] all;
        if (o instanceof Key) all = new long[] {((Key) o).h};
        else if (o instanceof Secret) all = new long[] {((Secret) o).h};
        else if (read != null && read.getKey() == o) all = new long[] {read.getValue()};
        else if (o instanceof X509Certificate) all = found(s, new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE), new CK_ATTRIBUTE(CKA_VALUE, ((X509Certificate) o).getEncoded()));
        else if (o instanceof RSAPublicKey) all = found(s, new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY), new CK_ATTRIBUTE(CKA_MODULUS, ((RSAPublicKey) o).getModulus()));
        else throw new Fail(FS_RTN_INVALID_HANDLE);
        for (long object : all) s.p11().C_DestroyObject(s.h, object);
        return 0;
    }

    public static int XP11CryptDeleteKeyX(Object self, long hSession, long hKey) throws Exception {
        return delete(hSession, hKey);
    }

    public static int XDeleteKeyX(Object self, long hSession, long hKey) throws Exception {
        return delete(hSession, hKey);
    }

    public static int XP11DeleteObjectX(Object self, long hSession, long h) throws Exception {
        return delete(hSession, h);
    }

    public static int XDeleteObjectX(Object self, long hSession, long h) throws Exception {
        return delete(hSession, h);
    }

    /** Sets one attribute on every object of the type under the label. */
    private static int set(long hSession, String label, int type, CK_ATTRIBUTE a) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        for (long h : found(s, template(type, label))) s.p11().C_SetAttributeValue(s.h, h, new CK_ATTRIBUTE[] {a});
        return 0;
    }

    /** 001's third argument is nUsedBy, not the type: a non-zero one that names no type is refused rather than read as any. */
    public static int P11DeleteObjectX(Object self, long hSession, String label, int type, int a, int b) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        if (type != 0 && template(type, null).length == 0) throw new Fail(FS_RTN_INVALID_PARAM);
        for (long h : found(s, template(type, label))) s.p11().C_DestroyObject(s.h, h);
        return 0;
    }

    public static int P11ChangeObjLabelX(Object self, long hSession, String label, int type, String newLabel, int flag) throws PKCS11Exception {
        return set(hSession, label, type, label(newLabel));
    }

    public static int P11SetObjExtractableX(Object self, long hSession, String label, int type, boolean extractable) throws PKCS11Exception {
        return set(hSession, label, type, new CK_ATTRIBUTE(CKA_EXTRACTABLE, extractable));
    }

    // Signing and decrypting with a token key. 001's P11Sign hands its key as a Java-side handle and
    // the message as text; 002 and 003 name the key by label, then the FS_ALGOR_* hash (003's
    // hash_algor), the data and its flag, and so does P11SignByCertString (002 and 003), after the
    // certificate text; by that two-of-three rule 001's (message, p7cert, hKey, password) is read as
    // (label, certificates, hash, data). The data to decrypt is Base64 text after the key's label: a
    // String in 003, bytes in 002 and in 001 (short_sn, whose String signature is read as the label).

    private static TokenKey key(Object self, long hKey) {
        return Handles.get(Bridge.resolve(self, (int) hKey), TokenKey.class, FS_RTN_INVALID_KEY);
    }

    private static TokenKey key(long hSession, String label) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return new Key(s, found(s, template(RSA_PRIVATE_KEY, label))[0]);
    }

    /** The FS_ALGOR_* hash id (0 signs with SHA-256) of an FS_ALGOR_* or FSP11_MD5 / FSP11_SHA1 (0x100, 0x101) id. */
    private static int hash(long algor) {
        if (algor == 0x100 || algor == 0x101) algor -= 0xff;
        if (algor < 0 || algor > 6) throw new Fail(FS_RTN_INVALID_PARAM);
        return (int) algor;
    }

    private static String sign(TokenKey k, long algor, byte[] data) {
        return Base64.getEncoder().encodeToString(k.sign(Certs.rsa(hash(algor)), data));
    }

    public static String P11SignX(Object self, long hSession, String message, long hKey, byte[] password, int length, int algor) {
        return sign(key(self, hKey), algor, message.getBytes(StandardCharsets.UTF_8));
    }

    public static String P11SignX(Object self, long hSession, String label, long algor, byte[] data, int flag) throws PKCS11Exception {
        return sign(key(hSession, label), algor, data);
    }

    public static String FSP11SignX(Object self, long hSession, String message, long hKey, byte[] password, int length, int algor) {
        return P11SignX(self, hSession, message, hKey, password, length, algor);
    }

    public static String FSP11SignX(Object self, long hSession, String label, long algor, byte[] data, int flag) throws PKCS11Exception {
        return P11SignX(self, hSession, label, algor, data, flag);
    }

    /** A PKCS#7 signedData of the data with the certificates of the text, signed by the key under the one that matches it. */
    public static String P11SignByCertStringX(Object self, long hSession, String label, String certs, long algor, byte[] data, int flag)
        throws Exception {
        TokenKey k = key(hSession, label);
        return Base64.getEncoder().encodeToString(Pkcs7.sign(k, certs(certs.getBytes(StandardCharsets.UTF_8), FS_RTN_INVALID_CERT), data, hash(algor),
            FS_FLAG_CERT_ATTACHALL).getEncoded());
    }

    public static byte[] P11DecryptX(Object self, long hSession, String label, String data, int flag) throws PKCS11Exception {
        return key(hSession, label).decrypt(Objects.base64(data), true);
    }

    public static byte[] P11DecryptX(Object self, long hSession, String label, byte[] data, int flag) throws PKCS11Exception {
        return P11DecryptX(self, hSession, label, new String(data, StandardCharsets.US_ASCII), flag);
    }

    public static byte[] FSP11DecryptX(Object self, long hSession, String label, String data, int flag) throws PKCS11Exception {
        return P11DecryptX(self, hSession, label, data, flag);
    }

    public static byte[] FSP11DecryptX(Object self, long hSession, String label, byte[] data, int flag) throws PKCS11Exception {
        return P11DecryptX(self, hSession, label, data, flag);
    }

    // PINs: the JDK's wrapper has no C_SetPIN or C_InitPIN, so bridge.c calls them in the module.

    /** C_SetPIN(session, old, pin), or C_InitPIN(session, pin) when old is null, in the module at that path; answers the CKR. */
    private static native long pin(String module, long session, byte[] old, byte[] pin);

    private static int pin(long hSession, String old, String pin) throws Exception {
        Token.Session s = Token.session(hSession);
        long rv = pin(s.ctx.lib, s.h, old == null ? null : old.getBytes(StandardCharsets.UTF_8), pin.getBytes(StandardCharsets.UTF_8));
        if (rv != 0) throw new PKCS11Exception(rv, null);
        return 0;
    }

    /** Changes the user PIN from the old (second argument, 001's oldPin) to the new. */
    public static int P11ChangePINX(Object self, long hSession, String old, String pin, int flag) throws Exception {
        return pin(hSession, old, pin);
    }

    /** Sets the user PIN (third argument) from an SO session; the label is not needed for that. */
    public static int P11InitPIN(Object self, long hSession, String label, String pin, int flag) throws Exception {
        return pin(hSession, null, pin);
    }
}

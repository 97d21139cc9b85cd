/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): TokenSecrets natives.
 */
package com.fenmedor.crypto.stub;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Token secret keys and data objects, found by label. Every handle here is a session: the parts'
 * hCTX, hSession and session all name the session the caller opened.
 */
public final class TokenSecrets {
    private static final int FSP11_RTN_OBJECT_EXIST = 0x238d;
    private static final int FS_FLAG_MODE_CBC = 0x20, FS_FLAG_MODE_CBC_PAD = 0x40;

    private TokenSecrets() {}

    /** The key type of an FS_ALGOR_* algorithm or of an FSP11_*_SECRET_KEY_OBJECT type. */
    private static long keyType(int algor) {
        switch (algor) {
            case 1: case 0x14: return CKK_DES;
            case 0x15: return CKK_DES2;
            case 2: case 0x24: return CKK_DES3;
            case 5: case 0x26: return CKK_AES;
            default: throw new Fail(Objects.FS_RTN_INVALID_PARAM);
        }
    }

    /**
     * The mechanism that flags name: an FSP11_* mechanism (0x2AM: algorithm A, mode M), or else an
     * FS_FLAG_MODE_* mode of the key's own algorithm.
     */
    private static long mechanism(int flags, long keyType) {
        boolean fsp11 = (flags & 0x200) != 0;
        int alg = fsp11 ? flags & 0x70 : keyType == CKK_DES ? 0x10 : keyType == CKK_AES ? 0x40 : 0x20;
        int mode = fsp11 ? flags & 0xf : (flags & FS_FLAG_MODE_CBC_PAD) != 0 ? 2 : (flags & FS_FLAG_MODE_CBC) != 0 ? 1 : 0;
        if (mode > 2 || alg != 0x10 && alg != 0x20 && alg != 0x40) throw new Fail(Objects.FS_RTN_INVALID_PARAM);
        return (alg == 0x10 ? CKM_DES_ECB : alg == 0x20 ? CKM_DES3_ECB : CKM_AES_ECB) + new int[] {0, 1, 4}[mode];
    }

    /** What finds the object of that class (and key type, unless -1) under the label. */
    private static CK_ATTRIBUTE[] template(long cls, String label, long type) {
        CK_ATTRIBUTE[] t = {new CK_ATTRIBUTE(CKA_CLASS, cls), new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()), new CK_ATTRIBUTE(CKA_KEY_TYPE, type)};
        return type < 0 ? Arrays.copyOf(t, 2) : t;
    }

    /** The object under the label, or 0. */
    private static long find(Token.Session s, long cls, String label, long type) throws PKCS11Exception {
        long[] found = TokenObjects.find(s, template(cls, label, type));
        return found.length == 0 ? 0 : found[0];
    }

    private static long get(Token.Session s, long cls, String label, long type) throws PKCS11Exception {
        return TokenObjects.found(s, template(cls, label, type))[0];
    }

    /** A token secret key (of that value, unless null) that encrypts, decrypts, wraps and unwraps and can be read back. */
    private static CK_ATTRIBUTE[] secret(String label, long type, byte[] value) {
        CK_ATTRIBUTE[] t = {new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, type),
            new CK_ATTRIBUTE(CKA_TOKEN, true), new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()),
            CK_ATTRIBUTE.ENCRYPT_TRUE, CK_ATTRIBUTE.DECRYPT_TRUE, CK_ATTRIBUTE.WRAP_TRUE, CK_ATTRIBUTE.UNWRAP_TRUE,
            CK_ATTRIBUTE.EXTRACTABLE_TRUE, CK_ATTRIBUTE.SENSITIVE_FALSE, new CK_ATTRIBUTE(CKA_VALUE, value)};
        return value == null ? Arrays.copyOf(t, t.length - 1) : t;
    }

    /** The session, where no object of the class holds the label yet. */
    private static Token.Session free(long hSession, long cls, String label) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        if (find(s, cls, label, -1) != 0) throw new Fail(FSP11_RTN_OBJECT_EXIST);
        return s;
    }

    /** Encrypts or decrypts with the secret key under the label, in the mechanism that flags name. */
    private static byte[] crypt(long hSession, String label, int flags, int padding, byte[] iv, byte[] data, boolean encrypt) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        long key = get(s, CKO_SECRET_KEY, label, -1);
        long m = mechanism(flags, TokenObjects.attr(s, key, CKA_KEY_TYPE).getLong());
        // FS_FLAG_MODE_CBC_PAD as padding pads a CBC mode (PKCS#5).
        if ((padding & FS_FLAG_MODE_CBC_PAD) != 0 && (m == CKM_DES_CBC || m == CKM_DES3_CBC || m == CKM_AES_CBC)) m += 3;
        byte[] out = new byte[data.length + 16];
        int n;
        if (encrypt) {
            s.p11().C_EncryptInit(s.h, new CK_MECHANISM(m, iv), key);
            n = s.p11().C_Encrypt(s.h, 0, data, 0, data.length, 0, out, 0, out.length);
        } else {
            s.p11().C_DecryptInit(s.h, new CK_MECHANISM(m, iv), key);
            n = s.p11().C_Decrypt(s.h, 0, data, 0, data.length, 0, out, 0, out.length);
        }
        return Arrays.copyOf(out, n);
    }

    /** The CBC MAC: the last block of the CBC encryption of the data padded with zeros to whole blocks. */
    private static byte[] mac(long hSession, String label, byte[] iv, byte[] data) throws PKCS11Exception {
        int b = iv.length;
        byte[] c = crypt(hSession, label, FS_FLAG_MODE_CBC, 0, iv, Arrays.copyOf(data, (data.length + b - 1) / b * b), true);
        return Arrays.copyOfRange(c, c.length - b, c.length);
    }

    public static int P11WriteDataObjectX(Object self, long hSession, String label, int algor, byte[] data, int usedby) throws PKCS11Exception {
        Token.Session s = free(hSession, CKO_DATA, label);
        s.p11().C_CreateObject(s.h, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA), new CK_ATTRIBUTE(CKA_TOKEN, true),
            new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()), new CK_ATTRIBUTE(CKA_VALUE, data)});
        return 0;
    }

    public static byte[] P11ReadDataObjectX(Object self, long hSession, String label, int algor, int usedby) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return TokenObjects.attr(s, get(s, CKO_DATA, label, -1), CKA_VALUE).getByteArray();
    }

    /** The card's basic data item index (001's index, 002's nType): the data object "HCA basic data <index>". */
    public static byte[] P11HCAGetBasicDataX(Object self, long hSession, int index) throws PKCS11Exception {
        return P11ReadDataObjectX(self, hSession, "HCA basic data " + index, 0, 0);
    }

    public static byte[] P11GetRandomNumberX(Object self, long hSession, int length) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        byte[] r = new byte[length];
        s.p11().C_GenerateRandom(s.h, r);
        return r;
    }

    /** The algorithm is the third argument (001's algor), as FS_ALGOR_* or FSP11_*_SECRET_KEY_OBJECT. */
    public static int P11WriteSymKeyObjectX(Object self, long hSession, String label, int algor, byte[] key, int flags) throws PKCS11Exception {
        Token.Session s = free(hSession, CKO_SECRET_KEY, label);
        s.p11().C_CreateObject(s.h, secret(label, keyType(algor), key));
        return 0;
    }

    public static byte[] P11ReadSymKeyObjectX(Object self, long hSession, String label, int algor, int usedby) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return TokenObjects.attr(s, get(s, CKO_SECRET_KEY, label, keyType(algor)), CKA_VALUE).getByteArray();
    }

    /** Reads the key of the type in the last argument (001's filter, 003's keytype). */
    public static byte[] P11ReadSymKeyObjectExX(Object self, long hSession, String label, int algor, int usedby, int keyType) throws PKCS11Exception {
        return P11ReadSymKeyObjectX(self, hSession, label, keyType, usedby);
    }

    /**
     * 001 and 002 (003 below): the key by label, the mode flags in the fourth argument (001's
     * enc_flag), the data and then the IV (002's cryptData, InitVector); the handle is not used.
     */
    public static byte[] P11SymEncryptExX(Object self, long hSession, String label, long handle, int flags, byte[] data, byte[] iv, int vectorType) throws PKCS11Exception {
        return crypt(hSession, label, flags, 0, iv, data, true);
    }

    public static byte[] P11SymEncryptEx(Object self, int hSession, String label, int flags, int padding, byte[] iv, byte[] data, int result) throws PKCS11Exception {
        return crypt(hSession, label, flags, padding, iv, data, true);
    }

    public static byte[] P11SymEncrypt(Object self, int hSession, String label, int flags, byte[] iv, byte[] data, int result) throws PKCS11Exception {
        return crypt(hSession, label, flags, 0, iv, data, true);
    }

    /** 001 and 002: the mode flags, the data and then the IV (002's decryptData, InitVector). */
    public static byte[] P11SymDecryptX(Object self, long hSession, String label, int flags, byte[] data, byte[] iv, int vectorType) throws PKCS11Exception {
        return crypt(hSession, label, flags, 0, iv, data, false);
    }

    public static byte[] P11SymDecrypt(Object self, int hSession, String label, int flags, byte[] iv, byte[] data, int result) throws PKCS11Exception {
        return crypt(hSession, label, flags, 0, iv, data, false);
    }

    public static byte[] P11GenerateMACX(Object self, long hSession, String label, int usedby, byte[] data, byte[] iv, int flags, int algor) throws PKCS11Exception {
        return mac(hSession, label, iv, data);
    }

    public static byte[] P11GenerateMAC(Object self, int hSession, String label, int flags, byte[] iv, byte[] data, int length, int result) throws PKCS11Exception {
        return mac(hSession, label, iv, data);
    }

    /**
     * Wraps a key under the AES key labelled wrapLabel by AES key wrap with padding, the one way SoftHSM
     * both wraps and unwraps secret keys; the parts' mechanism arguments choose nothing here.
     */
    private static byte[] wrap(Token.Session s, String wrapLabel, long key) throws PKCS11Exception {
        return s.p11().C_WrapKey(s.h, new CK_MECHANISM(CKM_AES_KEY_WRAP_PAD), get(s, CKO_SECRET_KEY, wrapLabel, CKK_AES), key);
    }

    /** The key to wrap: in 001 hKey, its own int handle of a token secret key; in 002 the key labelled keyLabel (strKeyEncID). */
    public static byte[] P11WrapKeyX(Object self, long hSession, String wrapLabel, int hKey, String keyLabel, int keyType, int flags, long number) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        Object key = Handles.get(Bridge.resolve(self, hKey));
        return wrap(s, wrapLabel, key instanceof TokenObjects.Secret ? ((TokenObjects.Secret) key).h : get(s, CKO_SECRET_KEY, keyLabel, -1));
    }

    public static byte[] P11WrapKey(Object self, int hSession, String wrapLabel, int mechanism, String keyLabel, int keyType, int flags, long number) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return wrap(s, wrapLabel, get(s, CKO_SECRET_KEY, keyLabel, -1));
    }

    /**
     * Unwraps under the AES key labelled unwrapLabel a key of keyType (an FSP11_*_SECRET_KEY_OBJECT)
     * labelled keyLabel: the reading of 002 and 003, whose arguments agree; 001 passes the same kinds.
     */
    public static int P11UnWrapKeyX(Object self, long hSession, String unwrapLabel, int mechanism, byte[] wrapped, String keyLabel, int keyType, int flags, long number) throws PKCS11Exception {
        Token.Session s = free(hSession, CKO_SECRET_KEY, keyLabel);
        s.p11().C_UnwrapKey(s.h, new CK_MECHANISM(CKM_AES_KEY_WRAP_PAD), get(s, CKO_SECRET_KEY, unwrapLabel, CKK_AES), wrapped, secret(keyLabel, keyType(keyType), null));
        return 0;
    }
}

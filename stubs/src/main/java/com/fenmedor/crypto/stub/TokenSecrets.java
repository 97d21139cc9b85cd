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
public final class TokenSecrets implements Codes {
    private static final int FSP11_DATA_OBJECT = 0x10;

    private TokenSecrets() {}

    /**
     * The mechanism that flags name: an FSP11_* mechanism (0x2AM: algorithm A, mode M), or else an
     * FS_FLAG_MODE_* mode of the key's own algorithm.
     */
    private static long mechanism(int flags, long keyType) {
        boolean fsp11 = (flags & 0x200) != 0;
        int alg = fsp11 ? flags & 0x70 : keyType == CKK_DES ? 0x10 : keyType == CKK_AES ? 0x40 : 0x20;
        int mode = fsp11 ? flags & 0xf : (flags & FS_FLAG_MODE_CBC_PAD) != 0 ? 2 : (flags & FS_FLAG_MODE_CBC) != 0 ? 1 : 0;
        if (mode > 2 || alg != 0x10 && alg != 0x20 && alg != 0x40) throw new Fail(FS_RTN_INVALID_PARAM);
        return (alg == 0x10 ? CKM_DES_ECB : alg == 0x20 ? CKM_DES3_ECB : CKM_AES_ECB) + new int[] {0, 1, 4}[mode];
    }

    /** The secret key under the label, of any type. */
    private static long key(Token.Session s, String label) throws PKCS11Exception {
        return TokenObjects.found(s, TokenObjects.secrets(label, 0))[0];
    }

    /** The session, where the template finds no object yet. */
    private static Token.Session free(long hSession, CK_ATTRIBUTE[] t) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        if (TokenObjects.find(s, t).length != 0) throw new Fail(FSP11_RTN_OBJECT_EXIST);
        return s;
    }

    /** Encrypts or decrypts with the secret key under the label, in the mechanism that flags name. */
    private static byte[] crypt(long hSession, String label, int flags, int padding, byte[] iv, byte[] data, boolean encrypt) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        long key = key(s, label);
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
        if (iv == null) throw new Fail(FS_RTN_INVALID_PARAM);
        int b = iv.length;
        byte[] c = crypt(hSession, label, FS_FLAG_MODE_CBC, 0, iv, Arrays.copyOf(data, (data.length + b - 1) / b * b), true);
        return Arrays.copyOfRange(c, c.length - b, c.length);
    }

    public static int P11WriteDataObjectX(Object self, long hSession, String label, int algor, byte[] data, int usedby) throws PKCS11Exception {
        Token.Session s = free(hSession, TokenObjects.template(FSP11_DATA_OBJECT, label));
        s.p11().C_CreateObject(s.h, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA), new CK_ATTRIBUTE(CKA_TOKEN, true),
            new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()), new CK_ATTRIBUTE(CKA_VALUE, data)});
        return 0;
    }

    public static byte[] P11ReadDataObjectX(Object self, long hSession, String label, int algor, int usedby) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        // An empty value comes back as null, which getByteArray refuses.
        byte[] v = (byte[]) TokenObjects.attr(s, TokenObjects.found(s, TokenObjects.template(FSP11_DATA_OBJECT, label))[0], CKA_VALUE).pValue;
        return v == null ? new byte[0] : v;
    }

    /** The card's basic data item index: the data object "HCA basic data <index>". */
    public static byte[] P11HCAGetBasicDataX(Object self, long hSession, int index) throws PKCS11Exception {
        return P11ReadDataObjectX(self, hSession, "HCA basic data " + index, 0, 0);
    }

    public static byte[] P11GetRandomNumberX(Object self, long hSession, int length) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        if (length < 0) throw new Fail(FS_RTN_INVALID_PARAM);
        byte[] r = new byte[length];
        s.p11().C_GenerateRandom(s.h, r);
        return r;
    }

    /** The algorithm is the third argument (001's algor), as FS_ALGOR_* or FSP11_*_SECRET_KEY_OBJECT. */
    public static int P11WriteSymKeyObjectX(Object self, long hSession, String label, int algor, byte[] key, int flags) throws PKCS11Exception {
        Token.Session s = free(hSession, TokenObjects.secrets(label, 0));
        s.p11().C_CreateObject(s.h, TokenObjects.secretKey(label, TokenObjects.secretType(algor)[2], new CK_ATTRIBUTE(CKA_VALUE, key)));
        return 0;
    }

    public static byte[] P11ReadSymKeyObjectX(Object self, long hSession, String label, int algor, int usedby) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return TokenObjects.attr(s, TokenObjects.found(s, TokenObjects.template(TokenObjects.secretType(algor)[0], label))[0], CKA_VALUE).getByteArray();
    }

    /** Reads the key of the type in the last argument (001's filter, 003's keytype) unless 0, else in the third (001's algor). */
    public static byte[] P11ReadSymKeyObjectExX(Object self, long hSession, String label, int algor, int usedby, int keyType) throws PKCS11Exception {
        return P11ReadSymKeyObjectX(self, hSession, label, keyType != 0 ? keyType : algor, usedby);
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

    /** MACs the first length bytes (003's data_len) where they are fewer than the data. */
    public static byte[] P11GenerateMAC(Object self, int hSession, String label, int flags, byte[] iv, byte[] data, int length, int result) throws PKCS11Exception {
        return mac(hSession, label, iv, length > 0 && length < data.length ? Arrays.copyOf(data, length) : data);
    }

    /**
     * Wraps a key under the key labelled wrapLabel by AES key wrap with padding, the one way SoftHSM
     * both wraps and unwraps secret keys; the parts' mechanism arguments choose nothing here.
     */
    private static byte[] wrap(Token.Session s, String wrapLabel, long key) throws PKCS11Exception {
        return s.p11().C_WrapKey(s.h, new CK_MECHANISM(CKM_AES_KEY_WRAP_PAD), key(s, wrapLabel), key);
    }

    /** The key to wrap: the key labelled keyLabel (002's strKeyEncID) if there is one, else 001's hKey, its own int handle of a token secret key. */
    public static byte[] P11WrapKeyX(Object self, long hSession, String wrapLabel, int hKey, String keyLabel, int keyType, int flags, long number) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        long[] found = keyLabel == null ? new long[0] : TokenObjects.find(s, TokenObjects.secrets(keyLabel, 0));
        Object key = Handles.get(Bridge.resolve(self, hKey));
        if (found.length == 0 && !(key instanceof TokenObjects.Secret)) throw new Fail(FSP11_RTN_OBJECT_NOT_EXIST);
        return wrap(s, wrapLabel, found.length > 0 ? found[0] : ((TokenObjects.Secret) key).h);
    }

    public static byte[] P11WrapKey(Object self, int hSession, String wrapLabel, int mechanism, String keyLabel, int keyType, int flags, long number) throws PKCS11Exception {
        Token.Session s = Token.session(hSession);
        return wrap(s, wrapLabel, key(s, keyLabel));
    }

    /**
     * Unwraps under the key labelled unwrapLabel a key of keyType (an FSP11_*_SECRET_KEY_OBJECT)
     * labelled keyLabel: the reading of 002 and 003, whose arguments agree; 001 passes the same kinds.
     */
    public static int P11UnWrapKeyX(Object self, long hSession, String unwrapLabel, int mechanism, byte[] wrapped, String keyLabel, int keyType, int flags, long number) throws PKCS11Exception {
        Token.Session s = free(hSession, TokenObjects.secrets(keyLabel, 0));
        s.p11().C_UnwrapKey(s.h, new CK_MECHANISM(CKM_AES_KEY_WRAP_PAD), key(s, unwrapLabel), wrapped, TokenObjects.secretKey(keyLabel, TokenObjects.secretType(keyType)[2]));
        return 0;
    }
}

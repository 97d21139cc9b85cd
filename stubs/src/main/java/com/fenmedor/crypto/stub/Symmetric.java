/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): Symmetric natives.
 * DES, 3DES and AES keys in software, and encryption and decryption with them in steps.
 */
package com.fenmedor.crypto.stub;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Symmetric implements Codes {
    public static final int FS_ALGOR_DES = 1, FS_ALGOR_3DES = 2, FS_ALGOR_AES256 = 5;
    public static final int FS_PAD_NOPAD = 4, FS_PAD_ZERO = 8;

    private Symmetric() {}

    /** A software key; from an Init to its Final also the encryption or decryption under way. */
    static final class Key {
        final String alg;
        final byte[] bytes;
        byte[] iv;
        int mode;
        Cipher cipher;

        Key(String alg, byte[] bytes) {
            this.alg = alg;
            this.bytes = bytes;
        }
    }

    /**
     * The key form of XGenerateKey: 001 (pP11, label, key, keylength, hAlgor), 002 (pKey, KeyLabel,
     * keyMSALgorithm, nDesKeyLength, flag), 003 (session, label, algorithm_id, oid, bits). Read as: the
     * bytes are the key (fresh ones where none are given), as 001 names them, though 002 and 003 name
     * them an algorithm, since a caller encrypts under its own key; of the two ints the one that is an FS_ALGOR_*
     * (1, 2 or 5) names the algorithm, the other the length, in bytes or, above 32, in bits. The key
     * lives in software, so the handle and the label take no part.
     */
    public static long XGenerateKeyX(Object self, int p, String label, byte[] key, int x, int y) {
        int alg = y == FS_ALGOR_DES || y == FS_ALGOR_3DES || y == FS_ALGOR_AES256 ? y : x, n = alg == y ? x : y;
        if (n > 32) n /= 8;
        if (alg != FS_ALGOR_DES && alg != FS_ALGOR_3DES && alg != FS_ALGOR_AES256) throw new Fail(FS_RTN_INVALID_PARAM);
        if (key == null || key.length == 0) {
            key = new byte[fits(alg, n) ? n : alg == FS_ALGOR_DES ? 8 : alg == FS_ALGOR_3DES ? 24 : 32];
            new SecureRandom().nextBytes(key);
        } else {
            key = Arrays.copyOf(key, fits(alg, n) && n < key.length ? n : key.length);
        }
        if (!fits(alg, key.length)) throw new Fail(FS_RTN_INVALID_KEY);
        if (alg == FS_ALGOR_3DES && key.length == 16) {
            // Two-key 3DES is K1 K2 K1.
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        return Handles.put(new Key(alg == FS_ALGOR_DES ? "DES" : alg == FS_ALGOR_3DES ? "DESede" : "AES", key));
    }

    private static boolean fits(int alg, int n) {
        return alg == FS_ALGOR_DES ? n == 8 : n == 16 || n == 24 || alg == FS_ALGOR_AES256 && n == 32;
    }

    /** 001 (release 2,5,13) passes XEncryptUpdate and the others a flag where 002 passes buffer sizes. */
    private static boolean flagged(Object self) {
        return Bridge.part(self) == 1;
    }

    private static Key start(Key k, int mode, byte[] iv) {
        if (iv != null && iv.length > 0 && iv.length != (k.alg.equals("AES") ? 16 : 8)) throw new Fail(FS_RTN_INVALID_PARAM);
        k.mode = mode;
        k.iv = iv;
        k.cipher = null;
        return k;
    }

    /** 001 and 002: the key itself carries the encryption; answers 0. */
    public static int XEncryptInitX(Object self, long hKey, byte[] iv) {
        start(Handles.get(hKey, Key.class, FS_RTN_INVALID_HANDLE), Cipher.ENCRYPT_MODE, iv);
        return 0;
    }

    public static int XDecryptInitX(Object self, long hKey, byte[] iv) {
        start(Handles.get(hKey, Key.class, FS_RTN_INVALID_HANDLE), Cipher.DECRYPT_MODE, iv);
        return 0;
    }

    /** 003: answers a context, the ctx of XEncryptUpdate and XEncryptFinal, freed by the Final. */
    public static long XEncryptInit(Object self, int hKey, byte[] iv) {
        Key k = Handles.get(hKey, Key.class, FS_RTN_INVALID_HANDLE);
        return Handles.put(start(new Key(k.alg, k.bytes), Cipher.ENCRYPT_MODE, iv));
    }

    public static long XDecryptInit(Object self, int hKey, byte[] iv) {
        Key k = Handles.get(hKey, Key.class, FS_RTN_INVALID_HANDLE);
        return Handles.put(start(new Key(k.alg, k.bytes), Cipher.DECRYPT_MODE, iv));
    }

    /**
     * 001 (hKey, indata, indata_length, flag, outdata, outlen), 002 (lpKey, pbData, nSizeOfBuffer,
     * nSizeOfData, pbBuffer, nSizeOfCryText): both answer the bytes written at the start of the output.
     */
    public static long XEncryptUpdateX(Object self, long h, byte[] in, int a, int b, byte[] out, int c) throws GeneralSecurityException {
        return flagged(self) ? update(h, Cipher.ENCRYPT_MODE, in, 0, a, out, 0, c, b) : update(h, Cipher.ENCRYPT_MODE, in, 0, b, out, 0, c, 0);
    }

    /** 002's order: (lpKey, pbBuffer, nSizeOfBuffer, nSizeOfCryText, pbData, nSizeOfData). */
    public static long XDecryptUpdateX(Object self, long h, byte[] in, int a, int b, byte[] out, int c) throws GeneralSecurityException {
        return flagged(self) ? update(h, Cipher.DECRYPT_MODE, in, 0, a, out, 0, c, b) : update(h, Cipher.DECRYPT_MODE, in, 0, b, out, 0, c, 0);
    }

    /** 001 (hKey, outdata, flag), 002 (lpKey, pbBuffer, nSizeOfBuffer). */
    public static long XEncryptFinalX(Object self, long h, byte[] out, int n) throws GeneralSecurityException {
        return flagged(self) ? finish(h, Cipher.ENCRYPT_MODE, out, 0, out.length, n) : finish(h, Cipher.ENCRYPT_MODE, out, 0, n, 0);
    }

    public static long XDecryptFinalX(Object self, long h, byte[] out, int n) throws GeneralSecurityException {
        return flagged(self) ? finish(h, Cipher.DECRYPT_MODE, out, 0, out.length, n) : finish(h, Cipher.DECRYPT_MODE, out, 0, n, 0);
    }

    /** 003: (ctx, input, its offset, its length, output, its offset). */
    public static long XEncryptUpdate(Object self, int ctx, byte[] in, int off, int n, byte[] out, int at) throws GeneralSecurityException {
        return update(ctx, Cipher.ENCRYPT_MODE, in, off, n, out, at, out.length - at, 0);
    }

    public static long XDecryptUpdate(Object self, int ctx, byte[] in, int off, int n, byte[] out, int at) throws GeneralSecurityException {
        return update(ctx, Cipher.DECRYPT_MODE, in, off, n, out, at, out.length - at, 0);
    }

    public static long XEncryptFinal(Object self, int ctx, byte[] out, int at) throws GeneralSecurityException {
        long w = finish(ctx, Cipher.ENCRYPT_MODE, out, at, out.length - at, 0);
        Handles.free(ctx);
        return w;
    }

    public static long XDecryptFinal(Object self, int ctx, byte[] out, int at) throws GeneralSecurityException {
        long w = finish(ctx, Cipher.DECRYPT_MODE, out, at, out.length - at, 0);
        Handles.free(ctx);
        return w;
    }

    /**
     * The cipher of a started key, made at its first step: CBC where the flag names FS_FLAG_MODE_CBC
     * (unpadded unless FS_PAD_ZERO, as on the token) or FS_FLAG_MODE_CBC_PAD, which need an IV; else ECB
     * where the flag says so or no IV was given, else CBC. Padding otherwise PKCS#5 unless FS_PAD_NOPAD
     * or FS_PAD_ZERO.
     */
    private static Cipher cipher(Key k, int mode, int flag) throws GeneralSecurityException {
        if (k.mode != mode) throw new Fail(FS_RTN_INVALID_PARAM);
        if (k.cipher == null) {
            int cbc = flag & (FS_FLAG_MODE_CBC | FS_FLAG_MODE_CBC_PAD);
            boolean noIv = k.iv == null || k.iv.length == 0;
            if (cbc != 0 && noIv) throw new Fail(FS_RTN_INVALID_PARAM);
            boolean ecb = cbc == 0 && (noIv || (flag & FS_FLAG_MODE_ECB) != 0);
            String pad = (flag & FS_PAD_NOPAD) != 0 ? "NoPadding" : (flag & FS_PAD_ZERO) != 0 ? "ZeroBytePadding"
                : cbc == FS_FLAG_MODE_CBC ? "NoPadding" : "PKCS5Padding";
            Cipher c = Cipher.getInstance(k.alg + (ecb ? "/ECB/" : "/CBC/") + pad, Certs.BC);
            SecretKeySpec s = new SecretKeySpec(k.bytes, k.alg);
            if (ecb) c.init(mode, s);
            else c.init(mode, s, new IvParameterSpec(k.iv));
            k.cipher = c;
        }
        return k.cipher;
    }

    /** Room for at most n bytes of output in out at at; an offset outside out leaves it too small. */
    private static byte[] space(byte[] out, int at, int n) {
        if (at < 0 || at > out.length) throw new Fail(FS_RTN_BUFFER_TOO_SMALL);
        return new byte[Math.max(0, Math.min(n, out.length - at))];
    }

    /** Runs n bytes of in from off; writes at most room bytes into out at at; answers how many. */
    private static long update(long h, int mode, byte[] in, int off, int n, byte[] out, int at, int room, int flag) throws GeneralSecurityException {
        if (off < 0 || n < 0 || n > in.length - off) throw new Fail(FS_RTN_INVALID_PARAM);
        Cipher c = cipher(Handles.get(h, Key.class, FS_RTN_INVALID_HANDLE), mode, flag);
        byte[] t = space(out, at, room);
        try {
            int w = c.update(in, off, n, t, 0);
            System.arraycopy(t, 0, out, at, w);
            return w;
        } catch (ShortBufferException e) {
            throw new Fail(FS_RTN_BUFFER_TOO_SMALL);
        }
    }

    private static long finish(long h, int mode, byte[] out, int at, int room, int flag) throws GeneralSecurityException {
        Key k = Handles.get(h, Key.class, FS_RTN_INVALID_HANDLE);
        byte[] t = space(out, at, room);
        int w;
        try {
            w = cipher(k, mode, flag).doFinal(t, 0);
        } catch (ShortBufferException e) {
            throw new Fail(FS_RTN_BUFFER_TOO_SMALL);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            k.mode = 0;
            throw new Fail(mode == Cipher.ENCRYPT_MODE ? FS_RTN_ENCRYPT_ERROR : FS_RTN_DECRYPT_ERROR);
        }
        System.arraycopy(t, 0, out, at, w);
        k.mode = 0;
        return w;
    }
}

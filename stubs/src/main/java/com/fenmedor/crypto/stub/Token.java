/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): the PKCS#11 natives.
 * The module the caller names in Init (SoftHSM2 in the tests) does the token work, reached through
 * the JDK's sun.security.pkcs11.wrapper.
 */
package com.fenmedor.crypto.stub;

import java.lang.reflect.Method;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class Token implements Codes {
    /** PKCS#11's CKR_* codes in their order; FSP11_RTN_* follow it from 0x2329 on. */
    private static final long[] CKR = {
        0x1, 0x2, 0x3, 0x5, 0x6, 0x7, 0x8, 0x9, 0xA, 0x10, 0x11, 0x12, 0x13, 0x20, 0x21, 0x30, 0x31,
        0x32, 0x40, 0x41, 0x50, 0x51, 0x54, 0x60, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6A, 0x70, 0x71, 0x82, 0x90, 0x91, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xB0, 0xB1, 0xB3, 0xB4,
        0xB5, 0xB6, 0xB7, 0xB8, 0xC0, 0xC1, 0xD0, 0xD1, 0xE0, 0xE1, 0xE2, 0xF0, 0xF1, 0xF2, 0x100,
        0x101, 0x102, 0x103, 0x104, 0x105, 0x110, 0x112, 0x113, 0x114, 0x115, 0x120, 0x121, 0x150,
        0x160, 0x170, 0x180, 0x190, 0x191, 0x1A0, 0x1A1, 0x80000000L};

    private Token() {}

    /** A started PKCS#11 module, the path it was loaded from and the slot chosen in it. */
    public static final class Ctx {
        final PKCS11 p11;
        final String lib;
        int slot;

        Ctx(PKCS11 p11, String lib) {
            this.p11 = p11;
            this.lib = lib;
        }

        /** The id of the chosen slot among those that hold a token. */
        public long slotId() throws PKCS11Exception {
            long[] slots = p11.C_GetSlotList(true);
            if (slot >= slots.length) throw new Fail(FSP11_RTN_SLOT_ID_INVALID);
            return slots[slot];
        }
    }

    /** An open session; pin collects a login built in steps. */
    public static final class Session {
        public final Ctx ctx;
        public final long h;
        StringBuilder pin;

        Session(Ctx ctx, long h) {
            this.ctx = ctx;
            this.h = h;
        }

        public PKCS11 p11() {
            return ctx.p11;
        }
    }

    /** A synchronizer from XP11SyncMutex or XP11SyncCriticalSection, for a module started for threads. */
    static final class Sync {}

    /** A PKCS#11 failure as its FSP11_RTN_* code. */
    public static Fail fail(PKCS11Exception e) {
        for (int i = 0; i < CKR.length; i++) {
            if (CKR[i] == e.getErrorCode()) return new Fail(0x2329 + i);
        }
        return new Fail(FSP11_RTN_UNKNOW_ERROR);
    }

    /** The context of a context handle, or of a session handle. */
    public static Ctx ctx(long h) {
        Object o = Handles.get(h);
        if (o instanceof Session) return ((Session) o).ctx;
        if (o instanceof Ctx) return (Ctx) o;
        throw new Fail(FSP11_RTN_LIBRARY_NOT_LOAD);
    }

    public static Session session(long h) {
        return Handles.get(h, Session.class, FS_RTN_INVALID_HANDLE);
    }

    private static long start(String lib, long flags) {
        PKCS11 p11;
        try {
            p11 = PKCS11.getInstance(lib, "C_GetFunctionList", null, true);
        } catch (Exception e) {
            throw new Fail(FSP11_RTN_LOAD_LIBRARY_FAIL);
        }
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        args.flags = flags;
        try {
            // The wrapper keeps one instance per module and does not offer its C_Initialize, so a
            // module ended by Final is started again through it here.
            Method init = PKCS11.class.getDeclaredMethod("C_Initialize", Object.class);
            init.setAccessible(true);
            init.invoke(p11, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (!(e.getCause() instanceof PKCS11Exception)) throw new Fail(FSP11_RTN_LOAD_LIBRARY_FAIL);
            PKCS11Exception p = (PKCS11Exception) e.getCause();
            if (p.getErrorCode() != PKCS11Exception.CKR_CRYPTOKI_ALREADY_INITIALIZED) throw fail(p);
        } catch (ReflectiveOperationException e) {
            throw new Fail(FSP11_RTN_LOAD_LIBRARY_FAIL);
        }
        Ctx ctx = new Ctx(p11, lib);
        return Handles.put(ctx);
    }

    public static long XP11InitX(Object self, String lib) {
        return start(lib, 0);
    }

    public static long XP11MTInitX(Object self, String lib) {
        return start(lib, PKCS11Constants.CKF_OS_LOCKING_OK);
    }

    public static long XP11InitExX(Object self, String lib, long hSynchronizer) {
        Handles.get(hSynchronizer, Sync.class, FS_RTN_INVALID_HANDLE);
        return start(lib, PKCS11Constants.CKF_OS_LOCKING_OK);
    }

    public static long XP11SyncCriticalSectionX(Object self) {
        return Handles.put(new Sync());
    }

    public static long XP11SyncMutexX(Object self) {
        return Handles.put(new Sync());
    }

    public static int XP11FinalX(Object self, long hCtx) throws PKCS11Exception {
        Ctx ctx = Handles.get(hCtx, Ctx.class, FS_RTN_INVALID_HANDLE);
        Handles.free(hCtx);
        ctx.p11.C_Finalize(null);
        return 0;
    }

    public static long XP11OpenSessionX(Object self, long hCtx) throws PKCS11Exception {
        Ctx ctx = ctx(hCtx);
        long slot = ctx.slotId();
        boolean login = (ctx.p11.C_GetTokenInfo(slot).flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0;
        long h = ctx.p11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
        Bridge.setField(self, "iLoginRequired", login ? 1 : 0);
        return Handles.put(new Session(ctx, h));
    }

    public static int XP11CloseSessionX(Object self, long hSession) throws PKCS11Exception {
        Session s = session(hSession);
        Handles.free(hSession);
        s.p11().C_CloseSession(s.h);
        return 0;
    }

    /** Chooses the slot by its index among the slots with a token; the handle is a context or a session. */
    public static int XP11SetCurrentSlotX(Object self, long h, int slot) throws PKCS11Exception {
        Ctx ctx = ctx(h);
        if (slot < 0 || slot >= ctx.p11.C_GetSlotList(true).length) throw new Fail(FSP11_RTN_SLOT_ID_INVALID);
        ctx.slot = slot;
        return 0;
    }

    public static int XSetCurrentSlotX(Object self, long h, int slot) throws PKCS11Exception {
        return XP11SetCurrentSlotX(self, h, slot);
    }

    public static String XP11GetTokenSNX(Object self, long hCtx) throws PKCS11Exception {
        Ctx ctx = ctx(hCtx);
        return new String(ctx.p11.C_GetTokenInfo(ctx.slotId()).serialNumber).trim();
    }

    private static int login(long hSession, long user, String pin) throws PKCS11Exception {
        Session s = session(hSession);
        s.p11().C_Login(s.h, user, pin.toCharArray());
        return 0;
    }

    public static int XP11LoginX(Object self, long hSession, String pin) throws PKCS11Exception {
        return login(hSession, PKCS11Constants.CKU_USER, pin);
    }

    public static int LoginX(Object self, long hSession, String pin) throws PKCS11Exception {
        return login(hSession, PKCS11Constants.CKU_USER, pin);
    }

    public static int XP11Login_SOX(Object self, long hSession, String pin) throws PKCS11Exception {
        return login(hSession, PKCS11Constants.CKU_SO, pin);
    }

    /** Logs the user in with the PIN, the third argument in 001 and 002; the others are not the token's. */
    public static int XP11BankLoginX(Object self, long hSession, String first, String pin, String last) throws PKCS11Exception {
        return login(hSession, PKCS11Constants.CKU_USER, pin);
    }

    public static int XP11LoginInitX(Object self, long hSession) {
        session(hSession).pin = new StringBuilder();
        return 0;
    }

    public static int LoginInitX(Object self, long hSession) {
        return XP11LoginInitX(self, hSession);
    }

    public static int XP11LoginUpdateX(Object self, long hSession, String part) {
        Session s = session(hSession);
        if (s.pin == null) throw new Fail(FSP11_RTN_OPERATION_NOT_INITIALIZED);
        s.pin.append(part);
        return 0;
    }

    public static int LoginUpdateX(Object self, long hSession, String part) {
        return XP11LoginUpdateX(self, hSession, part);
    }

    public static int XP11LoginFinalX(Object self, long hSession) throws PKCS11Exception {
        Session s = session(hSession);
        if (s.pin == null) throw new Fail(FSP11_RTN_OPERATION_NOT_INITIALIZED);
        String pin = s.pin.toString();
        s.pin = null;
        return login(hSession, PKCS11Constants.CKU_USER, pin);
    }

    public static int LoginFinalX(Object self, long hSession) throws PKCS11Exception {
        return XP11LoginFinalX(self, hSession);
    }

    public static int XP11LogoutX(Object self, long hSession) throws PKCS11Exception {
        Session s = session(hSession);
        s.p11().C_Logout(s.h);
        return 0;
    }

    public static int LogoutX(Object self, long hSession) throws PKCS11Exception {
        return XP11LogoutX(self, hSession);
    }
}

/*
 * Checks how FSP11Crypt starts and stops the module, opens sessions, picks slots and logs in and
 * out. The test token is built once for the class, and each test starts and ends its own objects.
 * Several objects share one module through a reference count. Once an object has been started one
 * way, another start method is refused with a RuntimeException. Login is tested in several forms:
 * plain, counted (_RC), multi-part, the Bank form and the SO form.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start and stop the library, sessions and slots, log in and out. */
public class TokenStartTest {
    @BeforeClass
    public static void token() throws Exception {
        TestToken.make();
    }

    @Test
    public void initIsSharedByReferenceCount() {
        FSP11Crypt a = new FSP11Crypt();
        FSP11Crypt b = new FSP11Crypt();
        a.Init(TestToken.LIB);
        b.P11Init(TestToken.LIB);
        // The copy is made while a is started, and holds a reference of its own.
        FSP11Crypt copy = new FSP11Crypt(a);
        try {
            // b was already started with P11Init, so P11MTInit on it must throw.
            b.P11MTInit(TestToken.LIB);
            fail("a second method must be refused");
        } catch (RuntimeException expected) {
        }
        a.Final();
        a.Final();
        b.P11Final();
        // The copy holds its own reference, and a second Final took no other's: its session opens.
        int s = copy.OpenSession();
        assertNotEquals(0, s);
        assertEquals(0, copy.GetErrorCode());
        // With the module still running, the token reports a serial number that is not empty.
        assertTrue(copy.P11GetTokenSN().length() > 0);
        copy.Final();
        // The last reference ended the module: the session opened on it is gone.
        assertNotEquals(0, copy.XP11Login(s, TestToken.PIN));
    }

    @Test
    public void startsForThreadsWithASynchronizer() {
        FSP11Crypt a = new FSP11Crypt();
        FSP11Crypt b = new FSP11Crypt();
        // One sync handle from a is passed to both InitEx calls.
        int sync = a.XP11SyncMutex();
        a.P11InitEx(TestToken.LIB, sync);
        b.P11InitEx(TestToken.LIB, sync);
        try {
            // b was started with P11InitEx, so the plain Init is refused.
            b.Init(TestToken.LIB);
            fail("a second method must be refused");
        } catch (RuntimeException expected) {
        }
        int s = b.P11OpenSession();
        assertNotEquals(0, s);
        b.P11CloseSession(s);
        a.P11Final();
        b.P11Final();
        FSP11Crypt c = new FSP11Crypt();
        c.P11MTInit(TestToken.LIB);
        assertEquals(0, c.P11SetCurrentSlot(0));
        // Slot 5 is rejected with a nonzero result and SLOT_ID_INVALID, while slot 0 is accepted.
        assertNotEquals(0, c.SetCurrentSlot(5));
        assertEquals(FSP11Crypt.FSP11_RTN_SLOT_ID_INVALID, c.GetErrorCode());
        int critical = c.XP11SyncCriticalSection();
        // The critical-section handle is expected to be nonzero.
        assertNotEquals(0, critical);
        c.Final();
    }

    @Test
    public void logsInAndOut() {
        FSP11Crypt c = new FSP11Crypt();
        c.Init(TestToken.LIB);
        int s = c.P11OpenSession();
        // This token reports that a login is required, as 1.
        assertEquals(1, c.P11LoginRequired());
        assertEquals(0, c.XSetCurrentSlot(s, 0));
        // A wrong PIN is both returned and kept for GetErrorCode.
        assertEquals(FSP11Crypt.FSP11_RTN_PIN_INCORRECT, c.XP11Login(s, "000000"));
        assertEquals(FSP11Crypt.FSP11_RTN_PIN_INCORRECT, c.GetErrorCode());
        assertEquals(0, c.Login(s, TestToken.PIN));
        assertEquals(0, c.XP11Logout(s));
        // A failed first login counts for nothing: the next one reaches the token.
        assertEquals(FSP11Crypt.FSP11_RTN_PIN_INCORRECT, c.XP11Login_RC(s, "000000"));
        assertEquals(0, c.XP11Login_RC(s, TestToken.PIN));
        // Nested: only the first login and the last logout reach the token.
        assertEquals(0, c.XP11Login_RC(s, "wrong"));
        assertEquals(0, c.XP11Logout_RC(s));
        // After one of the two counted logouts, the session is still logged in.
        assertEquals(FSP11Crypt.FSP11_RTN_USER_ALREADY_LOGGED_IN, c.XP11Login(s, TestToken.PIN));
        assertEquals(0, c.XP11Logout_RC(s));
        assertEquals(0, c.LoginInit(s));
        // The PIN is sent in two pieces, its first three characters and then the rest, and is
        // checked only at LoginFinal.
        assertEquals(0, c.LoginUpdate(s, TestToken.PIN.substring(0, 3)));
        assertEquals(0, c.XP11LoginUpdate(s, TestToken.PIN.substring(3)));
        assertEquals(0, c.XP11LoginFinal(s));
        assertEquals(0, c.Logout(s));
        assertEquals(0, c.XP11LoginInit(s));
        // With no update after LoginInit, LoginFinal sees an empty PIN and fails as incorrect.
        assertEquals(FSP11Crypt.FSP11_RTN_PIN_INCORRECT, c.LoginFinal(s));
        // Only the middle argument carries the PIN here; the outer strings do not stop the login.
        assertEquals(0, c.XP11BankLogin(s, "x", TestToken.PIN, "y"));
        assertEquals(0, c.XP11Logout(s));
        // The SO login takes the separate SO PIN.
        assertEquals(0, c.XP11Login_SO(s, TestToken.SO_PIN));
        assertEquals(0, c.XP11Logout(s));
        c.CloseSession(s);
        c.Final();
    }
}

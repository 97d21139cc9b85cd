package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** In 001 and 002, P11Reference shares one session among its holders; the slot by session. */
public class P11ReferenceTest {
    @Test
    public void sharesOneSessionAndClosesItWithTheLast() throws Exception {
        TestToken.make();
        FSP11Crypt c = new FSP11Crypt();
        c.Init(TestToken.LIB);
        P11Reference ref = new P11Reference(c);
        assertEquals(0, ref.openSession());
        assertEquals(0, ref.openSession());
        assertEquals(2, ref.getSessionCount());
        assertEquals(FSP11Crypt.FSP11_RTN_PIN_INCORRECT, ref.login("000000"));
        assertEquals(0, ref.login(TestToken.PIN));
        assertEquals(0, ref.getErrorCode());
        ref.closeSession();
        // The shared session is still open: logging in again finds the user there.
        assertEquals(FSP11Crypt.FSP11_RTN_USER_ALREADY_LOGGED_IN, ref.login(TestToken.PIN));
        ref.closeSession();
        assertEquals(0, ref.getSessionCount());
        int s = c.P11OpenSession();
        assertEquals(0, c.XP11SetCurrentSlot(s, 0));
        assertNotEquals(0, c.XP11SetCurrentSlot(s, 9));
        assertEquals(FSP11Crypt.FSP11_RTN_SLOT_ID_INVALID, c.GetErrorCode());
        c.CloseSession(s);
        c.Final();
    }
}

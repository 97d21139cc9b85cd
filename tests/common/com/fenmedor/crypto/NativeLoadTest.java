package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The class starts by the part's own loading code, and the native answers its version. */
public class NativeLoadTest {
    @Test
    public void loadsAndAnswersVersion() {
        new FSP11Crypt();
        assertEquals("2,5,13,202", FSP11Crypt.GetNativeVersion());
    }
}

/*
 * Loads a store from a temporary directory holding the CA certificate as ca.der. It checks one
 * user certificate at two given times: it passes at Pki.day(20) and is expired at Pki.day(40).
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** In 002: a store loaded from a directory; XVerifyCertChain checks at the time given. */
public class ChainTimeTest {
    @Test
    public void checksAtTheTimeGiven() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int ca = TestCerts.ca(c), user = TestCerts.user(c, 2, -1, 30);
        Path dir = Files.createTempDirectory("store");
        // The directory is registered first because deleteOnExit removes in reverse order of
        // registration, so ca.der is gone before its directory is deleted.
        dir.toFile().deleteOnExit();
        Files.write(dir.resolve("ca.der"), c.XEncodeObject(ca, FSP11Crypt.FS_TYPE_CERTIFICATE, 0)).toFile().deleteOnExit();
        int store = c.XLoadStore(null, dir.toString());
        assertEquals(0, c.XVerifyCertChain(user, store, 1, (int) (Pki.day(20).getTime() / 1000)));
        assertEquals(FSP11Crypt.FS_RTN_CERT_EXPIRED, c.XVerifyCertChain(user, store, 1, (int) (Pki.day(40).getTime() / 1000)));
    }
}

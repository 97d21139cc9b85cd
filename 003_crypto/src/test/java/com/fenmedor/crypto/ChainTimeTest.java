/*
 * Checks one user certificate against a store of the CA at two given times. It then builds a CRL
 * with three revoked serials and reads the first entry after sorting in each of two modes.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In 003: the native XCRLSortRevoked; XVerifyCertChain checks at the time given. */
public class ChainTimeTest {
    @Test
    public void checksAtTheTimeGiven() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int ca = TestCerts.ca(c), user = TestCerts.user(c, 2, -1, 30);
        int store = c.XLoadStore(Pki.file(c.XEncodeObject(ca, FSP11Crypt.FS_TYPE_CERTIFICATE, 0)), null);
        assertEquals(0, c.XVerifyCertChain(user, store, 1, (int) (Pki.day(20).getTime() / 1000)));
        assertEquals(FSP11Crypt.FS_RTN_CERT_EXPIRED, c.XVerifyCertChain(user, store, 1, (int) (Pki.day(40).getTime() / 1000)));
    }

    @Test
    public void sortsRevokedEntries() {
        FSP11Crypt c = new FSP11Crypt();
        int h = c.XCRLCreate();
        for (String s : new String[] {"5", "1A", "3"}) c.XCRLAddRevoked(h, s, "250101000000Z", 0);
        assertEquals(0, c.XCRLSortRevoked(h, 0));
        // With 0 the first entry is "3", which neither plain string order puts first ("1A"
        // ascending, "5" descending); read as hex the serials are 5, 26 and 3, and 3 is least.
        assertEquals("3", ((Object[]) c.XCRLGetRevokedInfo(h, 0))[0]);
        assertEquals(0, c.XCRLSortRevoked(h, 1));
        // Mode 1 puts "1A" first.
        assertEquals("1A", ((Object[]) c.XCRLGetRevokedInfo(h, 0))[0]);
    }
}

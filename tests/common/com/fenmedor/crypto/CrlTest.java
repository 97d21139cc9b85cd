/*
 * Builds a CRL field by field through the library, signs it with the CA's key and reads it back
 * after a Base64 round trip. Then it checks how revocation lookups and setters react to wrong
 * input, with GetErrorCode telling the failure when a getter returns null or 0.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Build, sign, write, read and search a CRL. */
public class CrlTest {
    @Test
    public void buildsSignsAndReadsACrl() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        // Serial 0x1f is 31, read back below as the hex text "1F".
        int ca = TestCerts.ca(c), user = TestCerts.user(c, 0x1f, -1, 30);
        int h = c.XCRLCreate();
        assertEquals(0, c.XCRLSetIssuer(h, "CN=Other"));
        // The second call replaces the name set by the first, since the issuer read back is CA_DN.
        assertEquals(0, c.XCRLSetIssuer(h, ca));
        assertEquals(0, c.XCRLSetLastUpdate(h, "250301000000Z"));
        // A 12-digit UTCTime and a 14-digit GeneralizedTime are both accepted and read back
        // unchanged.
        assertEquals(0, c.XCRLSetNextUpdate(h, "20510301000000Z"));
        assertEquals(0, c.XCRLSetCRLNumber(h, new byte[] {1, 2}, false));
        assertEquals(0, c.XCRLSetAuthorityKeyIdentifier(h, new Object[] {new byte[] {9, 8}, "CN=Root", new byte[] {7}}, false));
        assertEquals(0, c.XCRLAddRevoked(h, "ABC123", "250201000000Z", 1));
        // A revoked entry can be named by hex serial text or by a certificate handle, whose serial
        // is then taken.
        assertEquals(0, c.XCRLAddRevoked(h, user, "250202000000Z", 6));
        assertEquals(0, c.XSignObject(h, Pki.key(c, TestCerts.CA), FSP11Crypt.FS_ALGOR_MD5));
        // Signing twice is accepted; the readback shows the CRL keeps the fields set before
        // signing.
        assertEquals(0, c.XSignObject(h, Pki.key(c, TestCerts.CA), FSP11Crypt.FS_ALGOR_SHA1));
        byte[] b64 = c.XEncodeObject(h, FSP11Crypt.FS_TYPE_CRL, FSP11Crypt.FS_FLAG_BASE64_ENCODE);
        int r = c.XDecodeObject(FSP11Crypt.FS_TYPE_CRL, b64, FSP11Crypt.FS_FLAG_BASE64_DECODE);
        assertEquals(TestCerts.CA_DN, c.XCRLGetIssuer(r, 0));
        assertEquals("250301000000Z", c.XCRLGetLastUpdate(r, 0));
        assertEquals("20510301000000Z", c.XCRLGetNextUpdate(r, 0));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) c.XCRLGetCRLNumber(r));
        assertArrayEquals(new Object[] {new byte[] {9, 8}, "CN=Root", new byte[] {7}}, (Object[]) c.XCRLGetAuthorityKeyIdentifier(r));
        assertEquals(2, c.XCRLRevokedCount(r));
        // Index 1 is the second entry added, the user's, with its serial as upper-case hex.
        assertArrayEquals(new Object[] {"1F", "250202000000Z", 6}, (Object[]) c.XCRLGetRevokedInfo(r, 1));
        // Serial lookup ignores case: "abc123" finds "ABC123" and gives its reason, 1.
        assertEquals(1, c.XCRLRevoked(r, "abc123"));
        assertEquals(6, c.XCRLRevoked(r, user));
        // An unlisted serial gives null while the error code stays 0, so null here is not a
        // failure.
        assertNull(c.XCRLRevoked(r, "1E"));
        assertEquals(0, c.GetErrorCode());
    }

    @Test
    public void refusesWhatItCannotTake() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int ca = TestCerts.ca(c), crl = TestCerts.crl(c, ca, -1, 7, "5", 0);
        // Reason 0 comes back as 0, not null, so a listed entry with reason 0 is still told apart
        // from an absent one.
        assertEquals(0, c.XCRLRevoked(crl, "5"));
        // Same serial, another issuer: not this CRL's.
        assertNull(c.XCRLRevoked(crl, TestCerts.cert(c, "CN=U", "CN=Else", TestCerts.USER.getPrivate(), 5, -1, 1)));
        // The CRL has one entry, at index 0, so index 1 is out of range.
        assertNull(c.XCRLGetRevokedInfo(crl, 1));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.GetErrorCode());
        // Entries cannot be added once the CRL is signed.
        assertEquals(FSP11Crypt.FS_RTN_INVALID_CRL, c.XCRLAddRevoked(crl, "6", TestCerts.time(0), 0));
        int h = c.XCRLCreate();
        assertEquals(FSP11Crypt.FS_RTN_INVALID_PARAM, c.XCRLSetLastUpdate(h, "2025-03-01"));
        assertEquals(0, c.XCRLRevokedCount(h));
        // A CRL with no fields set cannot be signed.
        assertEquals(FSP11Crypt.FS_RTN_INVALID_CRL, c.XSignObject(h, Pki.key(c, TestCerts.CA), 0));
        assertNull(c.XCRLGetCRLNumber(h));
        assertEquals(FSP11Crypt.FS_RTN_OBJ_NOT_FOUND, c.GetErrorCode());
        // A certificate handle is not a CRL; the count is still 0, so only the error code tells
        // this from an empty CRL.
        assertEquals(0, c.XCRLRevokedCount(ca));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_CRL, c.GetErrorCode());
    }
}

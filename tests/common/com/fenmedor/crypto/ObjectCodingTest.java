/*
 * Decodes a fixed certificate from Base64 and DER, encodes it back and checks the bytes match the
 * JDK's decoding. It also checks that freed handles and bad input give 0 or null with the matching
 * error code, and tests the Encode/Decode Base64 helpers.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** Objects in and out, Base64. */
public class ObjectCodingTest {
    /**
     * Kept as one unbroken line: the library's Base64 output is expected to equal it character for
     * character.
     */
    static final String CERT = "MIICBjCCAW+gAwIBAgIUGj72Rs9v5Eag54rlkfGSiPJp/cgwDQYJKoZIhvcNAQELBQAwFTETMBEGA1UEAwwKSm9iIFR3ZWx2ZTAeFw0yNjEyMTcxMDQ0MzFaFw0zNjEyMTQxMDQ0MzFaMBUxEzARBgNVBAMMCkpvYiBUd2VsdmUwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAOMGupO5tJ9mT4JbzCWnSl9N871bI8WjhlgRB3ZEymLC8Bz5jWTMhzVqWUnOW8ljh7m/cCGPuNrB8XLFGMZ856T2dOVJYEDm6n7R8V5yOyMdxxTNTNzCJNAZT1sKdHOGjzJXxI39nqXipn4qnLbphFny4M3sIAtTHDC4Rbu7PAoZAgMBAAGjUzBRMB0GA1UdDgQWBBTYS5rUm3QzU1sFHWK3sfTm7mPnNDAfBgNVHSMEGDAWgBTYS5rUm3QzU1sFHWK3sfTm7mPnNDAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4GBAFuJjs9gxoAwJMksA7/QZdGewPidJUeZGgRglRzvBuzDUdgJkstgwW79KoW59do+U6QW4indVJ/lY09osRxEocOehokZer/+MCJ7GCKcozQQpliD70cdMqUuhXbudPuHtfXfft5NB32kl1srx/XO/dO0u8m4akCOz1zUXC2mm41w";

    @Test
    public void certificateGoesInAndOutAsDerAndBase64() {
        FSP11Crypt c = new FSP11Crypt();
        byte[] der = Base64.getDecoder().decode(CERT);
        int h = c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, CERT.getBytes(StandardCharsets.US_ASCII), FSP11Crypt.FS_FLAG_BASE64_DECODE);
        assertNotEquals(0, h);
        // Flags 0 give plain DER, equal to what the JDK's Base64 decoder makes of CERT.
        assertArrayEquals(der, c.XEncodeObject(h, FSP11Crypt.FS_TYPE_CERTIFICATE, 0));
        byte[] text = c.XEncodeObject(h, FSP11Crypt.FS_TYPE_CERTIFICATE, FSP11Crypt.FS_FLAG_BASE64_ENCODE);
        assertEquals(CERT, new String(text, StandardCharsets.US_ASCII));
        // After XFreeHandle the int no longer names an object.
        c.XFreeHandle(h);
        assertNull(c.XEncodeObject(h, FSP11Crypt.FS_TYPE_CERTIFICATE, 0));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_HANDLE, c.GetErrorCode());
    }

    @Test
    public void badInputGivesItsCode() {
        FSP11Crypt c = new FSP11Crypt();
        // Three bytes are no DER certificate: the handle is 0 and the error is INVALID_CERT.
        assertEquals(0, c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, new byte[] {1, 2, 3}, 0));
        assertEquals(FSP11Crypt.FS_RTN_INVALID_CERT, c.GetErrorCode());
        // '@' is outside the Base64 alphabet, so the Base64 error is reported rather than a
        // certificate error.
        assertEquals(0, c.XDecodeObject(FSP11Crypt.FS_TYPE_CERTIFICATE, "@@@".getBytes(), FSP11Crypt.FS_FLAG_BASE64_DECODE));
        assertEquals(FSP11Crypt.FS_RTN_BASE64_ERROR, c.GetErrorCode());
        assertNull(c.Decode("%%%", null));
        assertEquals(FSP11Crypt.FS_RTN_BASE64_ERROR, c.GetErrorCode());
    }

    @Test
    public void base64EncodesAndDecodes() {
        FSP11Crypt c = new FSP11Crypt();
        // "hi" is two bytes, so it becomes three characters plus one '=' pad.
        assertEquals("aGk=", c.Encode("hi", null));
        // Three bytes fill one four-character group exactly, so no padding is added.
        assertEquals("AQID", c.Encode(new byte[] {1, 2, 3}, null));
        assertArrayEquals(new byte[] {1, 2, 3}, c.Decode("AQID", null));
    }
}

/*
 * Makes a certificate for a fresh key, signs it with that same key, and packs both into a PFX with
 * password pw. It reads them back as handles through PFX_XGetPrivateKeyX and PFX_XGetCertificateX,
 * both from raw bytes and from base64 text with the BASE64_DECODE flag.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.KeyPair;
import java.util.Base64;

import org.junit.Test;

/** 002's public PFX_XGet...X calls answer native handles. */
public class PfxTest {
    @Test
    public void readsPfxIntoNativeHandles() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        KeyPair p = Pki.rsa();
        int key = Pki.key(c, p), cert = CertificateTest.cert(c, key, "CN=Pfx", 0);
        c.XSignObject(cert, key, FSP11Crypt.FS_ALGOR_SHA1);
        byte[] pfx = Pki.pfx(p.getPrivate(), CertificateTest.jdk(c, cert));
        assertNotEquals(0, c.PFX_XGetPrivateKeyX(pfx, "pw", 0, 0));
        assertNotEquals(0, c.PFX_XGetCertificateX(Base64.getEncoder().encode(pfx), "pw", 0, FSP11Crypt.FS_FLAG_BASE64_DECODE));
        // The PFX holds the one certificate given to Pki.pfx, so asking with 1 in the third place
        // returns 0 and sets OBJ_NOT_FOUND.
        assertEquals(0, c.PFX_XGetCertificateX(pfx, "pw", 1, 0));
        assertEquals(FSP11Crypt.FS_RTN_OBJ_NOT_FOUND, c.GetErrorCode());
    }
}

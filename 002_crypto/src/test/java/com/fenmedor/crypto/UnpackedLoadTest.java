package com.fenmedor.crypto;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** 002's library is unpacked from the class path into the temp folder and loaded. */
public class UnpackedLoadTest {
    @Test
    public void unpacksAndLoads() {
        new FSP11Crypt();
        assertTrue(FSP11Crypt.isLoad);
        String[] unpacked = new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("libfsp11cryptjni"));
        assertTrue(unpacked.length > 0);
    }
}

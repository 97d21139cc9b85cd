package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** readPassword reads a line from standard input where there is no console. */
public class ReadPasswordTest {
    @Test
    public void readsALine() {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("s3cret\nnext\n".getBytes()));
        try {
            assertEquals("s3cret", FSP11Crypt.readPassword());
            assertEquals("next", FSP11Crypt.readPassword());
        } finally {
            System.setIn(in);
        }
    }
}

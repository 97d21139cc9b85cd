/*
 * Checks that TrySocketConnect tells a listening port apart from a closed port and from a host
 * that does not resolve. It also checks the hex and MAC string helpers.
 */
package com.fenmedor.crypto;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

/** Utilities. */
public class UtilitiesTest {
    @Test
    public void socketConnectsOnlyWhereSomeoneListens() throws Exception {
        FSP11Crypt c = new FSP11Crypt();
        int port;
        // Port 0 lets the system choose a free port, which is only listening inside this block.
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
            assertEquals(0, c.TrySocketConnect("127.0.0.1", port, 2));
        }
        // The server socket is closed by now, so the same port refuses the connection.
        assertEquals(FSP11Crypt.FS_RTN_SOCKET_CONNECT_ERROR, c.TrySocketConnect("127.0.0.1", port, 2));
        // The .invalid domain never resolves, so the error is about the host, not the connection.
        assertEquals(FSP11Crypt.FS_RTN_SOCKET_UNKNOWN_HOST, c.TrySocketConnect("no-such-host.invalid", port, 2));
    }

    @Test
    public void hexAndMac() throws Exception {
        // Each byte becomes two lowercase digits: 0→00, -1→ff, 10→0a, and -100 (156 unsigned)→9c.
        assertEquals("00ff0a9c", FSP11Crypt.toHexString(new byte[] {0, -1, 10, -100}));
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) i;
        // 3DES K1|K2|K1 over the key, zero IV: the last two bytes are 4f49.
        assertEquals("4F49", FSP11Crypt.getStrMAC(key));
    }
}

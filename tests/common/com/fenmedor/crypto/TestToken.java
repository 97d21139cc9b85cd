package com.fenmedor.crypto;

import java.io.File;
import java.nio.file.Files;

/**
 * A fresh SoftHSM2 token under target/, made once for each test run: SOFTHSM2_CONF (set by the
 * build) names the conf written here, whose token folder lies beside it.
 */
public final class TestToken {
    public static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String PIN = "123456";
    public static final String SO_PIN = "654321";
    private static boolean made;

    private TestToken() {}

    public static synchronized void make() throws Exception {
        if (made) return;
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        File dir = new File(conf.getParentFile(), "tokens");
        run("rm", "-rf", dir.getPath());
        dir.mkdirs();
        Files.writeString(conf.toPath(), "directories.tokendir = " + dir.getAbsolutePath() + "\nobjectstore.backend = file\n");
        run("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", PIN, "--so-pin", SO_PIN);
        made = true;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command));
    }

    /** A started library with a session open and the user logged in; answers the session. */
    public static int open(FSP11Crypt c) throws Exception {
        make();
        c.Init(LIB);
        int session = c.P11OpenSession();
        c.XP11Login(session, PIN);
        return session;
    }
}

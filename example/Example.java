import com.fenmedor.crypto.FSP11Crypt;

/**
 * Loads a part, prints the native version, starts the PKCS#11 module, opens a session, logs in
 * and prints the token's serial. Arguments: the module's path and the user PIN.
 */
public class Example {
    public static void main(String[] args) {
        System.out.println("native version: " + FSP11Crypt.GetNativeVersion());
        FSP11Crypt crypt = new FSP11Crypt();
        crypt.Init(args[0]);
        int session = crypt.P11OpenSession();
        if (session == 0) {
            System.out.println("no session: error " + crypt.GetErrorCode());
        } else if (crypt.XP11Login(session, args[1]) != 0) {
            System.out.println("login failed: error " + crypt.GetErrorCode());
        } else {
            System.out.println("token serial: " + crypt.P11GetTokenSN());
            crypt.XP11Logout(session);
        }
        if (session != 0) crypt.P11CloseSession(session);
        crypt.Final();
    }
}

/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): the version, objects in
 * and out of the object table (DER or Base64), Base64 itself and the small utilities.
 */
package com.fenmedor.crypto.stub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;

public final class Objects implements Codes {
    public static final int FS_TYPE_CERTIFICATE = 1, FS_TYPE_CERTREQUEST = 2, FS_TYPE_CRL = 3, FS_TYPE_PKCS7 = 4,
        FS_TYPE_SIGNERINFO = 5, FS_TYPE_PRIVATEKEY = 6, FS_TYPE_PUBLICKEY = 7;

    /** The newest Version of the three parts, since this stand-in serves them all. */
    private static final String VERSION = "2,5,13,202";
    private static final Pattern PEM = Pattern.compile("-----BEGIN [^-]*-----([^-]*)-----END");
    private static final AlgorithmIdentifier RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
    /** The reader of standard input, which reads ahead, and the stream it reads. */
    private static BufferedReader stdin;
    private static InputStream stdinFrom;

    private Objects() {}

    public static String GetNativeVersion(Object cls) {
        return VERSION;
    }

    public static byte[] base64(String s) {
        try {
            return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Fail(FS_RTN_BASE64_ERROR);
        }
    }

    /** The FS_RTN_INVALID_* code of an object of the FS_TYPE_* type that cannot be read or written. */
    private static int invalid(int type) {
        switch (type) {
        case FS_TYPE_CERTIFICATE: return FS_RTN_INVALID_CERT;
        case FS_TYPE_CERTREQUEST: return FS_RTN_INVALID_CERTREQ;
        case FS_TYPE_CRL: return FS_RTN_INVALID_CRL;
        case FS_TYPE_PKCS7: case FS_TYPE_SIGNERINFO: return FS_RTN_INVALID_PKCS7;
        case FS_TYPE_PRIVATEKEY: case FS_TYPE_PUBLICKEY: return FS_RTN_INVALID_KEY;
        default: return FS_RTN_INVALID_PARAM;
        }
    }

    /** Reads an object of the type from DER; password opens an encrypted private key. */
    public static Object decode(int type, byte[] der, byte[] password) {
        try {
            switch (type) {
            case FS_TYPE_CERTIFICATE:
                return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            case FS_TYPE_CERTREQUEST:
                return new PKCS10CertificationRequest(der);
            case FS_TYPE_CRL:
                return CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
            case FS_TYPE_PKCS7:
                return new CMSSignedData(der);
            case FS_TYPE_SIGNERINFO:
                return SignerInfo.getInstance(der);
            case FS_TYPE_PRIVATEKEY:
                if (password != null && password.length > 0) {
                    PKCS8EncryptedPrivateKeyInfo e = new PKCS8EncryptedPrivateKeyInfo(der);
                    try {
                        der = e.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(Certs.BC)
                            .build(new String(password, StandardCharsets.UTF_8).toCharArray())).getEncoded();
                    } catch (Exception x) {
                        throw new Fail(FS_RTN_DECRYPT_ERROR);
                    }
                }
                // OpenSSL 3 writes an RSA key's DER as PKCS#1 RSAPrivateKey, whose second field is the modulus.
                if (ASN1Sequence.getInstance(der).getObjectAt(1) instanceof ASN1Integer) der = new PrivateKeyInfo(RSA, RSAPrivateKey.getInstance(der)).getEncoded();
                return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            case FS_TYPE_PUBLICKEY:
                return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            default:
                throw new Fail(FS_RTN_INVALID_PARAM);
            }
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail(invalid(type));
        }
    }

    /**
     * The certificates, CRLs and private keys in PEM (any mix), Base64 or DER data: one object; a
     * PKCS#7's certificates and CRLs, then the PKCS#7 itself; else what also, where given, makes of the
     * data (a caller's other kind, null where it is not one); or an encrypted key or a PKCS#12's keys and
     * certificates (each key's whole chain) that one of the passwords opens. Empty where there are none.
     */
    public static List<Object> read(byte[] data, Function<byte[], Object> also, String... passwords) {
        List<Object> out = new ArrayList<>();
        String t = new String(data, StandardCharsets.ISO_8859_1);
        Matcher m = PEM.matcher(t);
        while (m.find()) out.addAll(read(m.group(1).getBytes(StandardCharsets.ISO_8859_1), also, passwords));
        if (t.contains("-----BEGIN")) return out;
        try {
            if (t.matches("[A-Za-z0-9+/=\\s]+")) data = base64(t);
            for (int type : new int[] {FS_TYPE_PKCS7, FS_TYPE_CERTIFICATE, FS_TYPE_CRL, FS_TYPE_PRIVATEKEY}) {
                try {
                    Object o = decode(type, data, null);
                    if (o instanceof CMSSignedData) {
                        for (X509CertificateHolder h : ((CMSSignedData) o).getCertificates().getMatches(null)) out.add(decode(FS_TYPE_CERTIFICATE, h.getEncoded(), null));
                        for (X509CRLHolder h : ((CMSSignedData) o).getCRLs().getMatches(null)) out.add(decode(FS_TYPE_CRL, h.getEncoded(), null));
                    }
                    out.add(o);
                    return out;
                } catch (Fail e) {
                    // not of this type: the next is tried
                }
            }
            Object o = also == null ? null : also.apply(data);
            if (o != null) {
                out.add(o);
                return out;
            }
        } catch (Fail | IOException e) {
            return out;
        }
        for (String p : passwords) {
            if (p == null) continue;
            try {
                out.add(decode(FS_TYPE_PRIVATEKEY, data, p.getBytes(StandardCharsets.UTF_8)));
                return out;
            } catch (Fail e) {
                // not an encrypted key, or not its password
            }
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(data), p.toCharArray());
                for (String a : Collections.list(ks.aliases())) {
                    if (ks.isKeyEntry(a)) out.add(ks.getKey(a, p.toCharArray()));
                    Certificate[] chain = ks.getCertificateChain(a);
                    Collections.addAll(out, chain == null ? new Certificate[] {ks.getCertificate(a)} : chain);
                }
                return out;
            } catch (Exception e) {
                // not a PKCS#12, or not its password
            }
        }
        return out;
    }

    /** Writes an object of the table as DER; password encrypts a private key. */
    public static byte[] encode(Object o, int type, byte[] password) throws Exception {
        if (type == FS_TYPE_CERTIFICATE && o instanceof X509Certificate) return ((X509Certificate) o).getEncoded();
        if (type == FS_TYPE_CERTREQUEST && o instanceof PKCS10CertificationRequest) return ((PKCS10CertificationRequest) o).getEncoded();
        if (type == FS_TYPE_CRL && o instanceof X509CRL) return ((X509CRL) o).getEncoded();
        if (type == FS_TYPE_PKCS7 && o instanceof CMSSignedData) return ((CMSSignedData) o).getEncoded("DER");
        if (type == FS_TYPE_SIGNERINFO && o instanceof SignerInfo) return ((SignerInfo) o).getEncoded("DER");
        if (type == FS_TYPE_PUBLICKEY && o instanceof PublicKey) return ((PublicKey) o).getEncoded();
        if (type == FS_TYPE_PRIVATEKEY && o instanceof PrivateKey) {
            if (password == null || password.length == 0) return ((PrivateKey) o).getEncoded();
            OutputEncryptor enc = new JceOpenSSLPKCS8EncryptorBuilder(org.bouncycastle.openssl.PKCS8Generator.AES_256_CBC)
                .setProvider(Certs.BC).setPassword(new String(password, StandardCharsets.UTF_8).toCharArray()).build();
            return new JcaPKCS8EncryptedPrivateKeyInfoBuilder((PrivateKey) o).build(enc).getEncoded();
        }
        throw new Fail(o == null ? FS_RTN_INVALID_HANDLE : invalid(type));
    }

    public static long XDecodeObjectX(Object self, int type, byte[] data, int flag, byte[] password) {
        if (data == null) throw new Fail(FS_RTN_INVALID_PARAM);
        if ((flag & FS_FLAG_BASE64_DECODE) != 0) data = base64(new String(data, StandardCharsets.US_ASCII));
        return Handles.put(decode(type, data, password));
    }

    public static long XDecodeObjectX(Object self, int type, byte[] data, int flag) {
        return XDecodeObjectX(self, type, data, flag, null);
    }

    public static byte[] XEncodeObjectX(Object self, long h, int type, int flag, byte[] password) throws Exception {
        byte[] der = encode(Handles.get(h), type, password);
        return (flag & FS_FLAG_BASE64_ENCODE) == 0 ? der : Base64.getEncoder().encode(der);
    }

    public static byte[] XEncodeObjectX(Object self, long h, int type, int flag) throws Exception {
        return XEncodeObjectX(self, h, type, flag, null);
    }

    public static void XFreeHandleX(Object self, long h) {
        Handles.free(h);
    }

    /** Base64 of the bytes; the second argument, naming an encoder library, has one choice here. */
    public static String Encode(Object self, byte[] data, String lib) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Base64 of the text's UTF-8 bytes. */
    public static String Encode(Object self, String data, String lib) {
        return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] Decode(Object self, String data, String lib) {
        return base64(data);
    }

    /** 0 when a TCP connection to host and port opens within timeout seconds. */
    public static int TrySocketConnect(Object self, String host, int port, int timeout) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeout * 1000);
            return 0;
        } catch (UnknownHostException e) {
            throw new Fail(FS_RTN_SOCKET_UNKNOWN_HOST);
        } catch (IOException | IllegalArgumentException e) {
            throw new Fail(FS_RTN_SOCKET_CONNECT_ERROR);
        }
    }

    /** A line from the console without echo, or from standard input where there is no console, through one reader. */
    public static synchronized String readPassword(Object cls) throws IOException {
        Console c = System.console();
        if (c != null) {
            char[] p = c.readPassword();
            return p == null ? null : new String(p);
        }
        if (stdin == null || stdinFrom != System.in) stdin = new BufferedReader(new InputStreamReader(stdinFrom = System.in));
        return stdin.readLine();
    }
}

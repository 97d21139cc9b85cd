/*
 * Java binding to a native PKCS#11, certificate, CRL and PKCS#7 library that ships as a shared
 * object inside the jar. Class initialization copies that library to the temp directory, loads it,
 * and rejects a native build whose four-part version is older than this class. Native pointers
 * never reach callers: wrappers convert each pointer to a small int id through a static map with
 * PutHandle, and convert ids back with GetHandle before each native call. All instances share one
 * reference-counted native context per library path, so an Init method must come before session or
 * slot calls, and each successful Init needs its own Final.
 */
package com.fenmedor.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance holds its own context pointer and signer pointers. The id map, the per-library
 * contexts and the login counter are static, so they are shared by every instance.
 */
public class FSP11Crypt {
  public static Hashtable hcaToken;
  private int ErrorCode;
  private String strSignerInfo, strSignerCert;
  /**
   * Native context pointer copied from the shared TokenReference for p11lib. It is 0 until an Init
   * method succeeds and 0 again after Final. It goes straight to native calls without passing
   * through the id map.
   */
  private long pCTX = 0;
  private long pObjectListArray = 0;
  private int ObjectListCount = 0;
  /**
   * Raw native pointers, not ids from handleMap, so finalize releases them directly with
   * XFreeHandleX.
   */
  private long hSignerCert = 0, hSignerInfo = 0;

  private int iLoginRequired = 0;
  /**
   * Shared by every instance, session and library path. It counts XP11Login_RC successes that have
   * not yet been logged out, and is changed only while holding the FSP11Crypt class lock.
   */
  private static int iLoginCount = 0;
  /**
   * Four comma-separated integers. The static initializer compares them part by part with
   * GetNativeVersion() and rejects a native library that is older.
   */
  public static final String Version = "2,1,10,1018";

  /**
   * Called by the collector before this instance is reclaimed, so the signer objects live as long
   * as the instance. A zero pointer means nothing was stored, and it is skipped.
   */
  protected void finalize() throws Throwable {
    if (hSignerCert != 0)
      XFreeHandleX(hSignerCert);
    if (hSignerInfo != 0)
      XFreeHandleX(hSignerInfo);
  }

  /**
   * Base name of the library: the resource is read from /libfsp11cryptjni.so at the classpath
   * root, and the same name prefixes the temp copy.
   */
  private static final String FileName = "libfsp11cryptjni";
  private static final String FileType = "so";
  /**
   * Temp-directory copy of the library that System.load reads. It is marked deleteOnExit, so a
   * normal JVM exit removes it.
   */
  private static java.io.File temporaryDll;
  /**
   * Starts true and is cleared by installJNI when copying or loading throws one of the caught
   * exceptions; the version check runs only while it is true. Native methods called after a failed
   * load throw UnsatisfiedLinkError.
   */
  public static boolean isLoad = true;

  /**
   * Status codes in the 5000 range for the FS-prefixed native functions. The 54xx and 55xx groups
   * further down cover CRL issuer, OCSP and socket failures.
   */
  public static final int FS_RTN_SUCCESS = 0;
  public static final int FS_RTN_ERROR = 5001;
  public static final int FS_RTN_MEMALLOC_ERROR = 5002;
  public static final int FS_RTN_BUFFER_TOO_SMALL = 5003;
  public static final int FS_RTN_FUNCTION_UNSUPPORT = 5004;
  public static final int FS_RTN_INVALID_PARAM = 5005;
  public static final int FS_RTN_INVALID_HANDLE = 5006;
  public static final int FS_RTN_LIB_EXPIRE = 5007;
  public static final int FS_RTN_BASE64_ERROR = 5008;
  public static final int FS_RTN_CERT_NOT_FOUND = 5010;
  public static final int FS_RTN_CERT_EXPIRED = 5011;
  public static final int FS_RTN_CERT_NOT_YET_VALID = 5012;
  public static final int FS_RTN_CERT_EXPIRE_OR_NOT_YET_USE = 5013;
  public static final int FS_RTN_CERT_DENIED = 5014;
  public static final int FS_RTN_CERT_NOISSUER = 5015;
  public static final int FS_RTN_CERT_BAD_SIGNATURE = 5016;
  public static final int FS_RTN_CERT_INVALID_KEYUSAGE = 5017;
  public static final int FS_RTN_CERT_REVOKED = 5020;
  public static final int FS_RTN_CERT_KEY_COMPROMISED = 5021;
  public static final int FS_RTN_CERT_CA_COMPROMISED = 5022;
  public static final int FS_RTN_CERT_AFFILIATION_CHANGED = 5023;
  public static final int FS_RTN_CERT_SUPERSEDED = 5024;
  public static final int FS_RTN_CERT_CESSATION = 5025;
  public static final int FS_RTN_CERT_HOLD = 5026;
  public static final int FS_RTN_CRL_EXPIRED = 5030;
  public static final int FS_RTN_CRL_NOT_YET_VALID = 5031;
  public static final int FS_RTN_CRL_NOT_FOUND = 5032;
  public static final int FS_RTN_GET_DIGEST_ERROR = 5035;
  public static final int FS_RTN_BAD_SIGNATURE = 5036;
  public static final int FS_RTN_BAD_CONTENT = 5037;
  public static final int FS_RTN_INVALID_CERT = 5040;
  public static final int FS_RTN_INVALID_CRL = 5041;
  public static final int FS_RTN_INVALID_PKCS7 = 5042;
  public static final int FS_RTN_INVALID_KEY = 5043;
  public static final int FS_RTN_INVALID_CERTREQ = 5044;
  public static final int FS_RTN_INVALID_FORMAT = 5045;
  public static final int FS_RTN_OBJ_NOT_FOUND = 5050;
  public static final int FS_RTN_PKCS7_NO_CONTENT = 5051;
  public static final int FS_RTN_PKCS7_NO_CERTIFICATE = 5052;
  public static final int FS_RTN_PKCS7_NO_SIGNERINFO = 5053;
  public static final int FS_RTN_UNMATCH_CERT_KEY = 5060;
  public static final int FS_RTN_SIGN_ERROR = 5061;
  public static final int FS_RTN_VERIFY_ERROR = 5062;
  public static final int FS_RTN_ENCRYPT_ERROR = 5063;
  public static final int FS_RTN_DECRYPT_ERROR = 5064;
  public static final int FS_RTN_GENKEY_ERROR = 5065;
  public static final int FS_RTN_OPERATION_CANCELED = 5070;
  /**
   * Flag values for nFlag-style arguments. Several share numbers: FS_FLAG_VERIFY_CONTENT_ONLY is
   * 0, and FS_FLAG_VERIFY_FULL is 3, which is CRL 2 OR CERTCHAIN 1. Which meaning applies depends
   * on the argument a value is passed in.
   */
  public static final int FS_FLAG_VERIFY_CRL = 2;
  public static final int FS_FLAG_CERT_NOATTACH = 256;
  public static final int FS_FLAG_CERT_ATTACHALL = 512;
  public static final int FS_FLAG_VERIFY_CONTENT_ONLY = 0;
  public static final int FS_FLAG_VERIFY_CERTCHAIN = 1;
  public static final int FS_FLAG_VERIFY_FULL = 3;
  /**
   * Value 1 again, the same as FS_FLAG_VERIFY_CERTCHAIN and FS_FLAG_PBKDF1, so only the receiving
   * argument tells them apart.
   */
  public static final int FS_FLAG_NO_PADDING = 1;
  public static final int FS_FLAG_BASE64_ENCODE = 4096;
  public static final int FS_FLAG_BASE64_DECODE = 8192;
  public static final int FS_FLAG_DETACHMSG = 16384;
  /**
   * Object kinds for nObjectType arguments. XGetSignerInfo and XGetSignerCert pass
   * FS_TYPE_SIGNERINFO and FS_TYPE_CERTIFICATE to XEncodeObjectX.
   */
  public static final int FS_TYPE_CERTIFICATE = 1;
  public static final int FS_TYPE_CERTREQUEST = 2;
  public static final int FS_TYPE_CRL = 3;
  public static final int FS_TYPE_PKCS7 = 4;
  public static final int FS_TYPE_SIGNERINFO = 5;
  public static final int FS_TYPE_PRIVATEKEY = 6;
  public static final int FS_TYPE_PUBLICKEY = 7;
  public static final int FS_TYPE_STORE = 8;
  public static final int FS_TYPE_HASH = 9;
  public static final int FS_TYPE_SYMKEY = 10;
  /**
   * Symmetric cipher IDs run from 1 to 5. The hash IDs below reuse 1 and 2, so a bare 2 can mean
   * 3DES or SHA1 depending on the argument.
   */
  public static final int FS_ALGOR_DES = 1;
  public static final int FS_ALGOR_3DES = 2;
  public static final int FS_ALGOR_IDEA = 3;
  public static final int FS_ALGOR_RC4 = 4;
  public static final int FS_ALGOR_AES256 = 5;
  public static final int FS_ALGOR_MD5 = 1;
  public static final int FS_ALGOR_SHA1 = 2;
  /**
   * Padding and mode values are distinct single bits (4, 8, 16, 32 and 64), as are the base64 and
   * detach bits above. They can therefore be OR-ed into one flag word without overlapping.
   */
  public static final int FS_PAD_NOPAD = 4;
  public static final int FS_PAD_ZERO = 8;
  public static final int FS_FLAG_MODE_ECB = 16;
  public static final int FS_FLAG_MODE_CBC = 32;
  public static final int FS_FLAG_MODE_CBC_PAD = 64;
  /**
   * Bits 16 and 17 (65536 and 131072) lie above every lower flag in this group, so they combine
   * without collision.
   */
  public static final int FS_FLAG_DOHASH = 65536;
  public static final int FS_FLAG_NOHASHOID = 131072;
  public static final int FS_FLAG_PBKDF1 = 1;
  public static final int FS_FLAG_PBKDF2 = 2;
  public static final int FS_RTN_CRL_NOISSUER = 5401;
  public static final int FS_RTN_OCSP_NOSIGNATURE = 5410;
  public static final int FS_RTN_OCSP_NOSIGNCERT = 5411;
  public static final int FS_RTN_OCSP_NODATA = 5412;
  public static final int FS_RTN_OCSP_UNSUPPORTRESPONSE = 5413;
  public static final int FS_RTN_OCSP_INVALIDRESPONSE = 5414;
  public static final int FS_RTN_OCSP_NOMATCHCERTID = 5415;
  public static final int FS_RTN_OCSP_CERTSTATUS_UNKNOWN = 5416;
  public static final int FS_RTN_OCSP_INVALIDRESPID = 5417;
  public static final int FS_RTN_OCSP_INVALIDRESPNONCE = 5418;
  public static final int FS_RTN_OCSP_RSPSTATUS_INVALIDREQUEST = 5420;
  public static final int FS_RTN_OCSP_RSPSTATUS_INTERNALERROR = 5421;
  public static final int FS_RTN_OCSP_RSPSTATUS_TRYLATER = 5422;
  public static final int FS_RTN_OCSP_RSPSTATUS_SIGREQUIRED = 5423;
  public static final int FS_RTN_OCSP_RSPSTATUS_UNAUTHORIZED = 5424;
  public static final int FS_RTN_OCSP_RSPSTATUS_UNKNOWN = 5425;
  public static final int FS_RTN_SOCKET_ERROR = 5500;
  public static final int FS_RTN_SOCKET_UNKNOWN_HOST = 5501;
  public static final int FS_RTN_SOCKET_CONNECT_ERROR = 5502;
  public static final int FS_RTN_SOCKET_SEND_ERROR = 5503;
  public static final int FS_RTN_SOCKET_RECV_ERROR = 5504;
  public static final int FS_RTN_SOCKET_CLOSED = 5505;
  /**
   * Key usage bits follow the X.509 KeyUsage bit string, with its first byte as the low byte.
   * digitalSignature is bit 7 of that byte (128), and decipherOnly, the ninth bit, is bit 7 of the
   * high byte (32768).
   */
  public static final int FS_KU_DIGITAL_SIGNATURE = 128;
  public static final int FS_KU_NON_REPUDIATION = 64;
  public static final int FS_KU_KEY_ENCIPHERMENT = 32;
  public static final int FS_KU_DATA_ENCIPHERMENT = 16;
  public static final int FS_KU_KEY_AGREEMENT = 8;
  public static final int FS_KU_KEY_CERT_SIGN = 4;
  public static final int FS_KU_CRL_SIGN = 2;
  public static final int FS_KU_ENCIPHER_ONLY = 1;
  public static final int FS_KU_DECIPHER_ONLY = 32768;
  /**
   * Extended key usages take one bit each, from 1 through 32768, so any set of them fits in one
   * int.
   */
  public static final int FS_XKU_SSL_SERVER_AUTH = 1;
  public static final int FS_XKU_SSL_CLIENT_AUTH = 2;
  public static final int FS_XKU_EMAIL_PROTECTION = 4;
  public static final int FS_XKU_CODE_SIGN = 8;
  public static final int FS_XKU_MS_SGC = 16;
  public static final int FS_XKU_NS_SGC = 32;
  public static final int FS_XKU_MS_SCARD_LOGON = 64;
  public static final int FS_XKU_TIME_STAMP = 128;
  public static final int FS_XKU_MS_CODE_IND = 256;
  public static final int FS_XKU_MS_CODE_COM = 512;
  public static final int FS_XKU_MS_CTL_SIGN = 1024;
  public static final int FS_XKU_MS_EFS = 2048;
  public static final int FS_XKU_DELTA_CRL = 4096;
  public static final int FS_XKU_CRL_REASON = 8192;
  public static final int FS_XKU_INVALIDITY_DATE = 16384;
  public static final int FS_XKU_SXNET = 32768;
  /**
   * Status codes in the 9000 range for token and PKCS#11 failures. 9001 to 9083 run in sequence,
   * 9100 to 9111 cover object and library-loading states, and 9999 sits at the top.
   */
  public static final int FSP11_RTN_CANCEL = 9001;
  public static final int FSP11_RTN_HOST_MEMORY = 9002;
  public static final int FSP11_RTN_SLOT_ID_INVALID = 9003;
  public static final int FSP11_RTN_GENERAL_ERROR = 9004;
  public static final int FSP11_RTN_FUNCTION_FAILED = 9005;
  public static final int FSP11_RTN_ARGUMENTS_BAD = 9006;
  public static final int FSP11_RTN_NO_EVENT = 9007;
  public static final int FSP11_RTN_NEED_TO_CREATE_THREADS = 9008;
  public static final int FSP11_RTN_CANT_LOCK = 9009;
  public static final int FSP11_RTN_ATTRIBUTE_READ_ONLY = 9010;
  public static final int FSP11_RTN_ATTRIBUTE_SENSITIVE = 9011;
  public static final int FSP11_RTN_ATTRIBUTE_TYPE_INVALID = 9012;
  public static final int FSP11_RTN_ATTRIBUTE_VALUE_INVALID = 9013;
  public static final int FSP11_RTN_DATA_INVALID = 9014;
  public static final int FSP11_RTN_DATA_LEN_RANGE = 9015;
  public static final int FSP11_RTN_DEVICE_ERROR = 9016;
  public static final int FSP11_RTN_DEVICE_MEMORY = 9017;
  public static final int FSP11_RTN_DEVICE_REMOVED = 9018;
  public static final int FSP11_RTN_ENCRYPTED_DATA_INVALID = 9019;
  public static final int FSP11_RTN_ENCRYPTED_DATA_LEN_RANGE = 9020;
  public static final int FSP11_RTN_FUNCTION_CANCELED = 9021;
  public static final int FSP11_RTN_FUNCTION_NOT_PARALLEL = 9022;
  public static final int FSP11_RTN_FUNCTION_NOT_SUPPORTED = 9023;
  public static final int FSP11_RTN_KEY_HANDLE_INVALID = 9024;
  public static final int FSP11_RTN_KEY_SIZE_RANGE = 9025;
  public static final int FSP11_RTN_KEY_TYPE_INCONSISTENT = 9026;
  public static final int FSP11_RTN_KEY_NOT_NEEDED = 9027;
  public static final int FSP11_RTN_KEY_CHANGED = 9028;
  public static final int FSP11_RTN_KEY_NEEDED = 9029;
  public static final int FSP11_RTN_KEY_INDIGESTIBLE = 9030;
  public static final int FSP11_RTN_KEY_FUNCTION_NOT_PERMITTED = 9031;
  public static final int FSP11_RTN_KEY_NOT_WRAPPABLE = 9032;
  public static final int FSP11_RTN_KEY_UNEXTRACTABLE = 9033;
  public static final int FSP11_RTN_MECHANISM_INVALID = 9034;
  public static final int FSP11_RTN_MECHANISM_PARAM_INVALID = 9035;
  public static final int FSP11_RTN_OBJECT_HANDLE_INVALID = 9036;
  public static final int FSP11_RTN_OPERATION_ACTIVE = 9037;
  public static final int FSP11_RTN_OPERATION_NOT_INITIALIZED = 9038;
  public static final int FSP11_RTN_PIN_INCORRECT = 9039;
  public static final int FSP11_RTN_PIN_INVALID = 9040;
  public static final int FSP11_RTN_PIN_LEN_RANGE = 9041;
  public static final int FSP11_RTN_PIN_EXPIRED = 9042;
  public static final int FSP11_RTN_PIN_LOCKED = 9043;
  public static final int FSP11_RTN_SESSION_CLOSED = 9044;
  public static final int FSP11_RTN_SESSION_COUNT = 9045;
  public static final int FSP11_RTN_SESSION_HANDLE_INVALID = 9046;
  public static final int FSP11_RTN_SESSION_PARALLEL_NOT_SUPPORTED = 9047;
  public static final int FSP11_RTN_SESSION_READ_ONLY = 9048;
  public static final int FSP11_RTN_SESSION_EXISTS = 9049;
  public static final int FSP11_RTN_SESSION_READ_ONLY_EXISTS = 9050;
  public static final int FSP11_RTN_SESSION_READ_WRITE_SO_EXISTS = 9051;
  public static final int FSP11_RTN_SIGNATURE_INVALID = 9052;
  public static final int FSP11_RTN_SIGNATURE_LEN_RANGE = 9053;
  public static final int FSP11_RTN_TEMPLATE_INCOMPLETE = 9054;
  public static final int FSP11_RTN_TEMPLATE_INCONSISTENT = 9055;
  public static final int FSP11_RTN_TOKEN_NOT_PRESENT = 9056;
  public static final int FSP11_RTN_TOKEN_NOT_RECOGNIZED = 9057;
  public static final int FSP11_RTN_TOKEN_WRITE_PROTECTED = 9058;
  public static final int FSP11_RTN_UNWRAPPING_KEY_HANDLE_INVALID = 9059;
  public static final int FSP11_RTN_UNWRAPPING_KEY_SIZE_RANGE = 9060;
  public static final int FSP11_RTN_UNWRAPPING_KEY_TYPE_INCONSISTENT = 9061;
  public static final int FSP11_RTN_USER_ALREADY_LOGGED_IN = 9062;
  public static final int FSP11_RTN_USER_NOT_LOGGED_IN = 9063;
  public static final int FSP11_RTN_USER_PIN_NOT_INITIALIZED = 9064;
  public static final int FSP11_RTN_USER_TYPE_INVALID = 9065;
  public static final int FSP11_RTN_USER_ANOTHER_ALREADY_LOGGED_IN = 9066;
  public static final int FSP11_RTN_USER_TOO_MANY_TYPES = 9067;
  public static final int FSP11_RTN_WRAPPED_KEY_INVALID = 9068;
  public static final int FSP11_RTN_WRAPPED_KEY_LEN_RANGE = 9069;
  public static final int FSP11_RTN_WRAPPING_KEY_HANDLE_INVALID = 9070;
  public static final int FSP11_RTN_WRAPPING_KEY_SIZE_RANGE = 9071;
  public static final int FSP11_RTN_WRAPPING_KEY_TYPE_INCONSISTENT = 9072;
  public static final int FSP11_RTN_RANDOM_SEED_NOT_SUPPORTED = 9073;
  public static final int FSP11_RTN_RANDOM_NO_RNG = 9074;
  public static final int FSP11_RTN_BUFFER_TOO_SMALL = 9075;
  public static final int FSP11_RTN_SAVED_STATE_INVALID = 9076;
  public static final int FSP11_RTN_INFORMATION_SENSITIVE = 9077;
  public static final int FSP11_RTN_STATE_UNSAVEABLE = 9078;
  public static final int FSP11_RTN_CRYPTOKI_NOT_INITIALIZED = 9079;
  public static final int FSP11_RTN_CRYPTOKI_ALREADY_INITIALIZED = 9080;
  public static final int FSP11_RTN_MUTEX_BAD = 9081;
  public static final int FSP11_RTN_MUTEX_NOT_LOCKED = 9082;
  public static final int FSP11_RTN_VENDOR_DEFINED = 9083;
  public static final int FSP11_RTN_UNKNOW_ERROR = 9999;
  /**
   * An alias rather than a new code: a memory failure reports 5002 in both the FS and the FSP11
   * groups.
   */
  public static final int FSP11_RTN_MEMORY_ALLOCATE_FAIL = FS_RTN_MEMALLOC_ERROR;
  public static final int FSP11_RTN_OBJECT_NOT_EXIST = 9100;
  public static final int FSP11_RTN_OBJECT_EXIST = 9101;
  public static final int FSP11_RTN_OBJECT_HAS_PROBLEM = 9102;
  public static final int FSP11_RTN_LOAD_LIBRARY_FAIL = 9110;
  public static final int FSP11_RTN_LIBRARY_NOT_LOAD = 9111;
  public static final int FSP11_DATA_OBJECT = 16;
  public static final int FSP11_CERTIFICATE_OBJECT = 17;
  public static final int FSP11_RSA_PUBLIC_KEY_OBJECT = 18;
  public static final int FSP11_RSA_PRIVATE_KEY_OBJECT = 19;
  public static final int FSP11_DES_SECRET_KEY_OBJECT = 20;
  public static final int FSP11_DES2_SECRET_KEY_OBJECT = 21;
  public static final int FSP11_DES3_SECRET_KEY_OBJECT = 36;
  public static final int FSP11_AES256_SECRET_KEY_OBJECT = 38;
  public static final int FSP11_RC4_SECRET_KEY_OBJECT = 52;
  /**
   * Mechanism numbers come in consecutive triples for ECB, CBC and CBC with padding, for example
   * 576, 577 and 578 for AES.
   */
  public static final int FSP11_MD5 = 256;
  public static final int FSP11_SHA1 = 257;
  public static final int FSP11_DES_ECB = 528;
  public static final int FSP11_DES_CBC = 529;
  public static final int FSP11_DES_CBC_PAD = 530;
  public static final int FSP11_DES3_ECB = 544;
  public static final int FSP11_DES3_CBC = 545;
  public static final int FSP11_DES3_CBC_PAD = 546;
  public static final int FSP11_AES_ECB = 576;
  public static final int FSP11_AES_CBC = 577;
  public static final int FSP11_AES_CBC_PAD = 578;
  /**
   * Key attribute flags use one bit each, from 4096 to 32768, so wrap, unwrap, sensitive and
   * extractable can be combined.
   */
  public static final int FSP11_FLAG_WRAP = 4096;
  public static final int FSP11_FLAG_UNWRAP = 8192;
  public static final int FSP11_FLAG_SENSITIVE = 16384;
  public static final int FSP11_FLAG_EXTRACTABLE = 32768;

  // Load the native library and make sure it is not older than this class
  static {
    // installJNI clears isLoad on a caught failure. The check below then is skipped rather than
    // calling GetNativeVersion in an unloaded library.
    installJNI();
    if (isLoad) {
      String libVersion = GetNativeVersion();
      // Equal strings need no parsing. Otherwise both strings must split into exactly four numeric
      // parts; a wrong count or a non-numeric part throws a RuntimeException. That surfaces as
      // ExceptionInInitializerError, and later uses of the class then fail with
      // NoClassDefFoundError.
      if (!libVersion.equals(Version)) {
        StringTokenizer classTokens = new StringTokenizer(Version, ",");
        StringTokenizer libTokens = new StringTokenizer(libVersion, ",");
        if (classTokens.countTokens() != 4) {
          throw new RuntimeException("FSP11CryptJNI Java class version incorrect: " + Version);
        }
        if (libTokens.countTokens() != 4) {
          throw new RuntimeException("FSP11CryptJNI Java class lib version incorrect: " + libVersion);
        }
        // Compares from the left, and the first unequal part decides. With class version
        // 2,1,10,1018, library 2,1,11,0 stops at the third part (10 < 11) and is accepted. Library
        // 2,1,9,5000 throws there (10 > 9).
        for (int i = 0; i < 4; i++) {
          int classPart = Integer.parseInt(classTokens.nextToken());
          int libPart = Integer.parseInt(libTokens.nextToken());
          if (classPart > libPart) {
            throw new RuntimeException("FSP11CryptJNI Java class/dll not match: class version: " + Version + ", lib version: " + libVersion);
          }
          if (classPart < libPart) {
            break;
          }
        }
      }
    }
  }

  /* Native Static Initializer */
  private static void installJNI() {
    // The jar resource is streamed to a new temp file because System.load needs a filesystem path.
    try {
      java.io.InputStream reader = FSP11Crypt.class.getResource(
        "/" + FileName + "." + FileType
      ).openStream();

      // Generate temporary file and remove old one
      String sourceDir = System.getProperty("java.io.tmpdir");

      // Before copying, every entry in java.io.tmpdir whose name starts with libfsp11cryptjni is
      // deleted. This includes copies from earlier runs that deleteOnExit did not remove.
      String[] files = (new java.io.File(sourceDir)).list();
      for (int i = 0; i < files.length; i++) {
        if (files[i].startsWith(FileName))
          (new java.io.File(sourceDir, files[i])).delete();
      }

      // createTempFile puts a unique middle part between the prefix and ".so". Each load therefore
      // gets a new file name, which the prefix sweep above will match on the next load.
      temporaryDll = File.createTempFile(FileName, "." + FileType);
      FileOutputStream writer = new FileOutputStream(temporaryDll);

      byte[] buffer = new byte[8192];
      int bytesRead = 0;
      // Copies in 8 KiB chunks until read returns -1 at the end of the stream; only bytesRead
      // bytes of each chunk are written.
      while ((bytesRead = reader.read(buffer)) != -1) {
        writer.write(buffer, 0, bytesRead);
      }

      writer.close();
      reader.close();

      temporaryDll.deleteOnExit();
      /* Finally, load the library */
      System.load(temporaryDll.getPath());
    } catch (java.security.AccessControlException e) {
      // Both caught failures are printed and only clear isLoad. An UnsatisfiedLinkError from
      // System.load is an Error, so neither catch applies, and class initialization fails instead.
      e.printStackTrace();
      isLoad = false;
    } catch (java.io.IOException e) {
      /* Failed to copy DLL */
      e.printStackTrace();
      isLoad = false;
    }
  }

  // Handle mapping
  private static Map handleMap = Collections.synchronizedMap(new HashMap());
  /**
   * The last id issued. It is shared by all instances, and PutHandle reads or changes it only
   * while holding handleMap's lock.
   */
  private static int handleValue = 0;

  /**
   * Turns a native pointer into a small positive int id for callers, and zero stays zero so a
   * failed native call still reads as 0. Ids count upward, wrap from Integer.MAX_VALUE back to 1,
   * and skip any id still in the map. For example, if 5 was issued last and 6 is still held, the
   * loop returns 7.
   */
  private int PutHandle(long lhandle) {
    if (lhandle == 0) {
      return 0;
    }

    // The synchronized map locks each call on its own. Holding its lock here makes the increment,
    // the containsKey test and the put one atomic step across threads.
    synchronized (handleMap) {
      while (true) {
        if (handleValue == Integer.MAX_VALUE) {
          handleValue = 0;
        }
        handleValue++;
        Integer ihandle = new Integer(handleValue);
        if (!handleMap.containsKey(ihandle)) {
          handleMap.put(ihandle, new Long(lhandle));
          return handleValue;
        }
      }
    }
  }

  /**
   * Reverse lookup for ids from PutHandle. Id 0, an unknown id and an already removed id all yield
   * pointer 0, so the native call receives 0 and no Java exception is thrown here.
   */
  private long GetHandle(int ihandle) {
    if (ihandle == 0) {
      return 0;
    }

    Object lhandle = handleMap.get(new Integer(ihandle));

    if (lhandle == null) {
      return 0;
    } else {
      return ((Long) lhandle).longValue();
    }
  }

  /**
   * Creates a native synchronizer and returns its id. P11InitEx takes that id and resolves it back
   * to the pointer.
   */
  public int XP11SyncCriticalSection() {
    return PutHandle(XP11SyncCriticalSectionX());
  }

  private native long XP11SyncCriticalSectionX();

  public int XP11SyncMutex() {
    return PutHandle(XP11SyncMutexX());
  }

  private native long XP11SyncMutexX();

  private int XP11MTInit(String szLibName) {
    return PutHandle(XP11MTInitX(szLibName));
  }

  private native long XP11MTInitX(String szLibName);

  private int XP11Init(String szLibName) {
    return PutHandle(XP11InitX(szLibName));
  }

  private native long XP11InitX(String szLibName);

  private int XP11InitEx(String szLibName, int hSynchronizer) {
    return PutHandle(XP11InitExX(szLibName, GetHandle(hSynchronizer)));
  }

  private native long XP11InitExX(String szLibName, long lhSynchronizer);

  private int XP11Final(int hCTX) {
    return XP11FinalX(GetHandle(hCTX));
  }

  private native int XP11FinalX(long lhCTX);

  /**
   * One TokenReference per PKCS#11 library path, shared by every instance. It holds the native
   * context, how many init calls still hold that context, and a tag for the init method that
   * created it.
   */
  private static Map hCTX = Collections.synchronizedMap(new HashMap());

  /**
   * Lazy creation with a second lookup under the map lock, so two threads asking for the same new
   * path get the same TokenReference. A null path is a valid HashMap key, so Final on an object
   * that was never initialized still finds or creates an entry.
   */
  private TokenReference getTokenReference(String p11lib) {
    TokenReference wrapcount = (TokenReference) hCTX.get(p11lib);
    if (wrapcount == null) {
      synchronized(hCTX) {
        wrapcount = (TokenReference) hCTX.get(p11lib);
        if (wrapcount == null) {
          wrapcount = new TokenReference();
          wrapcount.ctx = 0;
          wrapcount.reference = 0;
          wrapcount.inittype = 0;

          hCTX.put(p11lib, wrapcount);
        }
      }
    }
    return wrapcount;
  }
  /**
   * Library path this instance was initialized with. Final uses it to find the TokenReference it
   * must release.
   */
  private String p11lib;

  /**
   * Leaves pCTX at 0, so an init method has to run before OpenSession, the slot setters or
   * P11GetTokenSN.
   */
  public FSP11Crypt() 
  {
  }

  /**
   * A copy shares the native context and counts as another holder, so the copy and the source each
   * need their own Final before the native final runs. Copying an uninitialized object adds no
   * reference.
   */
  public FSP11Crypt(FSP11Crypt rhs)
  {
    pCTX = rhs.pCTX;
    p11lib = rhs.p11lib;
    if (pCTX != 0) {
      TokenReference wrapcount = getTokenReference(p11lib);
      synchronized(wrapcount) {
        wrapcount.reference++;
      }
    }
  }

  /**
   * Reference-counted init. Only the first caller for a path (reference 0) runs the native init
   * and records tag 1; later callers using tag 1 just increment the count. If the native init
   * returns 0, nothing is counted and pCTX ends up 0.
   */
  public void Init(String p11lib) {
    TokenReference wrapcount = getTokenReference(p11lib);
    synchronized(wrapcount) {
      if (wrapcount.reference == 0) {
        long ctx = XP11InitX(p11lib);
        if (ctx != 0) {
          wrapcount.reference++;
          wrapcount.ctx = ctx;
          wrapcount.inittype = 1;
        }
      } else if (wrapcount.inittype == 1) {
        wrapcount.reference++;
      } else {
        // A path already opened by P11MTInit or P11InitEx lands here. The exception releases the
        // lock, and this instance's p11lib and pCTX stay unchanged.
        throw new RuntimeException("PKCS#11 already initialized by different method");
      }
    }
    // Set after the locked block, so pCTX reflects whatever context the path holds, including 0
    // after a failed first init.
    this.p11lib = p11lib;
    this.pCTX = wrapcount.ctx;
  }

  /**
   * Same steps and the same tag 1 as Init, so Init and P11Init can be mixed on one path without
   * tripping the method check.
   */
  public void P11Init(String p11lib) {
    TokenReference wrapcount = getTokenReference(p11lib);
    synchronized(wrapcount) {
      if (wrapcount.reference == 0) {
        long ctx = XP11InitX(p11lib);
        if (ctx != 0) {
          wrapcount.reference++;
          wrapcount.ctx = ctx;
          wrapcount.inittype = 1;
        }
      } else if (wrapcount.inittype == 1) {
        wrapcount.reference++;
      } else {
        throw new RuntimeException("PKCS#11 already initialized by different method");
      }
    }
    this.p11lib = p11lib;
    this.pCTX = wrapcount.ctx;
  }

  /**
   * Counts like Init but calls the native MT init and uses tag 2. A path first opened by Init or
   * P11Init makes this throw, and the reverse holds as well.
   */
  public void P11MTInit(String p11lib) {
    TokenReference wrapcount = getTokenReference(p11lib);
    synchronized(wrapcount) {
      if (wrapcount.reference == 0) {
        long ctx = XP11MTInitX(p11lib);
        if (ctx != 0) {
          wrapcount.reference++;
          wrapcount.ctx = ctx;
          wrapcount.inittype = 2;
        }
      } else if (wrapcount.inittype == 2) {
        wrapcount.reference++;
      } else {
        throw new RuntimeException("PKCS#11 already initialized by different method");
      }
    }
    this.p11lib = p11lib;
    this.pCTX = wrapcount.ctx;
  }

  /**
   * The synchronizer's native pointer itself serves as the tag, so later P11InitEx calls on the
   * path must pass an id that resolves to the same pointer. An unknown id resolves to 0 and is
   * passed and stored that way.
   */
  public void P11InitEx(String p11lib, int hSynchronizer) {
    TokenReference wrapcount = getTokenReference(p11lib);
    synchronized(wrapcount) {
      if (wrapcount.reference == 0) {
        long ctx = XP11InitExX(p11lib, GetHandle(hSynchronizer));
        if (ctx != 0) {
          wrapcount.reference++;
          wrapcount.ctx = ctx;
          wrapcount.inittype = GetHandle(hSynchronizer);
        }
      } else if (wrapcount.inittype ==  GetHandle(hSynchronizer)) {
        wrapcount.reference++;
      } else {
        throw new RuntimeException("PKCS#11 already initialized by different method");
      }
    }
    this.p11lib = p11lib;
    this.pCTX = wrapcount.ctx;
  }

  /**
   * Releases one reference. The last holder clears the shared ctx before calling the native final,
   * so a later init on the path starts again from scratch. pCTX is zeroed in every case, so a
   * second Final on the same object changes nothing.
   */
  public void Final() {
    TokenReference wrapcount = getTokenReference(p11lib);
    synchronized(wrapcount) {
      // pCTX != 0 skips objects that never got a context, and reference > 0 keeps the count from
      // going below zero.
      if (pCTX != 0 && wrapcount.reference > 0) {
        wrapcount.reference--;
        if (wrapcount.reference == 0) {
          wrapcount.ctx = 0;
          XP11FinalX(pCTX);
        }
      }
    }
    pCTX = 0;
  }

  /**
   * Identical to Final. Either one releases a reference taken by any of the init methods.
   */
  public void P11Final() {
    TokenReference wrapcount = getTokenReference(p11lib);
    synchronized(wrapcount) {
      if (pCTX != 0 && wrapcount.reference > 0) {
        wrapcount.reference--;
        if (wrapcount.reference == 0) {
          wrapcount.ctx = 0;
          XP11FinalX(pCTX);
        }
      }
    }
    pCTX = 0;
  }

  private int XP11OpenSession(int hCTX) {
    return PutHandle(XP11OpenSessionX(GetHandle(hCTX)));
  }

  private native long XP11OpenSessionX(long lhCTX);

  /**
   * Passes the raw pCTX rather than an id, so before a successful init the native call receives 0.
   * The returned session id stays in handleMap until CloseSession or P11CloseSession removes it.
   */
  public int P11OpenSession() {
    return PutHandle(XP11OpenSessionX(pCTX));
  }

  public int OpenSession() {
    return PutHandle(XP11OpenSessionX(pCTX));
  }

  /**
   * Closes the native session first, then drops the id from handleMap whatever the native result
   * was, so PutHandle can issue the id again.
   */
  private int XP11CloseSession(int hSession) {
    int rv = XP11CloseSessionX(GetHandle(hSession));
    handleMap.remove(new Integer(hSession));
    return rv;
  }

  private native int XP11CloseSessionX(long lhSession);

  /**
   * Both public close methods discard the native status returned by XP11CloseSession.
   */
  public void P11CloseSession(int hSession) {
    XP11CloseSession(hSession);
  }

  public void CloseSession(int hSession) {
    XP11CloseSession(hSession);
  }

  public int XP11Login_SO(int hSession, String pSoPin) {
    return XP11Login_SOX(GetHandle(hSession), pSoPin);
  }

  private native int XP11Login_SOX(long lhSession, String pSoPin);

  public int XP11Login(int hSession, String pUserPin) {
    return XP11LoginX(GetHandle(hSession), pUserPin);
  }

  private native int XP11LoginX(long lhSession, String pUserPin);

  /**
   * Class-wide login counting. Only the call that finds the count at 0 reaches the token; later
   * calls return 0 without checking the PIN. A failed first login restores the count, so the next
   * call tries again. Two successful calls leave iLoginCount at 2.
   */
  public int XP11Login_RC(int hSession, String pUserPin) {
    synchronized (FSP11Crypt.class) {
      // The post-increment compares the old value with 0 and raises the count in one step.
      if (iLoginCount++ == 0) {
        int rv = XP11Login(hSession, pUserPin);
        if (rv != 0) {
          iLoginCount--;
        }
        return rv;
      } else {
        // Returns success without using hSession or the PIN, whichever session this is.
        return 0;
      }
    }
  }

  public int Login(int hSession, String pUserPin) {
    return LoginX(GetHandle(hSession), pUserPin);
  }

  private native int LoginX(long lhSession, String pUserPin);

  public int XP11BankLogin(int hSession, String Fixed, String Pin, String seed) {
    return XP11BankLoginX(GetHandle(hSession), Fixed, Pin, seed);
  }

  private native int XP11BankLoginX(long lhSession, String Fixed, String Pin, String seed);

  /**
   * LoginInit, LoginUpdate and LoginFinal, and their XP11 forms, each forward one step to native
   * code. The Java side keeps no state between the three calls and checks no order.
   */
  public int XP11LoginInit(int hSession) {
    return XP11LoginInitX(GetHandle(hSession));
  }

  private native int XP11LoginInitX(long lhSession);

  public int LoginInit(int hSession) {
    return LoginInitX(GetHandle(hSession));
  }

  private native int LoginInitX(long lhSession);

  public int XP11LoginUpdate(int hSession, String pUserPin) {
    return XP11LoginUpdateX(GetHandle(hSession), pUserPin);
  }

  private native int XP11LoginUpdateX(long lhSession, String pUserPin);

  public int LoginUpdate(int hSession, String pUserPin) {
    return LoginUpdateX(GetHandle(hSession), pUserPin);
  }

  private native int LoginUpdateX(long lhSession, String pUserPin);

  public int XP11LoginFinal(int hSession) {
    return XP11LoginFinalX(GetHandle(hSession));
  }

  private native int XP11LoginFinalX(long lhSession);

  public int LoginFinal(int hSession) {
    return LoginFinalX(GetHandle(hSession));
  }

  private native int LoginFinalX(long lhSession);

  public int P11LoginRequired() {
    return iLoginRequired;
  }

  public int XP11Logout(int hSession) {
    return XP11LogoutX(GetHandle(hSession));
  }

  private native int XP11LogoutX(long lhSession);

  /**
   * Counterpart of XP11Login_RC. Each call decrements, and only the call that brings the count to
   * 0 or below logs out. After two logins, the first logout returns 0 without a native call and
   * the second reaches the token. An extra logout takes the count to -1, which is clamped back to
   * 0, and still logs out.
   */
  public int XP11Logout_RC(int hSession) {
    synchronized (FSP11Crypt.class) {
      if (--iLoginCount <= 0) {
        if (iLoginCount < 0) {
          iLoginCount = 0;
        }
        return XP11LogoutX(GetHandle(hSession));
      } else {
        return 0;
      }
    }
  }

  public int Logout(int hSession) {
    return LogoutX(GetHandle(hSession));
  }

  private native int LogoutX(long lhSession);

  /**
   * XP11SetCurrentSlot and XSetCurrentSlot take a session id and call different native entries.
   */
  public int XP11SetCurrentSlot(int hSession, int SlotID) {
    return XP11SetCurrentSlotX(GetHandle(hSession), SlotID);
  }

  private native int XP11SetCurrentSlotX(long lhSession, int SlotID);

  public int XSetCurrentSlot(int hSession, int SlotID) {
    return XSetCurrentSlotX(GetHandle(hSession), SlotID);
  }

  private native int XSetCurrentSlotX(long lhSession, int SlotID);

  /**
   * Passes the context pointer pCTX, not a session, to the same native entry that
   * XP11SetCurrentSlot uses. Before an init that pointer is 0.
   */
  public int P11SetCurrentSlot(int SlotID) {
    return XP11SetCurrentSlotX(pCTX, SlotID);
  }

  public int SetCurrentSlot(int SlotID) {
    return XP11SetCurrentSlotX(pCTX, SlotID);
  }

  public int GetErrorCode() {
    return ErrorCode;
  }

  /**
   * Static, so the static initializer can call it before any instance exists. Its result is the
   * string compared with Version.
   */
  public native static String GetNativeVersion();

  /**
   * Returns an id for a native object list. XP11GetObjectListLabel accepts that id as pObjectList.
   */
  public int P11GetObjectList(int hSession, int nObjectType) {
    return PutHandle(P11GetObjectListX(GetHandle(hSession), nObjectType));
  }

  private native long P11GetObjectListX(long lhSession, int nObjectType);

  /**
   * Resolves both the session and list ids, and passes index through unchecked.
   */
  public String XP11GetObjectListLabel(int hSession, int pObjectList, int index) {
    return XP11GetObjectListLabelX(GetHandle(hSession), GetHandle(pObjectList), index);
  }

  private native String XP11GetObjectListLabelX(long lhSession, long lpObjectList, int index);

  public String P11GetObjectListLabel(int hSession, int index) {
    return XP11GetObjectListLabelX(GetHandle(hSession), pObjectListArray, index);
  }

  public int P11GetObjectListObjectType(int hSession, int index) {
    return XP11GetObjectListObjectTypeX(GetHandle(hSession), pObjectListArray, index);
  }

  private native int XP11GetObjectListObjectTypeX(long lhSession, long lpObjectList, int index);

  public int P11ReleaseObjectList(int hSession) {
    return XP11ReleaseObjectListX(pObjectListArray, hSession);
  }

  private native int XP11ReleaseObjectListX(long lpObjectList, int hSession);

  /**
   * Both key-pair generators return an id for the native result; 0 means the native call returned
   * 0.
   */
  public int XP11CryptGenerateKeyPair(int hSession, String SignLabel, String KeyEncLabel, String DHLabel, String DSAPQGLabel, long lModulusBits, int nParam) {
    return PutHandle(XP11CryptGenerateKeyPairX(GetHandle(hSession), SignLabel, KeyEncLabel, DHLabel, DSAPQGLabel, lModulusBits, nParam));
  }

  private native long XP11CryptGenerateKeyPairX(long lhSession, String SignLabel, String KeyEncLabel, String DHLabel, String DSAPQGLabel, long lModulusBits, int nParam);

  public int XGenerateKeyPair(int hSession, String SignLabel, String KeyEncLabel, String DHLabel, String DSAPQGLabel, long lModulusBits, int nParam) {
    return PutHandle(XGenerateKeyPairX(GetHandle(hSession), SignLabel, KeyEncLabel, DHLabel, DSAPQGLabel, lModulusBits, nParam));
  }

  private native long XGenerateKeyPairX(long lhSession, String SignLabel, String KeyEncLabel, String DHLabel, String DSAPQGLabel, long lModulusBits, int nParam);

  public int XP11CryptGenerateKey(int hSession, String KeyLabel, String DSAPQGLabel, int nDesKeyLength, String Key123Label, String KeyIdleLabel, long lAlgorithmID, int flag) {
    return PutHandle(XP11CryptGenerateKeyX(GetHandle(hSession), KeyLabel, DSAPQGLabel, nDesKeyLength, Key123Label, KeyIdleLabel, lAlgorithmID, flag));
  }

  private native long XP11CryptGenerateKeyX(long lhSession, String KeyLabel, String DSAPQGLabel, int nDesKeyLength, String Key123Label, String KeyIdleLabel, long lAlgorithmID, int flag);

  public int XGenerateKey(int hSession, String KeyLabel, String DSAPQGLabel, int dwAlgorithm, String Key123Label, String KeyIdleLabel, long lAlgorithmID, int flag) {
    return PutHandle(XGenerateKeyX(GetHandle(hSession), KeyLabel, DSAPQGLabel, dwAlgorithm, Key123Label, KeyIdleLabel, lAlgorithmID, flag));
  }

  private native long XGenerateKeyX(long lhSession, String KeyLabel, String DSAPQGLabel, int dwAlgorithm, String Key123Label, String KeyIdleLabel, long lAlgorithmID, int flag);

  /**
   * Label lookups return a fresh id on every call. Repeated lookups of one label therefore add
   * separate handleMap entries, each removed only by XFreeHandle.
   */
  public int XP11CryptGetPrivateKey(int hSession, String Label, int flag) {
    return PutHandle(XP11CryptGetPrivateKeyX(GetHandle(hSession), Label, flag));
  }

  private native long XP11CryptGetPrivateKeyX(long lhSession, String Label, int flag);

  public int XGetPrivateKey(int hSession, String Label, int flag) {
    return PutHandle(XGetPrivateKeyX(GetHandle(hSession), Label, flag));
  }

  private native long XGetPrivateKeyX(long lhSession, String Label, int flag);

  public int XP11CryptGetPublicKey(int hSession, String Label, int flag) {
    return PutHandle(XP11CryptGetPublicKeyX(GetHandle(hSession), Label, flag));
  }

  private native long XP11CryptGetPublicKeyX(long lhSession, String Label, int flag);

  public int XGetPublicKey(int hSession, String Label, int flag) {
    return PutHandle(XGetPublicKeyX(GetHandle(hSession), Label, flag));
  }

  private native long XGetPublicKeyX(long lhSession, String Label, int flag);

  public int XP11CryptGetCertificate(int hSession, String Label, int flag) {
    return PutHandle(XP11CryptGetCertificateX(GetHandle(hSession), Label, flag));
  }

  private native long XP11CryptGetCertificateX(long lhSession, String Label, int flag);

  public int XGetCertificate(int hSession, String Label, int flag) {
    return PutHandle(XGetCertificateX(GetHandle(hSession), Label, flag));
  }

  private native long XGetCertificateX(long lhSession, String Label, int flag);

  public int XP11CryptDeleteKey(int hSession, int pKey) {
    return XP11CryptDeleteKeyX(GetHandle(hSession), GetHandle(pKey));
  }

  private native int XP11CryptDeleteKeyX(long lhSession, long lpKey);

  public int XDeleteKey(int hSession, int pKey) {
    return XDeleteKeyX(GetHandle(hSession), GetHandle(pKey));
  }

  private native int XDeleteKeyX(long lhSession, long lpKey);

  public int XP11CryptGetSymmetricKey(int hSession, String Label, int no, int len) {
    return PutHandle(XP11CryptGetSymmetricKeyX(GetHandle(hSession), Label, no, len));
  }

  private native long XP11CryptGetSymmetricKeyX(long lhSession, String Label, int no, int len);

  public int XP11DeleteObject(int hSession, int pObject) {
    return XP11DeleteObjectX(GetHandle(hSession), GetHandle(pObject));
  }

  private native int XP11DeleteObjectX(long lhSession, long lpObject);

  public int XDeleteObject(int hSession, int pObject) {
    return XDeleteObjectX(GetHandle(hSession), GetHandle(pObject));
  }

  private native int XDeleteObjectX(long lhSession, long lpObject);

  public void XP11CryptWriteCertificate(int hSession, int pCertificate, String KeyIdentify, String CertificateName, int flag) {
    XP11CryptWriteCertificateX(GetHandle(hSession), GetHandle(pCertificate), KeyIdentify, CertificateName, flag);
  }

  private native void XP11CryptWriteCertificateX(long lhSession, long lpCertificate, String KeyIdentify, String CertificateName, int flag);

  public void XWriteCertificate(int hSession, int pCertificate, String KeyIdentify, String CertificateName, int flag) {
    XWriteCertificateX(GetHandle(hSession), GetHandle(pCertificate), KeyIdentify, CertificateName, flag);
  }

  private native void XWriteCertificateX(long lhSession, long lpCertificate, String KeyIdentify, String CertificateName, int flag);

  public int P11WriteX509Cert(int hSession, String KeyIdentify, String CertificateName, String lpszCertPassword, int flag) {
    return P11WriteX509CertX(GetHandle(hSession), KeyIdentify, CertificateName, lpszCertPassword, flag);
  }

  private native int P11WriteX509CertX(long lhSession, String KeyIdentify, String CertificateName, String lpszCertPassword, int flag);

  /**
   * Passes the PFX bytes and password straight through; only the session id is translated.
   */
  public int P11Crypt_WritePFX(int hSession, byte[] lpPFXData, String PFXPassword, String KeyIdentify, String CertIdentify, int flag) {
    return P11Crypt_WritePFXX(GetHandle(hSession), lpPFXData, PFXPassword, KeyIdentify, CertIdentify, flag);
  }

  private native int P11Crypt_WritePFXX(long lhSession, byte[] lpPFXData, String PFXPassword, String KeyIdentify, String CertIdentify, int flag);

  public int P11WriteP7Cert(int hSession, String FilePath, String KeyIdentify, String CertificateName, int flag) {
    return P11WriteP7CertX(GetHandle(hSession), FilePath, KeyIdentify, CertificateName, flag);
  }

  private native int P11WriteP7CertX(long lhSession, String FilePath, String KeyIdentify, String CertificateName, int flag);

  public int P11DeleteObject(int hSession, String lpLabel, int nObjectType, int no, int len) {
    return P11DeleteObjectX(GetHandle(hSession), lpLabel, nObjectType, no, len);
  }

  private native int P11DeleteObjectX(long lhSession, String lpLabel, int nObjectType, int no, int len);

  public String P11Sign(int hSession, String KeyIdentify, long lHashAlgorithm, byte[] SignData, int flag) {
    return P11SignX(GetHandle(hSession), KeyIdentify, lHashAlgorithm, SignData, flag);
  }

  private native String P11SignX(long lhSession, String KeyIdentify, long lHashAlgorithm, byte[] SignData, int flag);

  public String FSP11Sign(int hSession, String KeyIdentify, long lHashAlgorithm, byte[] SignData, int flag) {
    return FSP11SignX(GetHandle(hSession), KeyIdentify, lHashAlgorithm, SignData, flag);
  }

  private native String FSP11SignX(long lhSession, String KeyIdentify, long lHashAlgorithm, byte[] SignData, int flag);

  public byte[] P11Decrypt(int hSession, String EncKeyIdentify, byte[] EncryptData, int flag) {
    return P11DecryptX(GetHandle(hSession), EncKeyIdentify, EncryptData, flag);
  }

  private native byte[] P11DecryptX(long lhSession, String EncKeyIdentify, byte[] EncryptData, int flag);

  public byte[] FSP11Decrypt(int hSession, String EncKeyIdentify, byte[] EncryptData, int flag) {
    return FSP11DecryptX(GetHandle(hSession), EncKeyIdentify, EncryptData, flag);
  }

  private native byte[] FSP11DecryptX(long lhSession, String EncKeyIdentify, byte[] EncryptData, int flag);

  public String P11SignByCertString(int hSession, String KeyIdentify, String CertificateString, long lHashAlgorithm, byte[] SignData, int flag) {
    return P11SignByCertStringX(GetHandle(hSession), KeyIdentify, CertificateString, lHashAlgorithm, SignData, flag);
  }

  private native String P11SignByCertStringX(long lhSession, String KeyIdentify, String CertificateString, long lHashAlgorithm, byte[] SignData, int flag);

  /**
   * Uses the shared context pointer directly, so no session id is involved.
   */
  public String P11GetTokenSN() {
    return XP11GetTokenSNX(pCTX);
  }

  private native String XP11GetTokenSNX(long lhCTX);

  /**
   * Two overloads, the second adding a password byte array. Both return bytes directly, so nothing
   * enters handleMap.
   */
  public byte[] XEncodeObject(int pObject, int nObjectType, int encode) {
    return XEncodeObjectX(GetHandle(pObject), nObjectType, encode);
  }

  private native byte[] XEncodeObjectX(long lhObject, int nObjectType, int encode);

  public byte[] XEncodeObject(int pObject, int nObjectType, int encode, byte[] pPassword) {
    return XEncodeObjectX(GetHandle(pObject), nObjectType, encode, pPassword);
  }

  private native byte[] XEncodeObjectX(long lhObject, int nObjectType, int encode, byte[] pPassword);

  /**
   * Decoding creates a native object and returns its id. XFreeHandle releases both the native
   * object and the id.
   */
  public int XDecodeObject(int nObjectType, byte[] data, int encode) {
    return PutHandle(XDecodeObjectX(nObjectType, data, encode));
  }

  private native long XDecodeObjectX(int nObjectType, byte[] data, int encode);

  public int XDecodeObject(int nObjectType, byte[] data, int encode, byte[] pPassword) {
    return PutHandle(XDecodeObjectX(nObjectType, data, encode, pPassword));
  }

  private native long XDecodeObjectX(int nObjectType, byte[] data, int encode, byte[] pPassword);

  /**
   * Encode and Decode are native methods on plain data with no handle involved.
   */
  public native String Encode(byte[] data, String encode);

  public native String Encode(String data, String encode);

  public native byte[] Decode(String data, String decode);

  /**
   * Frees the native object first, then drops the id. An unknown id passes pointer 0 to
   * XFreeHandleX, and the remove then does nothing.
   */
  public void XFreeHandle(int pObj) {
    XFreeHandleX(GetHandle(pObj));
    handleMap.remove(new Integer(pObj));
  }

  private native void XFreeHandleX(long lpObj);

  /**
   * The certificate getters below all follow one pattern: resolve the id, pass nType or Flag
   * through unchanged, and return the native value as it comes.
   */
  public byte[] XCertGetSerialNumber(int pCertHandle, int nType) {
    return XCertGetSerialNumberX(GetHandle(pCertHandle), nType);
  }

  private native byte[] XCertGetSerialNumberX(long lpCertHandle, int nType);

  public String XCertGetSubject(int pCertHandle, int nType) {
    return XCertGetSubjectX(GetHandle(pCertHandle), nType);
  }

  private native String XCertGetSubjectX(long lpCertHandle, int nType);

  public String XCertGetIssuer(int pCertHandle, int nType) {
    return XCertGetIssuerX(GetHandle(pCertHandle), nType);
  }

  private native String XCertGetIssuerX(long lpCertHandle, int nType);

  public String XCertGetNotBefore(int pCertHandle, int nType) {
    return XCertGetNotBeforeX(GetHandle(pCertHandle), nType);
  }

  private native String XCertGetNotBeforeX(long lpCertHandle, int nType);

  public String XCertGetNotAfter(int pCertHandle, int nType) {
    return XCertGetNotAfterX(GetHandle(pCertHandle), nType);
  }

  private native String XCertGetNotAfterX(long lpCertHandle, int nType);

  public String XCertGetExtension(int pCertHandle, int nType) {
    return XCertGetExtensionX(GetHandle(pCertHandle), nType);
  }

  private native String XCertGetExtensionX(long lpCertHandle, int nType);

  public byte[] XCertGetDigest(int pCertHandle, int Flag) {
    return XCertGetDigestX(GetHandle(pCertHandle), Flag);
  }

  private native byte[] XCertGetDigestX(long lpCertHandle, int Flag);

  /**
   * Returns a new id for the certificate's public key, separate from the certificate id. Freeing
   * one id leaves the other in handleMap.
   */
  public int XCertGetPublicKey(int pCertHandle) {
    return PutHandle(XCertGetPublicKeyX(GetHandle(pCertHandle)));
  }

  private native long XCertGetPublicKeyX(long lpCertHandle);

  /**
   * The Object-returning getters hand back whatever Java object the native code builds, so callers
   * have to cast it.
   */
  public Object XCertGetBasicConstraints(int pCertHandle) {
    return XCertGetBasicConstraintsX(GetHandle(pCertHandle));
  }

  private native Object XCertGetBasicConstraintsX(long lpCertHandle);

  public Object XCertGetKeyUsage(int pCertHandle) {
    return XCertGetKeyUsageX(GetHandle(pCertHandle));
  }

  private native Object XCertGetKeyUsageX(long lpCertHandle);

  public int XCertGetKeyUsages(int pCertHandle) {
    return XCertGetKeyUsagesX(GetHandle(pCertHandle));
  }

  private native int XCertGetKeyUsagesX(long lpCertHandle);

  public Object XCertGetExtendedKeyUsage(int pCertHandle) {
    return XCertGetExtendedKeyUsageX(GetHandle(pCertHandle));
  }

  private native Object XCertGetExtendedKeyUsageX(long lpCertHandle);

  public Object XCertGetSubjectKeyIdentifier(int pX509) {
    return XCertGetSubjectKeyIdentifierX(GetHandle(pX509));
  }

  private native Object XCertGetSubjectKeyIdentifierX(long lpX509);

  public Object XCertGetAuthorityKeyIdentifier(int pX509) {
    return XCertGetAuthorityKeyIdentifierX(GetHandle(pX509));
  }

  private native Object XCertGetAuthorityKeyIdentifierX(long lpX509);

  public Object XCertGetCRLDistributionPoints(int pX509) {
    return XCertGetCRLDistributionPointsX(GetHandle(pX509));
  }

  private native Object XCertGetCRLDistributionPointsX(long lpX509);

  /**
   * Creates an empty native certificate. The setters that follow take its id as pX509.
   */
  public int XCertficiateCreate() {
    return PutHandle(XCertficiateCreateX());
  }

  private native long XCertficiateCreateX();

  public int XCertSetSerialNumber(int pX509, String SerialNumber) {
    return XCertSetSerialNumberX(GetHandle(pX509), SerialNumber);
  }

  private native int XCertSetSerialNumberX(long lpX509, String SerialNumber);

  /**
   * Overload pair with the String version below. Java picks by the second argument's type: an int
   * is treated as an id for a name object and resolved, while a String goes to native as text.
   */
  public int XCertSetIssuer(int pX509, int pName) {
    return XCertSetIssuerX(GetHandle(pX509), GetHandle(pName));
  }

  private native int XCertSetIssuerX(long lpX509, long lpName);

  public int XCertSetNotBefore(int pX509, String TimeString) {
    return XCertSetNotBeforeX(GetHandle(pX509), TimeString);
  }

  private native int XCertSetNotBeforeX(long lpX509, String TimeString);

  public int XCertSetNotAfter(int pX509, String TimeString) {
    return XCertSetNotAfterX(GetHandle(pX509), TimeString);
  }

  private native int XCertSetNotAfterX(long lpX509, String TimeString);

  public int XCertSetSubject(int pX509, String Subject) {
    return XCertSetSubjectX(GetHandle(pX509), Subject);
  }

  private native int XCertSetSubjectX(long lpX509, String Subject);

  public int XCertSetIssuer(int pX509, String Issuer) {
    return XCertSetIssuerX(GetHandle(pX509), Issuer);
  }

  private native int XCertSetIssuerX(long lpX509, String Issuer);

  public int XCertSetPubliccKey(int pX509, int pKey) {
    return XCertSetPubliccKeyX(GetHandle(pX509), GetHandle(pKey));
  }

  private native int XCertSetPubliccKeyX(long lpX509, long lpKey);

  public int XCertSetBasicConstraints(int pX509, boolean isCA, int nPathLenConstraint, boolean isCritical) {
    return XCertSetBasicConstraintsX(GetHandle(pX509), isCA, nPathLenConstraint, isCritical);
  }

  private native int XCertSetBasicConstraintsX(long lpX509, boolean isCA, int nPathLenConstraint, boolean isCritical);

  public int XCertSetKeyUsage(int pX509, byte[] nKeyUsage, boolean isCritical) {
    return XCertSetKeyUsageX(GetHandle(pX509), nKeyUsage, isCritical);
  }

  private native int XCertSetKeyUsageX(long lpX509, byte[] nKeyUsage, boolean isCritical);

  public int XCertSetExtendedKeyUsage(int pX509, byte[] nType, boolean isCritical) {
    return XCertSetExtendedKeyUsageX(GetHandle(pX509), nType, isCritical);
  }

  private native int XCertSetExtendedKeyUsageX(long lpX509, byte[] nType, boolean isCritical);

  public int XCertSetNetscapeCertType(int pX509, byte[] nType, boolean isCritical) {
    return XCertSetNetscapeCertTypeX(GetHandle(pX509), nType, isCritical);
  }

  private native int XCertSetNetscapeCertTypeX(long lpX509, byte[] nType, boolean isCritical);

  public int XCertSetSubjectKeyIdentifier(int pX509, byte[] nKeyIdentifier, boolean isCritical) {
    return XCertSetSubjectKeyIdentifierX(GetHandle(pX509), nKeyIdentifier, isCritical);
  }

  private native int XCertSetSubjectKeyIdentifierX(long lpX509, byte[] nKeyIdentifier, boolean isCritical);

  public int XCertSetAuthorityKeyIdentifier(int pX509, Object[] FSKeyID, boolean isCritical) {
    return XCertSetAuthorityKeyIdentifierX(GetHandle(pX509), FSKeyID, isCritical);
  }

  private native int XCertSetAuthorityKeyIdentifierX(long lpX509, Object[] FSKeyID, boolean isCritical);

  public int XCertSetCRLDistributionPoints(int pX509, Object lpszObject, boolean isCritical) {
    return XCertSetCRLDistributionPointsX(GetHandle(pX509), lpszObject, isCritical);
  }

  private native int XCertSetCRLDistributionPointsX(long lpX509, Object lpszObject, boolean isCritical);

  public int XCertSetExtension(int pX509, String ExtensionType, String szExtensionValue, boolean bCritical) {
    return XCertSetExtensionX(GetHandle(pX509), ExtensionType, szExtensionValue, bCritical);
  }

  private native int XCertSetExtensionX(long lpX509, String ExtensionType, String szExtensionValue, boolean bCritical);

  public int XCertSetExtensionByOID(int pX509, String OID, String szExtensionValue, boolean bCritical) {
    return XCertSetExtensionByOIDX(GetHandle(pX509), OID, szExtensionValue, bCritical);
  }

  private native int XCertSetExtensionByOIDX(long lpX509, String OID, String szExtensionValue, boolean bCritical);

  /**
   * The certificate request follows the same pattern as the certificate: create it, then set the
   * subject and a public key by id.
   */
  public int XCertReqCreate() {
    return PutHandle(XCertReqCreateX());
  }

  private native long XCertReqCreateX();

  public int XCertReqSetSubject(int pCertReq, String Subject) {
    return XCertReqSetSubjectX(GetHandle(pCertReq), Subject);
  }

  private native int XCertReqSetSubjectX(long lpCertReq, String Subject);

  public int XCertReqSetPublicKey(int pCertReq, int pKey) {
    return XCertReqSetPublicKeyX(GetHandle(pCertReq), GetHandle(pKey));
  }

  private native int XCertReqSetPublicKeyX(long lpCertReq, long lpKey);

  public String XCertReqGetSubject(int pCertReq, int nFlag) {
    return XCertReqGetSubjectX(GetHandle(pCertReq), nFlag);
  }

  private native String XCertReqGetSubjectX(long lpCertReq, int nFlag);

  /**
   * Returns a new id for the key held by the request; the request id stays valid alongside it.
   */
  public int XCertReqGetPublicKey(int pCertReq) {
    return PutHandle(XCertReqGetPublicKeyX(GetHandle(pCertReq)));
  }

  private native long XCertReqGetPublicKeyX(long lpCertReq);

  /**
   * Returns a new id for the public half derived from the private key id.
   */
  public int XPrivateKeyGetPublicKey(int pKey) {
    return PutHandle(XPrivateKeyGetPublicKeyX(GetHandle(pKey)));
  }

  private native long XPrivateKeyGetPublicKeyX(long lpKey);

  public byte[] XPublicKeyHashed(int pKey) {
    return XPublicKeyHashedX(GetHandle(pKey));
  }

  private native byte[] XPublicKeyHashedX(long lpKey);

  /**
   * Creates an empty native CRL for the setters and XCRLAddRevoked below.
   */
  public int XCRLCreate() {
    return PutHandle(XCRLCreateX());
  }

  private native long XCRLCreateX();

  public String XCRLGetIssuer(int pCRL, int nFlag) {
    return XCRLGetIssuerX(GetHandle(pCRL), nFlag);
  }

  private native String XCRLGetIssuerX(long lpCRL, int nFlag);

  public String XCRLGetLastUpdate(int pCRL, int nFlag) {
    return XCRLGetLastUpdateX(GetHandle(pCRL), nFlag);
  }

  private native String XCRLGetLastUpdateX(long lpCRL, int nFlag);

  public String XCRLGetNextUpdate(int pCRL, int nFlag) {
    return XCRLGetNextUpdateX(GetHandle(pCRL), nFlag);
  }

  private native String XCRLGetNextUpdateX(long lpCRL, int nFlag);

  public Object XCRLGetCRLNumber(int pCRL) {
    return XCRLGetCRLNumberX(GetHandle(pCRL));
  }

  private native Object XCRLGetCRLNumberX(long lpCRL);

  public Object XCRLGetAuthorityKeyIdentifier(int pCRL) {
    return XCRLGetAuthorityKeyIdentifierX(GetHandle(pCRL));
  }

  private native Object XCRLGetAuthorityKeyIdentifierX(long lpCRL);

  public int XCRLSetLastUpdate(int pCRL, String pString) {
    return XCRLSetLastUpdateX(GetHandle(pCRL), pString);
  }

  private native int XCRLSetLastUpdateX(long lpCRL, String pString);

  public int XCRLSetNextUpdate(int pCRL, String pString) {
    return XCRLSetNextUpdateX(GetHandle(pCRL), pString);
  }

  private native int XCRLSetNextUpdateX(long lpCRL, String pString);

  public int XCRLSetIssuer(int pCRL, String pString) {
    return XCRLSetIssuerX(GetHandle(pCRL), pString);
  }

  private native int XCRLSetIssuerX(long lpCRL, String pString);

  /**
   * Overload of the String issuer setter above. Here the int is resolved as an id, so passing a
   * plain number by mistake yields pointer 0 or another object.
   */
  public int XCRLSetIssuer(int pCRL, int lpIssuer) {
    return XCRLSetIssuerX(GetHandle(pCRL), GetHandle(lpIssuer));
  }

  private native int XCRLSetIssuerX(long lpCRL, long lpIssuer);

  public int XCRLSetAuthorityKeyIdentifier(int pCRL, Object[] pAuthorityKeyIdentifier, boolean blsCritical) {
    return XCRLSetAuthorityKeyIdentifierX(GetHandle(pCRL), pAuthorityKeyIdentifier, blsCritical);
  }

  private native int XCRLSetAuthorityKeyIdentifierX(long lpCRL, Object[] pAuthorityKeyIdentifier, boolean blsCritical);

  public int XCRLSetCRLNumber(int pCRL, byte[] pCRLNumber, boolean isCritical) {
    return XCRLSetCRLNumberX(GetHandle(pCRL), pCRLNumber, isCritical);
  }

  private native int XCRLSetCRLNumberX(long lpCRL, byte[] pCRLNumber, boolean isCritical);

  public int XCRLSortRevoked(int pCRL, int Dummy) {
    //the fun is unsupport at now
    return 0;
  }

  /**
   * Revokes by serial number given as text; the overload below takes a certificate id instead.
   */
  public int XCRLAddRevoked(int pCRL, String RevokedSerialNumber, String RevokeDate, int nReasonCode) {
    return XCRLAddRevokedX(GetHandle(pCRL), RevokedSerialNumber, RevokeDate, nReasonCode);
  }

  private native int XCRLAddRevokedX(long lpCRL, String RevokedSerialNumber, String RevokeDate, int nReasonCode);

  public int XCRLAddRevoked(int pCRL, int pCert, String RevokeDate, int nReasonCode) {
    return XCRLAddRevokedX(GetHandle(pCRL), GetHandle(pCert), RevokeDate, nReasonCode);
  }

  private native int XCRLAddRevokedX(long lpCRL, long lpCert, String RevokeDate, int nReasonCode);

  /**
   * The count comes from native code; XCRLGetRevokedInfo takes an index that is passed on
   * unchecked.
   */
  public int XCRLRevokedCount(int pCRL) {
    return XCRLRevokedCountX(GetHandle(pCRL));
  }

  private native int XCRLRevokedCountX(long lpCRL);

  public Object XCRLGetRevokedInfo(int pCRL, int index) {
    return XCRLGetRevokedInfoX(GetHandle(pCRL), index);
  }

  private native Object XCRLGetRevokedInfoX(long lpCRL, int index);

  /**
   * Looks up by serial number text; the overload below resolves a certificate id instead.
   */
  public Object XCRLRevoked(int pCRL, String lpszSerialNumber) {
    return XCRLRevokedX(GetHandle(pCRL), lpszSerialNumber);
  }

  private native Object XCRLRevokedX(long lpCRL, String lpszSerialNumber);

  public Object XCRLRevoked(int pCRL, int pCert) {
    return XCRLRevokedX(GetHandle(pCRL), GetHandle(pCert));
  }

  private native Object XCRLRevokedX(long lpCRL, long pCert);

  /**
   * Creates an empty PKCS#7 object that XPKCS7AddCertificate fills with certificates by id.
   */
  public int XPKCS7Create() {
    return PutHandle(XPKCS7CreateX());
  }

  private native long XPKCS7CreateX();

  public int XPKCS7AddCertificate(int pPKCS7, int pCert) {
    return XPKCS7AddCertificateX(GetHandle(pPKCS7), GetHandle(pCert));
  }

  private native int XPKCS7AddCertificateX(long lpPKCS7, long lpCert);

  public int XPKCS7GetCertCount(int pPKCS7) {
    return XPKCS7GetCertCountX(GetHandle(pPKCS7));
  }

  private native int XPKCS7GetCertCountX(long lpPKCS7);

  /**
   * Each call returns a new id for the certificate at index, so calling it twice for one index
   * yields two separate ids.
   */
  public int XPKCS7GetCert(int pPKCS7, int index) {
    return PutHandle(XPKCS7GetCertX(GetHandle(pPKCS7), index));
  }

  private native long XPKCS7GetCertX(long lpPKCS7, int index);

  public int XPKCS7GetUserCertificate(int pPKCS7) {
    return PutHandle(XPKCS7GetUserCertificateX(GetHandle(pPKCS7)));
  }

  private native long XPKCS7GetUserCertificateX(long lpPKCS7);

  public int XPKCS7GetSignerInfoCount(int pPKCS7) {
    return XPKCS7GetSignerInfoCountX(GetHandle(pPKCS7));
  }

  private native int XPKCS7GetSignerInfoCountX(long lpPKCS7);

  /**
   * Returns a new id per call, like XPKCS7GetCert; XPKCS7GetSignerInfoCount gives the native
   * count.
   */
  public int XPKCS7GetSignerInfo(int pPKCS7, int index) {
    return PutHandle(XPKCS7GetSignerInfoX(GetHandle(pPKCS7), index));
  }

  private native long XPKCS7GetSignerInfoX(long lpPKCS7, int index);

  public int XPKCS7GetSignerCertificate(int pPKCS7, int index) {
    return PutHandle(XPKCS7GetSignerCertificateX(GetHandle(pPKCS7), index));
  }

  private native long XPKCS7GetSignerCertificateX(long lpPKCS7, int index);

  public int XPKCS7GetCertChain(int pPKCS7) {
    return PutHandle(XPKCS7GetCertChainX(GetHandle(pPKCS7)));
  }

  private native long XPKCS7GetCertChainX(long lpPKCS7);

  public byte[] XPKCS7GetContent(int pPKCS7) {
    return XPKCS7GetContentX(GetHandle(pPKCS7));
  }

  private native byte[] XPKCS7GetContentX(long lpPKCS7);

  /**
   * Builds a native store from a file list and a directory. The returned id is what
   * XAddCertToStore, XPKCS7Sign and XVerifyCertChain take as their store argument.
   */
  public int XLoadStore(String pszFileNameList, String pszDirName) {
    return PutHandle(XLoadStoreX(pszFileNameList, pszDirName));
  }

  private native long XLoadStoreX(String pszFileNameList, String pszDirName);

  public int XAddCertToStore(int pCertStore, int pX509) {
    return XAddCertToStoreX(GetHandle(pCertStore), GetHandle(pX509));
  }

  private native int XAddCertToStoreX(long lpCertStore, long lpX509);

  public int XAddCRLToStore(int pCertStore, int pCRL) {
    return XAddCRLToStoreX(GetHandle(pCertStore), GetHandle(pCRL));
  }

  private native int XAddCRLToStoreX(long lpCertStore, long lpCRL);

  public int XSignObject(int pObject, int pKey, int nFlag) {
    return XSignObjectX(GetHandle(pObject), GetHandle(pKey), nFlag);
  }

  private native int XSignObjectX(long lpObject, long lpKey, int nFlag);

  public int XVerifyObject(int pObject, int pKey, int nFlag) {
    return XVerifyObjectX(GetHandle(pObject), GetHandle(pKey), nFlag);
  }

  private native int XVerifyObjectX(long lpObject, long lpKey, int nFlag);

  /**
   * Returns raw signature bytes, not an id, unlike XPKCS7Sign below.
   */
  public byte[] XPureSign(int pKey, byte[] pData, int nFlag) {
    return XPureSignX(GetHandle(pKey), pData, nFlag);
  }

  private native byte[] XPureSignX(long lpKey, byte[] pData, int nFlag);

  public int XPureVerify(int pKey, byte[] pData, byte[] pSignature, int nFlag) {
    return XPureVerifyX(GetHandle(pKey), pData, pSignature, nFlag);
  }

  private native int XPureVerifyX(long lpKey, byte[] pData, byte[] pSignature, int nFlag);

  public byte[] XPrivateDecrypt(int pKey, byte[] pData, int nFlag) {
    return XPrivateDecryptX(GetHandle(pKey), pData, nFlag);
  }

  private native byte[] XPrivateDecryptX(long lpKey, byte[] pData, int nFlag);

  public byte[] XPublicEncrypt(int pKey, byte[] pData, int nFlag) {
    return XPublicEncryptX(GetHandle(pKey), pData, nFlag);
  }

  private native byte[] XPublicEncryptX(long lpKey, byte[] pData, int nFlag);

  /**
   * Static and returns nothing, so it needs no instance or handle.
   */
  public static native void XCheckKeyUsage(int nFlag);

  public int XCheckKeyPair(int pPrivateKey, int pPublicKey) {
    return XCheckKeyPairX(GetHandle(pPrivateKey), GetHandle(pPublicKey));
  }

  private native int XCheckKeyPairX(long lpPrivateKey, long lpPublicKey);

  public static native String readPassword();

  /**
   * Resolves the key, certificate and store ids, and returns an id for the resulting PKCS#7
   * object. XPKCS7Verify, XPKCS7GetContent and the other PKCS7 getters accept that id.
   */
  public int XPKCS7Sign(int pKey, int pCert, int pCertStore, byte[] pData, int nFlag) {
    return PutHandle(XPKCS7SignX(GetHandle(pKey), GetHandle(pCert), GetHandle(pCertStore), pData, nFlag));
  }

  private native long XPKCS7SignX(long lpKey, long lpCert, long lpCertStore, byte[] pData, int nFlag);

  /**
   * An optional certificate id of 0 resolves to native pointer 0. lpszTime goes to native as text.
   */
  public int XPKCS7Verify(int pPKCS7, int pCert, byte[] pData, String lpszTime, int nFlag, int nValidateFlag, int nFlag2) {
    return XPKCS7VerifyX(GetHandle(pPKCS7), GetHandle(pCert), pData, lpszTime, nFlag, nValidateFlag, nFlag2);
  }

  private native int XPKCS7VerifyX(long lpPKCS7, long lpCert, byte[] pData, String lpszTime, int nFlag, int nValidateFlag, int nFlag2);

  public byte[] XPKCS7Encrypt(int pPKCS7, byte[] pData, int nFlag) {
    return XPKCS7EncryptX(GetHandle(pPKCS7), pData, nFlag);
  }

  private native byte[] XPKCS7EncryptX(long lpPKCS7, byte[] pData, int nFlag);

  public byte[] XPKCS7Decrypt(int pPKCS7, int pKey, byte[] EncryptData, int nFlag) {
    return XPKCS7DecryptX(GetHandle(pPKCS7), GetHandle(pKey), EncryptData, nFlag);
  }

  private native byte[] XPKCS7DecryptX(long lpPKCS7, long lpKey, byte[] EncryptData, int nFlag);

  /**
   * Private native used by PKCS7Sign; its keyID is a native pointer, not an id.
   */
  private native String PKCS7SignX(String CaCert, String Cert, String FileName, long keyID, byte[] AttachMessage, int Flag, int Flag2);

  /**
   * Resolves the int KeyID through the id map and passes 0 for Flag2.
   */
  public String PKCS7Sign(String CaCert, String Cert, String FileName, int KeyID, byte[] AttachMessage, int Flag) {
    return PKCS7SignX(CaCert, Cert, FileName, GetHandle(KeyID), AttachMessage, Flag, 0);
  }

  /**
   * Private native shared by the three PKCS7Verify overloads; each overload fills its last two int
   * slots differently.
   */
  private native int PKCS7VerifyX(long lpPKCS7, String CaCert, byte[] AttchedData, String RandmDate, int nVerifyFlag, int flag, int nValidateFlag);

  /**
   * Fills the native flag slot with 0 and puts the caller's Flag in the nValidateFlag slot.
   */
  public int PKCS7Verify(int PKCS7ID, String CaCert, byte[] AttchedData, String RandomDate, int nVerifyFlag, int Flag) {
    return PKCS7VerifyX(GetHandle(PKCS7ID), CaCert, AttchedData, RandomDate, nVerifyFlag, 0, Flag);
  }

  public String GetSignerInfo() {
    return strSignerInfo;
  }

  public String GetSignerCert() {
    return strSignerCert;
  }

  /**
   * Encodes the held signer info with encode mode 0, or returns null when no signer info pointer
   * is held.
   */
  public byte[] XGetSignerInfo() {
    return (hSignerInfo == 0) ? null : XEncodeObjectX(hSignerInfo, FS_TYPE_SIGNERINFO, 0);
  }

  public byte[] XGetSignerCert() {
    return (hSignerCert == 0) ? null : XEncodeObjectX(hSignerCert, FS_TYPE_CERTIFICATE, 0);
  }

  /**
   * Delegates to the seven-argument overload with flag 0.
   */
  public int PKCS7Verify(int PKCS7ID, String CaCert, byte[] AttchedData, String RandomDate, int nVerifyFlag, Date tsaGenTime) {
    return PKCS7Verify(PKCS7ID, CaCert, AttchedData, RandomDate, nVerifyFlag, 0, tsaGenTime);
  }

  /**
   * Converts the timestamp to whole seconds since the epoch and passes them in the nValidateFlag
   * slot; null becomes 0. For example, 90500 ms becomes 90. Second counts beyond Integer.MAX_VALUE
   * wrap in the int cast.
   */
  public int PKCS7Verify(int PKCS7ID, String CaCert, byte[] AttchedData, String RandomDate, int nVerifyFlag, int flag, Date tsaGenTime) {
    int time = (tsaGenTime == null) ? 0 : ((int) (tsaGenTime.getTime() / 1000));
    return PKCS7VerifyX(GetHandle(PKCS7ID), CaCert, AttchedData, RandomDate, nVerifyFlag, flag, time);
  }

  // PKCS#7 Byte[]
  public native String PKCS7Encrypt(String CaCert, byte[] AttchedData, int Flag, int Flag2);

  /**
   * The three-argument overloads here and below call the native form with Flag2 set to 0.
   */
  public String PKCS7Encrypt(String CaCert, byte[] AttchedData, int Flag) {
    return PKCS7Encrypt(CaCert, AttchedData, Flag, 0);
  }

  // PKCS#7 Path
  public native String PKCS7Encrypt(String CaCert, String InPath, int Flag, int Flag2);

  public String PKCS7Encrypt(String CaCert, String InPath, int Flag) {
    return PKCS7Encrypt(CaCert, InPath, Flag, 0);
  }

  public native byte[] PKCS7Decrypt(String CaCert, String Cert, String KeyParamString, String ContentBase64, int Flag, int Flag2);

  /**
   * Calls the six-argument native with Flag2 set to 0.
   */
  public byte[] PKCS7Decrypt(String CaCert, String Cert, String KeyParamString, String ContentBase64, int Flag) {
    return PKCS7Decrypt(CaCert, Cert, KeyParamString, ContentBase64, Flag, 0);
  }

  /**
   * Takes every certificate, request and response as a String. XOCSPVerifyCert below takes ids
   * instead.
   */
  public native int OCSPVerifyCert(String szCert, String szIssuerCert, String szCACert, String szResponderCert, String szOCSPReq, String szOCSPRsp, String szVerifyTime);

  /**
   * Resolves five ids, and any id that is 0 or unknown becomes native pointer 0.
   */
  public int XOCSPVerifyCert(int pCert, int pIssuerCert, int pCertStore, int pOCSPReq, int pOCSPRsp, String szVerifyTime) {
    return XOCSPVerifyCertX(GetHandle(pCert), GetHandle(pIssuerCert), GetHandle(pCertStore), GetHandle(pOCSPReq), GetHandle(pOCSPRsp), szVerifyTime);
  }

  private native int XOCSPVerifyCertX(long lpCert, long lpIssuerCert, long lpCertStore, long lpOCSPReq, long lpOCSPRsp, String szVerifyTime);

  public int XGenerateKey(int pKey, String KeyLabel, byte[] keyMSALgorithm, int nDesKeyLength, int flag) {
    return PutHandle(XGenerateKeyX(pKey, KeyLabel, keyMSALgorithm, nDesKeyLength, flag));
  }

  private native long XGenerateKeyX(int pKey, String KeyLabel, byte[] keyMSALgorithm, int nDesKeyLength, int flag);

  /**
   * Streaming encryption runs XEncryptInit, then XEncryptUpdate, then XEncryptFinal, all on the
   * same key id. The Java side holds no state between steps, and the caller supplies input and
   * output buffers together with their sizes.
   */
  public int XEncryptInit(int pKey, byte[] vector) {
    return XEncryptInitX(GetHandle(pKey), vector);
  }

  private native int XEncryptInitX(long lpKey, byte[] vector);

  public int XEncryptUpdate(int pKey, byte[] pbData, int nSizeOfBuffer, int nSizeOfData, byte[] pbBuffer, int nSizeOfCryText) {
    return XEncryptUpdateX(GetHandle(pKey), pbData, nSizeOfBuffer, nSizeOfData, pbBuffer, nSizeOfCryText);
  }

  private native int XEncryptUpdateX(long lpKey, byte[] pbData, int nSizeOfBuffer, int nSizeOfData, byte[] pbBuffer, int nSizeOfCryText);

  public int XEncryptFinal(int pHandle, byte[] pbBuffer, int nSizeOfBuffer) {
    return XEncryptFinalX(GetHandle(pHandle), pbBuffer, nSizeOfBuffer);
  }

  private native int XEncryptFinalX(long lpKey, byte[] pbBuffer, int nSizeOfBuffer);

  /**
   * The decrypt stream follows the same Init, Update, Final sequence, with caller-supplied buffers
   * and sizes.
   */
  public int XDecryptInit(int pKey, byte[] vector) {
    return XDecryptInitX(GetHandle(pKey), vector);
  }

  private native int XDecryptInitX(long lpKey, byte[] vector);

  public int XDecryptUpdate(int pHandle, byte[] pbBuffer, int nSizeOfBuffer, int nSizeOfCryText, byte[] pbData, int nSizeOfData) {
    return XDecryptUpdateX(GetHandle(pHandle), pbBuffer, nSizeOfBuffer, nSizeOfCryText, pbData, nSizeOfData);
  }

  private native int XDecryptUpdateX(long lpKey, byte[] pbBuffer, int nSizeOfBuffer, int nSizeOfCryText, byte[] pbData, int nSizeOfData);

  public int XDecryptFinal(int Key, byte[] clearText, int nLen) {
    return XDecryptFinalX(GetHandle(Key), clearText, nLen);
  }

  private native int XDecryptFinalX(long lpKey, byte[] clearText, int nLen);

  /**
   * Takes the verification time as an int, while XValidateCertificate below takes it as a String.
   */
  public int XVerifyCertChain(int pCert, int pStore, int flags, int nVerifyTime) {
    return XVerifyCertChainX(GetHandle(pCert), GetHandle(pStore), flags, nVerifyTime);
  }

  private native int XVerifyCertChainX(long lpCert, long lpStore, int flags, int nVerifyTime);

  public int XValidateCertificate(int pCert, String lpszTime, int flags) {
    return XValidateCertificateX(GetHandle(pCert), lpszTime, flags);
  }

  private native int XValidateCertificateX(long lpCert, String lpszTime, int flags);

  private native long XCreateRSAPublicKeyX(byte[] pModulus, byte[] pPublicExponent, int dwParam);

  // Signature Composite, Base64 is Signature
  public native String ComposeSignature(String Base64, String strCert, int nAlgOID);

  // PKCS10 Sign Generate
  public int XCryptGenerateCertRequest(int hSession, int rsaprivatekey, String Subject, int nDesKeyLength) {
    // Returns an id for the generated request, distinct from the session and key ids it was built
    // from.
    return PutHandle(XCryptGenerateCertRequestX(GetHandle(hSession), GetHandle(rsaprivatekey), Subject, nDesKeyLength));
  }

  private native long XCryptGenerateCertRequestX(long lhSession, long lpPrivateKey, String Subject, int nDesKeyLength);

  /**
   * Same wrapping as XCryptGenerateCertRequest, but the fourth argument goes to a native that
   * takes a hash algorithm.
   */
  public int FSXCryptGenerateCertRequest(int hSession, int rsaprivatekey, String Subject, int nHashAlgorithm) {
    return PutHandle(FSXCryptGenerateCertRequestX(GetHandle(hSession), GetHandle(rsaprivatekey), Subject, nHashAlgorithm));
  }

  private native long FSXCryptGenerateCertRequestX(long lhSession, long lpPrivateKey, String Subject, int nHashAlgorithm);

  /**
   * Returns an id for the generated symmetric key.
   */
  public int P11GenerateSymKey(int hSession, String strCAID, int nAlgorithm, int mechanismLength) {
    return PutHandle(P11GenerateSymKeyX(GetHandle(hSession), strCAID, nAlgorithm, mechanismLength));
  }

  private native long P11GenerateSymKeyX(long lhSession, String strCAID, int nAlgorithm, int mechanismLength);

  public byte[] P11WrapKey(int hSession, String strCAID, int pKey, String strKeyEncID, int keyType_WrapKey, int mechanismLength, long multipleCaridFlag) {
    return P11WrapKeyX(GetHandle(hSession), strCAID, pKey, strKeyEncID, keyType_WrapKey, mechanismLength, multipleCaridFlag);
  }

  private native byte[] P11WrapKeyX(long lhSession, String strCAID, int pKey, String strKeyEncID, int keyType_WrapKey, int mechanismLength, long multipleCaridFlag);

  public int P11UnWrapKey(int hSession, String strCAID, int KeyID, byte[] strWrapDate, String strKeyEncID, int keyType, int flags, long multipleCaridFlag) {
    return P11UnWrapKeyX(GetHandle(hSession), strCAID, KeyID, strWrapDate, strKeyEncID, keyType, flags, multipleCaridFlag);
  }

  private native int P11UnWrapKeyX(long lhSession, String strCAID, int KeyID, byte[] strWrapDate, String strKeyEncID, int keyType, int flags, long multipleCaridFlag);

  public int P11WriteSymKeyObject(int hSession, String strCAID, int nAlgorithm, byte[] cryptDataKeyWrapKey, int encType) {
    return P11WriteSymKeyObjectX(GetHandle(hSession), strCAID, nAlgorithm, cryptDataKeyWrapKey, encType);
  }

  private native int P11WriteSymKeyObjectX(long lhSession, String strCAID, int nAlgorithm, byte[] cryptDataKeyWrapKey, int encType);

  /**
   * Two read variants; the Ex form below adds a key type argument.
   */
  public byte[] P11ReadSymKeyObject(int hSession, String strCAID, int nAlgorithm, int flags) {
    return P11ReadSymKeyObjectX(GetHandle(hSession), strCAID, nAlgorithm, flags);
  }

  private native byte[] P11ReadSymKeyObjectX(long lhSession, String strCAID, int nAlgorithm, int flags);

  public byte[] P11ReadSymKeyObjectEx(int hSession, String strCAID, int nAlgorithm, int read_flag, int keyType) {
    return P11ReadSymKeyObjectExX(GetHandle(hSession), strCAID, nAlgorithm, read_flag, keyType);
  }

  private native byte[] P11ReadSymKeyObjectExX(long lhSession, String strCAID, int nAlgorithm, int read_flag, int keyType);

  /**
   * Data objects are read and written by label and index through the session id.
   */
  public byte[] P11ReadDataObject(int hSession, String label, int nIndex, int multipleCaridFlag) {
    return P11ReadDataObjectX(GetHandle(hSession), label, nIndex, multipleCaridFlag);
  }

  private native byte[] P11ReadDataObjectX(long lhSession, String label, int nIndex, int multipleCaridFlag);

  public int P11WriteDataObject(int hSession, String label, int nIndex, byte[] writeData, int multipleCaridFlag) {
    return P11WriteDataObjectX(GetHandle(hSession), label, nIndex, writeData, multipleCaridFlag);
  }

  private native int P11WriteDataObjectX(long lhSession, String label, int nIndex, byte[] writeData, int multipleCaridFlag);

  public byte[] P11SymEncryptEx(int hSession, String strCAID, int pIV, int nFlag, byte[] cryptData, byte[] InitVector, int vectorType) {
    return P11SymEncryptExX(GetHandle(hSession), strCAID, GetHandle(pIV), nFlag, cryptData, InitVector, vectorType);
  }

  private native byte[] P11SymEncryptExX(long lhSession, String strCAID, long pIV, int nFlag, byte[] cryptData, byte[] InitVector, int vectorType);

  public byte[] P11SymDecrypt(int hSession, String strCAID, int nFlag, byte[] decryptData, byte[] InitVector, int vectorType) {
    return P11SymDecryptX(GetHandle(hSession), strCAID, nFlag, decryptData, InitVector, vectorType);
  }

  private native byte[] P11SymDecryptX(long lhSession, String strCAID, int nFlag, byte[] decryptData, byte[] InitVector, int vectorType);

  /**
   * keyLen goes to native unchanged, and the returned array comes from native code.
   */
  public byte[] P11GetRandomNumber(int hSession, int keyLen) {
    return P11GetRandomNumberX(GetHandle(hSession), keyLen);
  }

  private native byte[] P11GetRandomNumberX(long lhSession, int keyLen);

  public int P11ChangeObjLabel(int hSession, String caOLD, int nObjectType, String caNew, int vectorType) {
    return P11ChangeObjLabelX(GetHandle(hSession), caOLD, nObjectType, caNew, vectorType);
  }

  private native int P11ChangeObjLabelX(long lhSession, String caOLD, int nObjectType, String caNew, int vectorType);

  public byte[] P11GenerateMAC(int hSession, String caID, int ktyeID, byte[] senddata, byte[] InitVector, int keyLen, int mechanism) {
    return P11GenerateMACX(GetHandle(hSession), caID, ktyeID, senddata, InitVector, keyLen, mechanism);
  }

  private native byte[] P11GenerateMACX(long lhSession, String caID, int ktyeID, byte[] senddata, byte[] InitVector, int keyLen, int mechanism);

  /**
   * Both PINs and the length go to native unchanged; only the session id is translated.
   */
  public int P11ChangePIN(int hSession, String pOldPin, String pNewPin, int keyInputLen) {
    return P11ChangePINX(GetHandle(hSession), pOldPin, pNewPin, keyInputLen);
  }

  private native int P11ChangePINX(long lhSession, String pOldPin, String pNewPin, int keyInputLen);

  public int P11SetObjExtractable(int hSession, String caID, int nObjectType, boolean extractable) {
    return P11SetObjExtractableX(GetHandle(hSession), caID, nObjectType, extractable);
  }

  private native int P11SetObjExtractableX(long lhSession, String caID, int nObjectType, boolean extractable);

  public byte[] P11HCAGetBasicData(int hSession, int index) {
    return P11HCAGetBasicDataX(GetHandle(hSession), index);
  }

  private native byte[] P11HCAGetBasicDataX(long lhSession, int index);

  /**
   * The GPKI getters select a key or certificate by index and keyPair, and return new ids.
   */
  public int GPKI_XGetPrivateKey(int hSession, int index, int keyPair) {
    return PutHandle(GPKI_XGetPrivateKeyX(GetHandle(hSession), index, keyPair));
  }

  private native long GPKI_XGetPrivateKeyX(long lhSession, int index, int keyPair);

  public int GPKI_XGetCertificate(int hSession, int index, int keyPair) {
    return PutHandle(GPKI_XGetCertificateX(GetHandle(hSession), index, keyPair));
  }

  private native long GPKI_XGetCertificateX(long lhSession, int index, int keyPair);

  /**
   * The PFX getters need no session: they pass the bytes and password to native code and wrap the
   * result as a new id.
   */
  public int PFX_XGetPrivateKey(byte[] lpPFXData, String sPassword, int index, int pfxType) {
    return PutHandle(PFX_XGetPrivateKeyX(lpPFXData, sPassword, index, pfxType));
  }

  /**
   * Public as well, so callers can get the raw native pointer, which never enters handleMap.
   */
  public native long PFX_XGetPrivateKeyX(byte[] lpPFXData, String sPassword, int index, int pfxType);

  public int PFX_XGetCertificate(byte[] lpPFXData, String sPassword, int index, int pfxType) {
    return PutHandle(PFX_XGetCertificateX(lpPFXData, sPassword, index, pfxType));
  }

  public native long PFX_XGetCertificateX(byte[] lpPFXData, String sPassword, int index, int pfxType);

  public native int TrySocketConnect(String pszHost, int nPort, int nDelay);

  /**
   * Hex-encodes bytes as two lowercase digits each; an empty array yields an empty string.
   */
  public static String toHexString(byte[] aData) {
    String slice = "";
    java.io.ByteArrayOutputStream BOS = new java.io.ByteArrayOutputStream();

    for (int i = 0; i < aData.length; i++) {
      // it's signed not uint8
      byte[] temp = Integer.toHexString(aData[i]).getBytes();
      // Integer.toHexString sign-extends the byte. 5 gives "5", padded to "05"; 127 gives "7f" as
      // is; -128 gives "ffffff80", trimmed to its last two digits "80".
      switch (temp.length) {
        case 1:
          slice = "0" + Integer.toHexString(aData[i]);
          break;
        case 2:
          slice = Integer.toHexString(aData[i]);
          break;
        default:
          slice = Integer.toHexString(aData[i]);
          slice = slice.substring(slice.length() - 2, slice.length());
          break;
      }

      // Writes exactly two characters per input byte, so a 3-byte input gives a 6-character
      // string.
      BOS.write(slice.getBytes(), 0, 2);
    }
    return BOS.toString();
  }

  // MAC1
  public static String getStrMAC(byte[] aData) throws java.security.GeneralSecurityException {
    // Computes a MAC over aData with a key taken from aData itself. Bytes 0-15 form keys one and
    // two, and bytes 0-7 are reused as key three, giving a 24-byte triple DES key. aData must hold
    // at least 16 bytes, or the copy loop throws ArrayIndexOutOfBoundsException.
    String strMAC = "";
    byte[] strKey = new byte[24];
    javax.crypto.spec.IvParameterSpec ivParameterSpec = null;

    for (int i = 0; i < 16; i++) {
      strKey[i] = aData[i];
    }
    // Repeating bytes 0-7 makes the third DES key equal the first.
    for (int i = 0; i < 8; i++) {
      strKey[i + 16] = aData[i];
    }

    // Generate MAC Initial Vector as 0x00 * 8
    ivParameterSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);

    javax.crypto.spec.SecretKeySpec key = new SecretKeySpec(strKey, "TripleDES");
    // With NoPadding, an input length that is not a multiple of 8 makes doFinal throw
    // IllegalBlockSizeException, a GeneralSecurityException that this method declares.
    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("TripleDES/CBC/NoPadding");

    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, ivParameterSpec);

    // Encrypts all of aData, key bytes included, under a zero IV; the CBC output is as long as the
    // input.
    byte[] outMACData = cipher.doFinal(aData);

    // Masking with 0xFF and padding values below 16 gives two lowercase hex digits per byte, so
    // byte i occupies characters 2i and 2i+1.
    for (int i = 0; i < outMACData.length; i++) {
      int v = outMACData[i] & 0xFF;
      if (v < 16) {
        strMAC += "0";
      }
      strMAC += Integer.toHexString(v);
    }

    // Characters 28 to 31 are ciphertext bytes 14 and 15, the last two bytes of the second 8-byte
    // block, upper-cased. For 16 bytes of input these are the final two bytes of the CBC result.
    // Blocks after the second do not affect the returned value.
    return strMAC.substring(28, 32).toUpperCase();
  }
}

package com.fenmedor.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FSP11Crypt
{
	public static Hashtable hcaToken;
	private int pCTX = 0;
	private int pObjectListArray = 0;
	private int ObjectListCount = 0;
	private int ErrorCode;
	private String strSignerInfo;
	private String strSignerCert;
	private int hSignerCert = 0;
	private int hSignerInfo = 0;
	private int iLoginRequired = 0;
	private static int iLoginCount = 0;

	/** Version number of current FSP11CryptJNI Java Class: major,minor,build,revision. */
	public static final String Version = "1,1,11,704";
	// for pkcs#11 Init method
	private String p11lib;

	static
	{
		System.loadLibrary("fsp11cryptjni");
		String s = GetNativeVersion();
		if (!s.equals(Version))
		{
			StringTokenizer st = new StringTokenizer(Version, ",");
			StringTokenizer st1 = new StringTokenizer(s, ",");
			// try to compare version number
			if (st.countTokens() != 4)
			{
				throw new RuntimeException(
						"FSP11CryptJNI Java class version incorrect: "
								+ Version);
			}
			else
			{
				if (st1.countTokens() != 4)
				{
					throw new RuntimeException(
							"FSP11CryptJNI Java class lib version incorrect: "
									+ s);
				}
				else
				{
					for (int i = 0; i < 4; i++)
					{
						int ver = Integer.parseInt(st.nextToken());
						int ver1 = Integer.parseInt(st1.nextToken());
						if (ver > ver1)
						{
							throw new RuntimeException(
									"FSP11CryptJNI Java class/dll not match: class version: "
											+ Version + ", lib version: " + s);
						}
						else if (ver < ver1)
						{
							// native library is newer: OK
							break;
						}
					}
				}
			}
		}
		hCTX = Collections.synchronizedMap(new HashMap());
	}
	/** Return code: Success. */
	public static final int FS_RTN_SUCCESS = 0;
	/** Return code: Unknown error. */
	public static final int FS_RTN_ERROR = 5001;
	/** Return code: Memory allocation error. */
	public static final int FS_RTN_MEMALLOC_ERROR = 5002;
	/**
	 * Return code: Buffer size too small, please reallocate a larger buffer and
	 * call again.
	 */
	public static final int FS_RTN_BUFFER_TOO_SMALL = 5003;
	/** Return code: Function not supported. */
	public static final int FS_RTN_FUNCTION_UNSUPPORT = 5004;
	/** Return code: Invalid parameters. */
	public static final int FS_RTN_INVALID_PARAM = 5005;
	/** Return code: Invalid handle. */
	public static final int FS_RTN_INVALID_HANDLE = 5006;
	/** Return code: Toolkit expired. */
	public static final int FS_RTN_LIB_EXPIRE = 5007;
	/** Return code: Base64 decode error. */
	public static final int FS_RTN_BASE64_ERROR = 5008;
	/** Return code: Certificate not found. */
	public static final int FS_RTN_CERT_NOT_FOUND = 5010;
	/** Return code: Certificate is expired. */
	public static final int FS_RTN_CERT_EXPIRED = 5011;
	/** Return code: Certificate is not yet valid. */
	public static final int FS_RTN_CERT_NOT_YET_VALID = 5012;
	/**
	 * Return code: Certificate expire date is not after the revoked date of a
	 * CRL entry.
	 */
	public static final int FS_RTN_CERT_EXPIRE_OR_NOT_YET_USE = 5013;
	/** Return code: Certificate information not accepted. */
	public static final int FS_RTN_CERT_DENIED = 5014;
	/** Return code: No issuer certificate or wrong issuer DN format. */
	public static final int FS_RTN_CERT_NOISSUER = 5015;
	/** Return code: Signer certificate has a bad signature. */
	public static final int FS_RTN_CERT_BAD_SIGNATURE = 5016;
	/**
	 * Return code: Certificate virification failed, "keyUsage" extension of
	 * certificate does not permit certificate signing.
	 */
	public static final int FS_RTN_CERT_INVALID_KEYUSAGE = 5017;
	/** Return code: Certificate is revoked. */
	public static final int FS_RTN_CERT_REVOKED = 5020;
	/** Return code: The subject's private key has been compromised. */
	public static final int FS_RTN_CERT_KEY_COMPROMISED = 5021;
	/** Return code: The CA's private key had been compromised. */
	public static final int FS_RTN_CERT_CA_COMPROMISED = 5022;
	/**
	 * Return code: Certificate subject name change does not necessarily
	 * revocation.
	 */
	public static final int FS_RTN_CERT_AFFILIATION_CHANGED = 5023;
	/** Return code: Certificate has been superseded. */
	public static final int FS_RTN_CERT_SUPERSEDED = 5024;
	/** Return code: Certificate is no longer valid. */
	public static final int FS_RTN_CERT_CESSATION = 5025;
	/** Return code: Certificate is in hold. */
	public static final int FS_RTN_CERT_HOLD = 5026;
	/** Return code: CRL expired. */
	public static final int FS_RTN_CRL_EXPIRED = 5030;
	/** Return code: CRL is not yet valid. */
	public static final int FS_RTN_CRL_NOT_YET_VALID = 5031;
	/** Return code: CRL not found. */
	public static final int FS_RTN_CRL_NOT_FOUND = 5032;
	/** Return code: Get digest error. */
	public static final int FS_RTN_GET_DIGEST_ERROR = 5035;
	/** Return code: Signature format is correct, but value incorrect. */
	public static final int FS_RTN_BAD_SIGNATURE = 5036;
	/** Return code: No signature data. */
	public static final int FS_RTN_BAD_CONTENT = 5037;
	/** Return code: Invalid certificate. */
	public static final int FS_RTN_INVALID_CERT = 5040;
	/** Return code: Invalid CRL. */
	public static final int FS_RTN_INVALID_CRL = 5041;
	/** Return code: Invalid PKCS7 signature structure. */
	public static final int FS_RTN_INVALID_PKCS7 = 5042;
	/** Return code: Invalid key. */
	public static final int FS_RTN_INVALID_KEY = 5043;
	/** Return code: Invalid PKCS10 certificate request. */
	public static final int FS_RTN_INVALID_CERTREQ = 5044;
	/** Return code: Invalid file format. */
	public static final int FS_RTN_INVALID_FORMAT = 5045;
	/** Return code: Object not found. */
	public static final int FS_RTN_OBJ_NOT_FOUND = 5050;
	/** Return code: Original content missing in PKCS#7 structure. */
	public static final int FS_RTN_PKCS7_NO_CONTENT = 5051;
	/** Return code: Certificate missing in PKCS#7 structure. */
	public static final int FS_RTN_PKCS7_NO_CERTIFICATE = 5052;
	/** Return code: Signer info missing in PKCS#7 structure. */
	public static final int FS_RTN_PKCS7_NO_SIGNERINFO = 5053;
	/** Return code: Certificate and key not match. */
	public static final int FS_RTN_UNMATCH_CERT_KEY = 5060;
	/** Return code: Cryptographic operation error, sign failed. */
	public static final int FS_RTN_SIGN_ERROR = 5061;
	/** Return code: Cryptographic operation error, verify signature failed. */
	public static final int FS_RTN_VERIFY_ERROR = 5062;
	/** Return code: Cryptographic operation error, encrypt failed. */
	public static final int FS_RTN_ENCRYPT_ERROR = 5063;
	/** Return code: Cryptographic operation error, decrypt failed. */
	public static final int FS_RTN_DECRYPT_ERROR = 5064;
	/** Return code: Cryptographic operation error, generate key failed. */
	public static final int FS_RTN_GENKEY_ERROR = 5065;
	/** Return code: Cryptographic operation error, user cancelled operation. */
	public static final int FS_RTN_OPERATION_CANCELED = 5070;
	/** Flag constant: Verify CRL. */
	public static final int FS_FLAG_VERIFY_CRL = 2;
	/** Flag constant: not include certificate in PKCS#7 struct. */
	public static final int FS_FLAG_CERT_NOATTACH = 256;
	/** Flag constant: include all certifivate chain in PKCS#7 struct. */
	public static final int FS_FLAG_CERT_ATTACHALL = 512;
	/** Flag constant: Only verify message content, not verify certificate. */
	public static final int FS_FLAG_VERIFY_CONTENT_ONLY = 0;
	/** Flag constant: Verify certificate chain. */
	public static final int FS_FLAG_VERIFY_CERTCHAIN = 1;
	/** Flag constant: Verify certificate chain and CRL. */
	public static final int FS_FLAG_VERIFY_FULL = 3;
	/** Flag constant: Do not padding. */
	public static final int FS_FLAG_NO_PADDING = 1;
	/** Flag constant: Base64 encode. */
	public static final int FS_FLAG_BASE64_ENCODE = 4096;
	/** Flag constant: Base64 decode. */
	public static final int FS_FLAG_BASE64_DECODE = 8192;
	/** Flag constant: Detached PKCS#7 signature. */
	public static final int FS_FLAG_DETACHMSG = 16384;
	/** Object type constant: CERTIFICATE. */
	public static final int FS_TYPE_CERTIFICATE = 1;
	/** Object type constant: CERTREQUEST. */
	public static final int FS_TYPE_CERTREQUEST = 2;
	/** Object type constant: CRL. */
	public static final int FS_TYPE_CRL = 3;
	/** Object type constant: PKCS7. */
	public static final int FS_TYPE_PKCS7 = 4;
	/** Object type constant: SIGNERINFO. */
	public static final int FS_TYPE_SIGNERINFO = 5;
	/** Object type constant: PRIVATE KEY. */
	public static final int FS_TYPE_PRIVATEKEY = 6;
	/** Object type constant: PUBLIC KEY. */
	public static final int FS_TYPE_PUBLICKEY = 7;
	/** Object type constant: STORE. */
	public static final int FS_TYPE_STORE = 8;
	/** Object type constant: HASH value. */
	public static final int FS_TYPE_HASH = 9;
	/** Object type constant: Symmetric Key. */
	public static final int FS_TYPE_SYMKEY = 10;
	/** Algorithm constant: DES. */
	public static final int FS_ALGOR_DES = 1;
	/** Algorithm constant: 3DES. */
	public static final int FS_ALGOR_3DES = 2;
	/** Algorithm constant: IDEA. */
	public static final int FS_ALGOR_IDEA = 3;
	/** Algorithm constant: RC4. */
	public static final int FS_ALGOR_RC4 = 4;
	/** Algorithm constant: AES256. */
	public static final int FS_ALGOR_AES256 = 5;
	/** Algorithm constant: MD5. */
	public static final int FS_ALGOR_MD5 = 1;
	/** Algorithm constant: SHA1. */
	public static final int FS_ALGOR_SHA1 = 2;
	/** PAD constant: do not pad. */
	public static final int FS_PAD_NOPAD = 4;
	/** PAD constant: pad with 0x00. */
	public static final int FS_PAD_ZERO = 8;
	/** AES: ECB mode. */
	public static final int FS_FLAG_MODE_ECB = 0x0010;
	/** AES: CBC mode. */
	public static final int FS_FLAG_MODE_CBC = 0x0020;
	/** AES: CBC_PAD mode. */
	public static final int FS_FLAG_MODE_CBC_PAD = 0x0040;
	/** Flag constant: hash the data. */
	public static final int FS_FLAG_DOHASH = 0x10000;
	/** No hash oid will be include the when method using pkcs1 padding . */
	public static final int FS_FLAG_NOHASHOID = 0x20000;
	/**  PBKDF1 */
	public static final int FS_FLAG_PBKDF1 = 1; 
	/**  PBKDF2*/
	public static final int FS_FLAG_PBKDF2 = 2;
	/** RTN_ERROR:CRL issuer not found. */
	public static final int FS_RTN_CRL_NOISSUER = 5401;
	/** RTN_ERROR:No signature inside. */
	public static final int FS_RTN_OCSP_NOSIGNATURE = 5410;
	/** RTN_ERROR:OCSP signing certificate not found in response. */
	public static final int FS_RTN_OCSP_NOSIGNCERT = 5411;
	/** RTN_ERROR:No OCSP data. */
	public static final int FS_RTN_OCSP_NODATA = 5412;
	/** RTN_ERROR:Unsupported OCSP response type */
	public static final int FS_RTN_OCSP_UNSUPPORTRESPONSE = 5413;
	/**
	 * RTN_ERROR:Could not understand OCSP response or invalid OCSP response
	 * data
	 */
	public static final int FS_RTN_OCSP_INVALIDRESPONSE = 5414;
	/** RTN_ERROR:No match certificate IDs */
	public static final int FS_RTN_OCSP_NOMATCHCERTID = 5415;
	/** RTN_ERROR:Certificate unknown */
	public static final int FS_RTN_OCSP_CERTSTATUS_UNKNOWN = 5416;
	/**
	 * RTN_ERROR:Certificate unknown,responderId signer certificate not match
	 * OCSP response
	 */
	public static final int FS_RTN_OCSP_INVALIDRESPID = 5417;
	/** RTN_ERROR:nonce not successfully checked */
	public static final int FS_RTN_OCSP_INVALIDRESPNONCE = 5418;
	/** RTN_ERROR: request did not comply with server. */
	public static final int FS_RTN_OCSP_RSPSTATUS_INVALIDREQUEST = 5420;
	/** RTN_ERROR:server error. */
	public static final int FS_RTN_OCSP_RSPSTATUS_INTERNALERROR = 5421;
	/** RTN_ERROR:try again later. */
	public static final int FS_RTN_OCSP_RSPSTATUS_TRYLATER = 5422;
	/** RTN_ERROR:signature required. */
	public static final int FS_RTN_OCSP_RSPSTATUS_SIGREQUIRED = 5423;
	/** RTN_ERROR:request unauthorized. */
	public static final int FS_RTN_OCSP_RSPSTATUS_UNAUTHORIZED = 5424;
	/** RTN_ERROR:unknown error. */
	public static final int FS_RTN_OCSP_RSPSTATUS_UNKNOWN = 5425;
	/** RTN_ERROR:socket error. */
	public static final int FS_RTN_SOCKET_ERROR = 5500;
	/** RTN_ERROR:DNS error. */
	public static final int FS_RTN_SOCKET_UNKNOWN_HOST = 5501;
	/** RTN_ERROR:socket connect error. */
	public static final int FS_RTN_SOCKET_CONNECT_ERROR = 5502;
	/** RTN_ERROR:socket send error. */
	public static final int FS_RTN_SOCKET_SEND_ERROR = 5503;
	/** RTN_ERROR:socket receive error. */
	public static final int FS_RTN_SOCKET_RECV_ERROR = 5504;
	/** RTN_ERROR:if receive length is zero. */
	public static final int FS_RTN_SOCKET_CLOSED = 5505;
	/** Digital Signature */
	public static final int FS_KU_DIGITAL_SIGNATURE = 0x80;
	/** Non Repudiation */
	public static final int FS_KU_NON_REPUDIATION = 0x40;
	/** Key Encipherment */
	public static final int FS_KU_KEY_ENCIPHERMENT = 0x20;
	/** Data Encipherment */
	public static final int FS_KU_DATA_ENCIPHERMENT = 0x10;
	/** Key Agreement */
	public static final int FS_KU_KEY_AGREEMENT = 0x08;
	/** Key Cert Sign */
	public static final int FS_KU_KEY_CERT_SIGN = 0x04;
	/** CRL Sign */
	public static final int FS_KU_CRL_SIGN = 0x02;
	/** Encipher Only */
	public static final int FS_KU_ENCIPHER_ONLY = 0x01;
	/** Decipher Only */
	public static final int FS_KU_DECIPHER_ONLY = 0x8000;
	/** SSL server */
	public static final int FS_XKU_SSL_SERVER_AUTH = 0x0001;
	/** SSL client */
	public static final int FS_XKU_SSL_CLIENT_AUTH = 0x0002;
	/** Email protection */
	public static final int FS_XKU_EMAIL_PROTECTION = 0x0004;
	/** Code signing */
	public static final int FS_XKU_CODE_SIGN = 0x0008;
	/** Microsoft Server Gated Crypto */
	public static final int FS_XKU_MS_SGC = 0x0010;
	/** Netscape Server Gated Crypto */
	public static final int FS_XKU_NS_SGC = 0x0020;
	/** MS Smart card login */
	public static final int FS_XKU_MS_SCARD_LOGON = 0x0040;
	/** Time stamping */
	public static final int FS_XKU_TIME_STAMP = 0x0080;
	/** MS Individual code signing */
	public static final int FS_XKU_MS_CODE_IND = 0x0100;
	/** MS Commercial code signing */
	public static final int FS_XKU_MS_CODE_COM = 0x0200;
	/** CTL signing */
	public static final int FS_XKU_MS_CTL_SIGN = 0x0400;
	/** MS Encrypted File System */
	public static final int FS_XKU_MS_EFS = 0x0800;
	/** Delta CRL */
	public static final int FS_XKU_DELTA_CRL = 0x1000;
	/** ReasonCode in CRL */
	public static final int FS_XKU_CRL_REASON = 0x2000;
	/** Invalidity Date in CRL */
	public static final int FS_XKU_INVALIDITY_DATE = 0x4000;
	/** SXNet */
	public static final int FS_XKU_SXNET = 0x8000;
	/** PKCS#11 constants */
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

	public static final int FSP11_RTN_MEMORY_ALLOCATE_FAIL = FS_RTN_MEMALLOC_ERROR;

	public static final int FSP11_RTN_OBJECT_NOT_EXIST = 9100;

	public static final int FSP11_RTN_OBJECT_EXIST = 9101;

	public static final int FSP11_RTN_OBJECT_HAS_PROBLEM = 9102;

	public static final int FSP11_RTN_LOAD_LIBRARY_FAIL = 9110;

	public static final int FSP11_RTN_LIBRARY_NOT_LOAD = 9111;

	// Object Type
	/** Object type: DATA */
	public static final int FSP11_DATA_OBJECT = 0x10;
	/** Object type: CERT */
	public static final int FSP11_CERTIFICATE_OBJECT = 0x11;
	/** Object type: RSA public key */
	public static final int FSP11_RSA_PUBLIC_KEY_OBJECT = 0x12;
	/** Object type: RSA private key */
	public static final int FSP11_RSA_PRIVATE_KEY_OBJECT = 0x13;
	/** Object type: DES key */
	public static final int FSP11_DES_SECRET_KEY_OBJECT = 0x14;
	/** Object type: DES2 key */
	public static final int FSP11_DES2_SECRET_KEY_OBJECT = 0x15;
	/** Object type: DES3 key */
	public static final int FSP11_DES3_SECRET_KEY_OBJECT = 0x24;
	/** Object type: AES key */
	public static final int FSP11_AES256_SECRET_KEY_OBJECT = 0x26;
	/** Object type: RC4 key */
	public static final int FSP11_RC4_SECRET_KEY_OBJECT = 0x34;
	// flags for crypt
	/** Mechanism: MD5 */
	public static final int FSP11_MD5 = 0x100;
	/** Mechanism: SHA1 */
	public static final int FSP11_SHA1 = 0x101;
	/** Mechanism: DES */
	public static final int FSP11_DES_ECB = 0x210;
	public static final int FSP11_DES_CBC = 0x211;
	public static final int FSP11_DES_CBC_PAD = 0x212;
	/** Mechanism: DES3 */
	public static final int FSP11_DES3_ECB = 0x220;
	public static final int FSP11_DES3_CBC = 0x221;
	public static final int FSP11_DES3_CBC_PAD = 0x222;
	/** Mechanism: AES */
	public static final int FSP11_AES_ECB = 0x240;
	public static final int FSP11_AES_CBC = 0x241;
	public static final int FSP11_AES_CBC_PAD = 0x242;

	public static final int FSP11_FLAG_WRAP = 0x1000;

	public static final int FSP11_FLAG_UNWRAP = 0x2000;

	public static final int FSP11_FLAG_SENSITIVE = 0x4000;

	public static final int FSP11_FLAG_EXTRACTABLE = 0x8000;

	/**
	 * TokenReference per PKCS#11 library, for ctx reference counting
	 */
	static private Map hCTX;

	static private class TokenReference
	{
		int ctx;
		int reference;
		int inittype;	// 0=not initialized, 1=P11Init, 2=P11MTInit, otherwise P11InitEx's synchronizer
	}

	/**
	 * Frees the signer handles when the object is finalized.
	 */

	protected void finalize() throws Throwable
	{
		if (hSignerCert != 0)
		{
			XFreeHandle(hSignerCert);
		}
		if (hSignerInfo != 0)
		{
			XFreeHandle(hSignerInfo);
		}
	}

	public native int XP11SyncCriticalSection();

	public native int XP11SyncMutex();

	private native int XP11MTInit(String lib);

	private native int XP11Init(String lib);

	private native int XP11InitEx(String lib, int hSynchronizer);

	private native int XP11Final(int ctx);

	private TokenReference getTokenReference(String lib)
	{
		TokenReference tref = (TokenReference) hCTX.get(lib);
		if (tref == null)
		{
			synchronized (hCTX)
			{
				tref = (TokenReference) hCTX.get(lib);
				if (tref == null)
				{
					tref = new TokenReference();
					tref.ctx = 0;
					tref.reference = 0;
					tref.inittype = 0;
					hCTX.put(lib, tref);
				}
			}
		}
		return tref;
	}

	public FSP11Crypt()
	{
	}

	public FSP11Crypt(FSP11Crypt c)
	{
		pCTX = c.pCTX;
		p11lib = c.p11lib;
		if (pCTX != 0)
		{
			TokenReference tref = getTokenReference(p11lib);
			synchronized (tref)
			{
				tref.reference++;
			}
		}
	}

	/**
	 * Reference count PKCS#11 library
	 */
	public void Init(String p11lib)
	{
		TokenReference tref = getTokenReference(p11lib);
		synchronized (tref)
		{
			if (tref.reference == 0)
			{
				int ctx = XP11Init(p11lib);
				if (ctx != 0)
				{
					tref.reference++;
					tref.ctx = ctx;
					tref.inittype = 1;
				}
			}
			else
			{
				if (tref.inittype != 1)
				{
					throw new RuntimeException(
							"PKCS#11 already initialized by different method");
				}
				tref.reference++;
			}
		}
		this.p11lib = p11lib;
		pCTX = tref.ctx;
	}

	public void P11Init(String p11lib)
	{
		TokenReference tref = getTokenReference(p11lib);
		synchronized (tref)
		{
			if (tref.reference == 0)
			{
				int ctx = XP11Init(p11lib);
				if (ctx != 0)
				{
					tref.reference++;
					tref.ctx = ctx;
					tref.inittype = 1;
				}
			}
			else
			{
				if (tref.inittype != 1)
				{
					throw new RuntimeException(
							"PKCS#11 already initialized by different method");
				}
				tref.reference++;
			}
		}
		this.p11lib = p11lib;
		pCTX = tref.ctx;
	}

	/**
	 * multithread support, Reference count configured PKCS#11 library
	 * 
	 */
	public void P11MTInit(String p11lib)
	{
		TokenReference tref = getTokenReference(p11lib);
		synchronized (tref)
		{
			if (tref.reference == 0)
			{
				int ctx = XP11MTInit(p11lib);
				if (ctx != 0)
				{
					tref.reference++;
					tref.ctx = ctx;
					tref.inittype = 2;
				}
			}
			else
			{
				if (tref.inittype != 2)
				{
					throw new RuntimeException(
							"PKCS#11 already initialized by different method");
				}
				tref.reference++;
			}
		}
		this.p11lib = p11lib;
		pCTX = tref.ctx;
	}

	/**
	 * Reference count configured PKCS#11 library, initialized with the given
	 * synchronizer
	 */
	public void P11InitEx(String p11lib, int hSynchronizer)
	{
		TokenReference tref = getTokenReference(p11lib);
		synchronized (tref)
		{
			if (tref.reference == 0)
			{
				int ctx = XP11InitEx(p11lib, hSynchronizer);
				if (ctx != 0)
				{
					tref.reference++;
					tref.ctx = ctx;
					tref.inittype = hSynchronizer;
				}
			}
			else
			{
				if (tref.inittype != hSynchronizer)
				{
					throw new RuntimeException(
							"PKCS#11 already initialized by different method");
				}
				tref.reference++;
			}
		}
		this.p11lib = p11lib;
		pCTX = tref.ctx;
	}

	public void Final()
	{
		TokenReference tref = getTokenReference(p11lib);
		synchronized (tref)
		{
			if (pCTX != 0 && tref.reference > 0)
			{
				tref.reference--;
				if (tref.reference == 0)
				{
					tref.ctx = 0;
					XP11Final(pCTX);
				}
			}
		}
		pCTX = 0;
	}

	public void P11Final()
	{
		TokenReference tref = getTokenReference(p11lib);
		synchronized (tref)
		{
			if (pCTX != 0 && tref.reference > 0)
			{
				tref.reference--;
				if (tref.reference == 0)
				{
					tref.ctx = 0;
					XP11Final(pCTX);
				}
			}
		}
		pCTX = 0;
	}

	// PKCS#11 APIs

	private native int XP11OpenSession(int ctx);

	public int P11OpenSession()
	{
		return XP11OpenSession(pCTX);
	}

	public int OpenSession()
	{
		return XP11OpenSession(pCTX);
	}

	private native int XP11CloseSession(int session);

	public void P11CloseSession(int session)
	{
		XP11CloseSession(session);
	}

	public void CloseSession(int session)
	{
		XP11CloseSession(session);
	}

	public native int XP11Login_SO(int session, String pin);

	public native int XP11Login(int session, String pin);

	// only the first of nested logins reaches the token
	public int XP11Login_RC(int session, String pin)
	{
		synchronized (FSP11Crypt.class)
		{
			if (iLoginCount++ == 0)
			{
				int rv = XP11Login(session, pin);
				if (rv != 0)
					iLoginCount--;
				return rv;
			}
			else
				return 0;
		}
	}

	public native int Login(int session, String pin);

	public native int XP11BankLogin(int session, String bankCode, String pin, String otp);
	

	public native int XP11LoginInit(int session);

	public native int LoginInit(int session);

	public native int XP11LoginUpdate(int session, String pin);

	public native int LoginUpdate(int session, String pin);

	public native int XP11LoginFinal(int session);

	public native int LoginFinal(int session);

	public int P11LoginRequired()
	{
		return iLoginRequired;
	}

	public native int XP11Logout(int session);

	// only the last of nested logouts reaches the token
	public int XP11Logout_RC(int session)
	{
		synchronized (FSP11Crypt.class)
		{
			if (--iLoginCount <= 0)
			{
				if (iLoginCount < 0)
					iLoginCount = 0;

				return XP11Logout(session);
			}

			return 0;
		}
	}

	public native int Logout(int session);

	private native int XP11SetCurrentSlot(int ctx, int slot);

	public native int XSetCurrentSlot(int ctx, int slot);

	public int P11SetCurrentSlot(int slot)
	{
		return XP11SetCurrentSlot(pCTX, slot);
	}

	public int SetCurrentSlot(int slot)
	{
		return XP11SetCurrentSlot(pCTX, slot);
	}

	public int GetErrorCode()
	{
		return ErrorCode;
	}

	public static native String GetNativeVersion();

	public native int P11GetObjectList(int session, int object_type);

	private native String XP11GetObjectListLabel(int session, int ObjectArray,
			int index);

	public String P11GetObjectListLabel(int session, int index)
	{
		return XP11GetObjectListLabel(session, pObjectListArray, index);
	}

	private native int XP11GetObjectListObjectType(int session,
			int ObjectArray, int index);

	public int P11GetObjectListObjectType(int session, int index)
	{
		return XP11GetObjectListObjectType(session, pObjectListArray, index);
	}

	private native int XP11ReleaseObjectList(int ObjectArray, int session);

	public int P11ReleaseObjectList(int session)
	{
		return XP11ReleaseObjectList(pObjectListArray, session);
	}

	public native int XP11CryptGenerateKeyPair(int session, String label,
			String strMechanism, String attribute, String strPin, long bits,
			int AttrType);

	public native int XGenerateKeyPair(int session, String label,
			String strMechanism, String attribute, String strPin, long bits,
			int AttrType);

	public native int XP11CryptGenerateKey(int session, String label,
			String strMechanism, int attr_type_low, String attribute,
			String strPin, long alg_id, int AttrType);

	public native int XGenerateKey(int session, String label,
			String strMechanism, int attr_type_low, String attribute,
			String strPin, long alg_id, int AttrType);

	public native int XP11CryptGetPrivateKey(int session, String label,
			int attr_type);

	public native int XGetPrivateKey(int session, String label, int attr_type);

	public native int XP11CryptGetPublicKey(int session, String label,
			int attr_type);

	public native int XGetPublicKey(int session, String label, int attr_type);

	public native int XP11CryptGetCertificate(int session, String label,
			int attr_type);

	public native int XGetCertificate(int session, String label, int attr_type);

	public native int XP11CryptDeleteKey(int session, int hKey);

	public native int XDeleteKey(int session, int hKey);

	public native int XP11CryptGetSymmetricKey(int session, String label,
			int mechanism, int attribute_flag);

	/**
	 * Retrieve symmetric key
	 * 
	 * @param session
	 *            PKCS#11 session
	 * @param label
	 *            Label
	 * @param mechanism
	 *            mechanism
	 * @param flag
	 *            flags
	 * @param cbcType
	 *            CBC type
	 */
	public native int XP11CryptGetSymmetricKeyEx(int session, String label,
			int mechanism, int flag, int cbcType);

	public native int XP11DeleteObject(int session, int hObject);

	public native int XDeleteObject(int session, int Object);

	public native void XP11CryptWriteCertificate(int session,
			int CertficateObject, String label, String type, int update);

	public native void XWriteCertificate(int session, int CertficateObject,
			String label, String type, int update);

	public native int P11WriteX509Cert(int session, String label, String device, String fileName, int flags);

	public native int P11Crypt_WritePFX(int session, byte pfxPasswordType[], String label, String device, String fileName, int flags);

	public native int P11WriteP7Cert(int session, String label, String device, String fileName, int flags);
	
	
	/**
	 * Delete PKCS#11 objects by label
	 * 
	 */
	public native int P11DeleteObject(int session, String label, int type,
			int flag, int vendortype);

	/**
	 * <p>
	 * HSM/SOFTTOKEN Sign
	 * </p>
	 * 
	 * @param session
	 *            PKCS#11 session
	 * @param label
	 *            Label
	 * @param hash_algor
	 *            hash algorithm
	 * @param signbuf
	 *            data to sign
	 * @param sztype
	 *            input type
	 * @return If return null, call @GetErrorCode() for details
	 */
	public native String P11Sign(int session, String label, int hash_algor,
			byte[] signbuf, int sztype);

	public native String FSP11Sign(int session, String label, int flag, byte[] signbuf, int sztype);

	/**
	 * Decrypt data
	 * 
	 * @param session
	 *            PKCS#11 session
	 * @param label
	 *            Label
	 * @param encrypted
	 *            encrypted data
	 * @param sztype
	 *            input type
	 * @return decrypted data
	 */
	public native byte[] P11Decrypt(int session, String label, String encrypted,
			int sztype);

	public native byte[] FSP11Decrypt(int session, String label, String encrypted, int inputtype);
	
	/**
	 * sign data with the given certificate string
	 * 
	 * @param session
	 *            PKCS#11 session
	 * @param label
	 *            Label
	 * @param szCert
	 *            certificate text
	 * @param flag
	 *            algorithm flag
	 * @param data
	 * @param sztype
	 * @return If return null, call @GetErrorCode() for details
	 */
	public native String P11SignByCertString(int session, String label,
			String szCert, int flag, byte[] data, int sztype);

	public String P11GetTokenSN()
	{
		return XP11GetTokenSN(pCTX);
	}

	private native String XP11GetTokenSN(int ctx);

	public native byte[] XEncodeObject(int object, int handleType, int flag);

	public native byte[] XEncodeObject(int object, int HandleType, int flag,
			byte password[]);

	public native int XDecodeObject(int handleType, byte from[], int flag);

	public native int XDecodeObject(int handleType, byte from[], int flag,
			byte password[]);

	public native String Encode(byte[] data, String name);

	public native String Encode(String data, String name);

	public native byte[] Decode(String data, String name);

	public native void XFreeHandle(int handle);

	public native byte[] XCertGetSerialNumber(int cert_handle, int flag);

	public native String XCertGetSubject(int cert_handle, int unicode);

	public native String XCertGetIssuer(int cert_handle, int unicode);

	public native String XCertGetNotBefore(int cert_handle, int unicode);

	public native String XCertGetNotAfter(int cert_handle, int unicode);

	public native String XCertGetExtension(int cert_handle, int unicode);

	public native byte[] XCertGetDigest(int cert_handle, int flag);

	public native int XCertGetPublicKey(int pCertifiate);

	public native Object XCertGetBasicConstraints(int pCertifiate);

	public native Object XCertGetKeyUsage(int pCertifiate);

	public native int XCertGetKeyUsages(int pCertifiate);

	public native Object XCertGetExtendedKeyUsage(int pCertifiate);

	public native Object XCertGetSubjectKeyIdentifier(int pCertifiate);

	public native Object XCertGetAuthorityKeyIdentifier(int pCertifiate);

	public native Object XCertGetCRLDistributionPoints(int pCertifiate);

	// Certificate, CRL, PrivateKey related
	public native int XCertficiateCreate();

	public native int XCertSetSerialNumber(int pCertifiate, String SN);

	public native int XCertSetIssuer(int pCertifiate, int pIssuerCert);

	public native int XCertSetNotBefore(int pCertifiate, String NotBefore);

	public native int XCertSetNotAfter(int pCertifiate, String NotAfter);

	public native int XCertSetSubject(int pCertifiate, String Subject);

	public native int XCertSetIssuer(int pCertifiate, String Issuer);

	public native int XCertSetPubliccKey(int pCertifiate, int pPublicKey);

	public native int XCertSetBasicConstraints(int pCertifiate, boolean IsCA,
			int PathLen, boolean critical);

	public native int XCertSetKeyUsage(int pCertifiate, byte KeyUsage[],
			boolean critical);

	public native int XCertSetExtendedKeyUsage(int pCertifiate, byte KeyUsage[],
			boolean critical);

	public native int XCertSetSubjectKeyIdentifier(int pCertifiate, byte kid[],
			boolean critical);

	public native int XCertSetAuthorityKeyIdentifier(int pCertifiate,
			Object AuthorityKeyIdentifier[], boolean critical);

	public native int XCertSetCRLDistributionPoints(int pCertifiate,
			Object CRLDistributionPoints, boolean critical);

	public native int XCertSetExtension(int pCertifiate, String OidName,
			String content, boolean critical);

	public native int XCertSetExtensionByOID(int pCertifiate, String Oid,
			String value, boolean critical);

	public native int XCertReqCreate();

	public native int XCertReqSetSubject(int pCertReq, String subject);

	public native int XCertReqSetPublicKey(int pCertReq, int pPublicKey);

	public native String XCertReqGetSubject(int pCertReq, int unicode);

	public native int XCertReqGetPublicKey(int pCertReq);

	public native int XPrivateKeyGetPublicKey(int pKey);

	public native byte[] XPublicKeyHashed(int pKey);

	public native int XCRLCreate();

	public native String XCRLGetIssuer(int pCrl, int unicode);

	public native String XCRLGetLastUpdate(int pCrl, int unicode);

	public native String XCRLGetNextUpdate(int pCrl, int unicode);

	public native Object XCRLGetCRLNumber(int pCrl);

	public native Object XCRLGetAuthorityKeyIdentifier(int pCrl);

	public native int XCRLSetLastUpdate(int pCrl, String time);

	public native int XCRLSetNextUpdate(int pCrl, String time);

	public native int XCRLSetIssuer(int pCrl, String Issuer);

	public native int XCRLSetIssuer(int pCrl, int pCertificate);

	public native int XCRLSetAuthorityKeyIdentifier(int pCrl,
			Object AuthorityKeyIdentifier[], boolean critical);

	public native int XCRLSetCRLNumber(int pCrl, byte ext[], boolean critical);

	public native int XCRLSortRevoked(int pCrl, int reverse);

	public native int XCRLAddRevoked(int pCrl, String SerialNumber,
			String RevocationDate, int ReasonCode);

	public native int XCRLAddRevoked(int pCrl, int pCertificate,
			String RevocationDate, int ReasonCode);

	public native int XCRLRevokedCount(int pCrl);

	public native Object XCRLGetRevokedInfo(int pCrl, int Index);

	public native Object XCRLRevoked(int pCrl, String SerialNumber);

	public native Object XCRLRevoked(int pCrl, int pCertificate);

	/**
	 * An example
	 * <p/>
	 * 
	 * <pre>
	 * int iPKCS7 = XPKCS7Create();
	 * if (iPKCS7 != 0)
	 * {
	 * 	XPKCS7AddCertificate(iPKCS7, iCert);
	 * 	XPKCS7AddCertificate(iPKCS7, iCert1);
	 *  ...
	 * 	int cnt = XPKCS7GetCertCount(iPKCS7);
	 * 	int newcert = XPKCS7GetCert(iPKCS7, 1);
	 *  ...
	 * }
	 * </pre>
	 */
	public native int XPKCS7Create();

	/**
	 * Add a certificate to PKCS7 struct
	 * 
	 * @param pPkcs7
	 *            :handle of PKCS7 struct
	 * @param pCertificate
	 *            :handle of Certificate
	 */
	public native int XPKCS7AddCertificate(int pPkcs7, int pCertificate);

	/**
	 * get number of certificates in PKCS7 struct
	 * 
	 * @param pPkcs7
	 *            :handle of PKCS7 struct
	 * @return number of certificates in PKCS7
	 */
	public native int XPKCS7GetCertCount(int pPkcs7);

	/**
	 * get certificate at specified index in PKCS7 struct
	 * 
	 * @param pPkcs7
	 *            :handle of PKCS7 struct
	 * @param index
	 *            :index of certificate to get
	 * @return handle of certifiate at "index"
	 */
	public native int XPKCS7GetCert(int pPkcs7, int index);

	/**
	 * get the user certificate of the PKCS7 struct
	 * 
	 * @param pPkcs7
	 *            :handle of PKCS7 struct
	 * @return handle of the certificate
	 */
	public native int XPKCS7GetUserCertificate(int pPkcs7);

	/**
	 * get signerinfo count in PKCS7 struct
	 * 
	 * @param pPkcs7
	 *            :handle of PKCS7 struct
	 * @return number of signerinfo in PKCS7 struct
	 */
	public native int XPKCS7GetSignerInfoCount(int pPkcs7);

	/**
	 * get signerinfo at specified index in PKCS7 struct
	 * 
	 * @param pPkcs7
	 *            :handle of PKCS7 struct
	 * @param index
	 *            :index of signerinfo
	 * @return handle of signerinfo
	 */
	public native int XPKCS7GetSignerInfo(int pPkcs7, int index);

	/**
	 * get signer certificate from PKCS7 struct, according to specified index in
	 * PKCS7
	 * 
	 * @param pPkcs7
	 *            :handle of PKCS7 struct
	 * @param index
	 *            :index of signer
	 * @return handle of signer certificate
	 */
	public native int XPKCS7GetSignerCertificate(int pPkcs7, int index);

	/**
	 * get certificate chain of the PKCS7 struct
	 * 
	 * @param pPkcs7
	 */
	public native int XPKCS7GetCertChain(int pPkcs7);

	public native byte[] XPKCS7GetContent(int pPkcs7);

	// Store Releated
	/**
	 * load objects into a RAM STORE
	 * 
	 * @param fname
	 *            file name
	 * @param type
	 *            Type of objects to load.
	 * @return handle of RAM STORE holding objects read.
	 */
	public native int XLoadStore(String fname, String type);

	/**
	 * Add a certificate to RAM STORE
	 * 
	 * @param hStore
	 *            handle of RAM STORE
	 * @param hCert
	 *            certificate handle
	 */
	public native int XAddCertToStore(int hStore, int hCert);

	/**
	 * Add a CRL to RAM STORE
	 * 
	 * @param hStore
	 *            handle of RAM STORE
	 * @param hCRL
	 *            CRL handle
	 */
	public native int XAddCRLToStore(int hStore, int hCRL);

	/**
	 * Sign an object with a key
	 * 
	 * @param hObject
	 *            object handle
	 * @param key
	 *            key handle
	 * @param flags
	 *            digest algorithm flags
	 */
	public native int XSignObject(int hObject, int key, int flags);

	/**
	 * Verify an object
	 * 
	 * @param hObject
	 *            :certificate or crl to verify
	 * @param hStore
	 *            :RAM STORE handle holding additional certificates to verify the
	 *            specified object
	 * @param flags
	 */
	public native int XVerifyObject(int hObject, int hStore, int flags);

	/**
	 * Generate a signautre for some data using a private key
	 * 
	 * @param hKey
	 *            private key handle
	 * @param data
	 *            Data to be generated signature upon
	 * @param flags
	 *            digest algorithm flags
	 * @return signature value of data
	 */
	public native byte[] XPureSign(int hKey, byte data[], int flags);

	/**
	 * Verify a signautre of the specified raw data, using the public key in a
	 * certificate
	 * 
	 * @param hCert
	 *            certificate handle to hold public key to use in verifying.
	 * @param data
	 * @param signature
	 * @param flags
	 *            digest algorithm flags
	 */
	public native int XPureVerify(int hCert, byte data[], byte signature[],
			int flags);

	/**
	 * Decrypt data with a RSA private key
	 * 
	 * @param hKey
	 *            RSA private key handle
	 * @param EncryptedData
	 *            data to decrypt
	 * @param flags
	 * @return decrypted data
	 */
	public native byte[] XPrivateDecrypt(int hKey, byte EncryptedData[], int flags);

	/**
	 * Encrypt data with a RSA public key
	 * 
	 * @param hKey
	 *            RSA public key handle
	 * @param data
	 *            data to encrypt
	 * @param flags
	 * @return encrypted data
	 */
	public native byte[] XPublicEncrypt(int hKey, byte data[], int flags);

	/**
	 * check the key usage of a certificate
	 * 
	 * @param cert
	 *            certificate handle to check
	 */
	public native static void XCheckKeyUsage(int cert);

	/**
	 * check if a private key matches a specified certificate
	 * 
	 * @param hKey
	 *            private key handle
	 * @param hCert
	 *            certificate handle
	 */
	public native int XCheckKeyPair(int hKey, int hCert);

	// PKCS#7
	/**
	 * Prompt user to input a password
	 * 
	 * @return user input string
	 */
	public native static String readPassword();

	/**
	 * PKCS#7 sign content with a certificate and a private key.
	 * 
	 * @param pCertificate
	 *            signer certificate handle
	 * @param pKey
	 *            private key handle
	 * @param flags
	 * @param content
	 *            data to sign
	 * @param detach
	 */
	public native int XPKCS7Sign(int pCertificate, int pKey, int flags, byte[] content, int detach);

	/**
	 * Verify a PKCS#7 signature.
	 * 
	 * @param hPKCS7
	 *            PKCS#7 handle
	 * @param hStore
	 *            certificates handle
	 * @param plaintext
	 *            data for detached signature
	 * @param pin
	 *            PIN
	 * @param flags
	 * @param pCRLStore
	 * @param verifytime
	 *            time to verify, seconds since 1970-01-01 UTC
	 */
	public native int XPKCS7Verify(int hPKCS7, int hStore, byte[] plaintext, String pin,
			int flags, int pCRLStore, int verifytime);

	/**
	 * Encrypt data using a PKCS#7 struct
	 * 
	 * @param hPKCS7
	 *            PKCS#7 struct handle
	 * @param srcdata
	 *            data to encrypt
	 * @param flags
	 * @return encrypted data
	 */
	public native byte[] XPKCS7Encrypt(int hPKCS7, byte[] srcdata, int flags);

	public native byte[] XPKCS7Decrypt(int pPKCS7, int hKey, byte srcdata[], int flags);

	public native String PKCS7Sign(String szSignerCert, String szPrivKeyStr, String szPrivKeyPwd, int flag, byte[] plaindata, int hashAlgor, int flags);
	public String PKCS7Sign(String szSignerCert, String szPrivKeyStr, String szPrivKeyPwd, int flag, byte[] plaindata, int hashAlgor) {
		return PKCS7Sign(szSignerCert, szPrivKeyStr, szPrivKeyPwd, flag, plaindata, hashAlgor, 0);
	}
	
	public native int PKCS7Verify(int hPKCS7, String pCert, byte[] data, String szPin, int flags, int pCRLStore, int verifytime);
	public int PKCS7Verify(int hPKCS7, String pCert, byte[] data, String szPin, int flags, int verifytime) {
		return PKCS7Verify(hPKCS7, pCert, data, szPin, flags, 0, verifytime);
	}
	
	public String GetSignerInfo()
	{
		return strSignerInfo;
	}

	public String GetSignerCert()
	{
		return strSignerCert;
	}

	public byte[] XGetSignerInfo()
	{
		if (hSignerInfo == 0)
			return null;
		return XEncodeObject(hSignerInfo, FS_TYPE_SIGNERINFO, 0);
	}

	public byte[] XGetSignerCert()
	{
		if (hSignerCert == 0)
			return null;
		return XEncodeObject(hSignerCert, FS_TYPE_CERTIFICATE, 0);
	}

	public int PKCS7Verify(int hPKCS7, String pCert, byte[] data, String szPin, int flags, Date verifytime) {
		return PKCS7Verify(hPKCS7, pCert, data, szPin, flags, 0, verifytime);
	}

	// verify time is passed to native code as seconds since 1970, 0 when null
	public int PKCS7Verify(int hPKCS7, String pCert, byte[] data, String szPin, int flags, int pCRLStore, Date verifytime) {
		int time;
		if (verifytime == null)
			time = 0;
		else
			time = (int) (verifytime.getTime() / 1000L);
		return PKCS7Verify(hPKCS7, pCert, data, szPin, flags, pCRLStore, time);
	}

	public native String PKCS7Encrypt(String szCert, byte[] plaindata, int flag, int flags);
	public String PKCS7Encrypt(String szCert, byte[] plaindata, int flag) {
		return PKCS7Encrypt(szCert, plaindata, flag, 0);
	}

	public native String PKCS7Encrypt(String szCert, String plaintext, int flag, int flags);
	public String PKCS7Encrypt(String szCert, String plaintext, int flag) {
		return PKCS7Encrypt(szCert, plaintext, flag, 0);
	}

	public native byte[] PKCS7Decrypt(String szCert, String szPrivKeyStr, String szPrivKeyPwd, String encrypted, int flag, int flags);
	public byte[] PKCS7Decrypt(String szCert, String szPrivKeyStr, String szPrivKeyPwd, String encrypted, int flag) {
		return PKCS7Decrypt(szCert, szPrivKeyStr, szPrivKeyPwd, encrypted, flag, 0);
	}
	
	/**
	 * Check certificate status by OCSP.
	 * 
	 * @param pCert
	 * @param pSubCert
	 * @param pOCSPReqFile
	 * @param pOCSPRspFile
	 * @param pStoreFile
	 * @param pOCSPURL
	 * @param pOCSPSigCert
	 */
	public native int OCSPVerifyCert(	String pCert, String pSubCert, 	String pOCSPReqFile, String pOCSPRspFile, String pStoreFile,
												String pOCSPURL, String pOCSPSigCert);

	public native int XOCSPVerifyCert(int pCert, int pSubCert, int hTokenOCSPReq, int hTokenOCSPRsp, int pSigCert, String pURL);

	public native int XGenerateKey(int session, String label, byte algorithm_id[], int oid, int bits);

	public native int XEncryptInit(int hKey, byte bIV[]);

	public native int XEncryptUpdate(int ctx, byte buf[], int buf_offset, int buf_len, byte cipher[], int cipher_offset);

	public native int XEncryptFinal(int ctx, byte cipher[], int cipher_offset);

	public native int XDecryptInit(int hKey, byte bIV[]);

	public native int XDecryptUpdate(int ctx, byte cipher[], int cipher_offset, int cipher_len, byte plain[], int plain_offset);

	public native int XDecryptFinal(int ctx, byte plain[], int plain_offset);

	public native int XVerifyCertChain(int pCertificate, int pStore, int config, int verifytime);

	public native int XValidateCertificate(int pCert, String validateFile, int flag);

	public native int XCreateRSAPublicKey(byte modulus[], byte exponent[], int flag);

	public native String ComposeSignature(String szPlainText, String szSignature, int hashtype);

	// PKCS#10 request
	public native int XCryptGenerateCertRequest(int hash_type, int key_handle, String szDNString, int key_type);

	public native int FSXCryptGenerateCertRequest(int key_handle, int cert_handle, String szDNString, int flag);

	public native int P11GenerateSymKey(int session, String label, int alg_id, int len);
	
	public native byte[] P11WrapKey(int session, String wrapping_label, int wrapping_mechanism,
			String key_label, int key_type, int key_flags, long key_number);
	
	public native int P11UnWrapKey(int session, String unwrapping_label, int unwrapping_mechanism,
			byte[] unwrap, String key_label, int key_type, int key_flags, long key_number);
	
	public native int P11WriteSymKeyObject(int session, String label, int alg_id, byte[] key, int flags);
	
	public native byte[] P11ReadSymKeyObject(int session, String label, int alg_id, int flags);
	
	public native byte[] P11ReadSymKeyObjectEx(int session, String label, int alg_id, int flags, int keytype);
	
	public native byte[] P11ReadDataObject(int session, String label, int bits, int flags);

	public native int P11WriteDataObject(int session, String label, int bits, byte[] data, int flags);
	
	public native byte[] P11SymEncryptEx(int session, String label, int flags, int padding, byte[] iv, byte[] data, int result);
	
	public native byte[] P11SymEncrypt(int session, String label, int flags, byte[] iv, byte[] data, int result);
	
	public native byte[] P11SymDecrypt(int session, String label, int flags, byte[] iv, byte[] data, int result);
	
	public native byte[] P11GetRandomNumber(int session, int len);
	
	public native int  P11ChangeObjLabel(int session, String label, int type, String changeLabel, int flag);
	
	public native byte[] P11GenerateMAC(int session, String label, int flags, byte[] iv, byte[] data, int data_len, int result);
	
	public native int P11ChangePIN(int session, String oldPin, String newPin, int flag);
	
	public native int P11InitPIN(int session, String label, String pin, int flag);
	
	/**
	 * Set the extractable attribute of a key
	 * @param session
	 * 			PKCS#11 session
	 * @param label
	 * 			key label
	 * @param kind
	 * 			key kind
	 * @param flag
	 * 			extractable value
	 */
	public native int  P11SetObjExtractable(int session, String label, int kind, boolean flag);
	
	public native byte[] P11HCAGetBasicData(int session, int index);
	
	public native int  GPKI_XGetPrivateKey(int session, int index, int type);	
	
	public native int  GPKI_XGetCertificate(int session, int index, int type);	

	public native int  PFX_XGetPrivateKey(byte pfx[], String password, int index, int flags);
	
	public native int  PFX_XGetCertificate(byte pfx[], String password, int index, int flags);
	/**
	 * Write the Netscape certificate type extension.
	 * @param pCertificate
	 * @param ascii
	 * @param critical
	 * @return ErrCode
	 */
	public native int XCertSetNetscapeCertType(int pCertificate, byte ascii[], boolean critical);
	
	/**
	 * Test a socket connection
	 * 
	 * @param ip	IP address for socket connection
	 * @param port	Port to connect to
	 * @param timeo	Timeout for socket connection
	 */
	public native int TrySocketConnect(String ip, int port, int timeo);

	/**
	 * hexstring 
	 * 
	 * @param data 
	 * @return String
	 */
	public static String toHexString(byte[] data)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		for (int i = 0; i < data.length; i++)
		{
			String h = Integer.toHexString(data[i]);
			
			int h_len = h.length();
			if (h_len == 1)
				h = "0" + h;
			else if (h_len > 2)
				h = h.substring(h_len - 2, h_len);
				
			baos.write(h.getBytes(), 0, 2);
		}
		
		return baos.toString();
	}
	
	public static String getStrMAC(byte[] source) throws GeneralSecurityException {

		byte ivs[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

		byte key[] = new byte[24];
		String macStr = "";

		for (int i = 0; i < 16; i++) {

			key[i] = source[i];

		}

		// 3DES key K1|K2|K1 from the first 16 bytes
		for (int i = 0; i < 8; i++) {

			key[i + 16] = source[i];

		}

		SecretKeySpec skss = new SecretKeySpec(key, "TripleDES");

		Cipher c = Cipher.getInstance("TripleDES/CBC/NoPadding");

		c.init(Cipher.ENCRYPT_MODE, skss, new IvParameterSpec(ivs));

		byte result[] = c.doFinal(source);

		int temp;
		for (int i = 0; i < result.length; i++) {
			temp = result[i] & 0x000000ff;
			if (temp < 16) {
				macStr += "0";
			}
			macStr += Integer.toHexString(temp);
		}

		macStr = macStr.substring(28, 32);
		return macStr.toUpperCase();
	}
}

/*
 * Wraps a native PKCS#11 and certificate library behind a Java API that hands out small int
 * handles instead of raw native pointers; the library is loaded once, when the class is
 * initialised. Most wrappers turn their int arguments back into pointers through GetHandle, call a
 * private native method, and register any pointer they get back through PutHandle, so both
 * directions live in one static synchronized map. Library contexts are counted per library name:
 * one of the Init methods opens or joins a context, sessions and logins run against it, and Final
 * drops the reference, closing natively only at the last one. Constant tables give the return
 * codes and flag bits, and two static helpers build hex strings and a DES check value in plain
 * Java.
 */
package com.fenmedor.crypto;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance holds at most one library context handle in pCTX, plus the library name it came
 * from. The handle map, the per-library reference table and the login counter are static, so every
 * instance shares them.
 */
public class FSP11Crypt
{
	public static Hashtable hcaToken;
	private int ErrorCode;
	private String strSignerInfo;
	private String strSignerCert;
	/**
	 * Int handle of the context this instance joined. It is 0 before a successful Init and after
	 * Final, and wrappers resolve it through GetHandle like any other handle.
	 */
	private int pCTX=0;
	/**
	 * Raw native pointer handed straight to the object-list natives, unlike the int handles the
	 * other wrappers resolve through the map.
	 */
	private long pObjectListArray=0;
	private int ObjectListCount=0;
	/**
	 * hSignerCert and hSignerInfo are raw pointers, not map handles. finalize frees them and
	 * XGetSignerCert and XGetSignerInfo encode them; all of these treat 0 as none.
	 */
	private long hSignerCert=0;
	private long hSignerInfo=0;
	private int iLoginRequired=0;
	/**
	 * Static, so the count of XP11Login_RC callers is shared by every instance. Both XP11Login_RC
	 * and XP11Logout_RC change it only while holding the class lock.
	 */
	private static int iLoginCount=0;
	private String strRevokedDate;
	private String ssCert;
	private int codepage;
	public final static String Version="2,5,13,202";

	/**
	 * Return codes: 0 is success and every error value in these tables is nonzero, so a result can
	 * be tested against FS_RTN_SUCCESS alone.
	 */
	public final static int FS_RTN_SUCCESS						=0;
	public final static int FS_RTN_ERROR                        =0x00001389;
	public final static int FS_RTN_MEMALLOC_ERROR               =0x0000138a;
	public final static int FS_RTN_BUFFER_TOO_SMALL             =0x0000138b;
	public final static int FS_RTN_FUNCTION_UNSUPPORT           =0x0000138c;
	public final static int FS_RTN_INVALID_PARAM                =0x0000138d;
	public final static int FS_RTN_INVALID_HANDLE               =0x0000138e;
	public final static int FS_RTN_LIB_EXPIRE  	                =0x0000138f;
	public final static int FS_RTN_BASE64_ERROR	                =0x00001390;

	public final static int FS_RTN_CERT_NOT_FOUND               =0x00001392;
	public final static int FS_RTN_CERT_EXPIRED                 =0x00001393;
	public final static int FS_RTN_CERT_NOT_YET_VALID           =0x00001394;
	public final static int FS_RTN_CERT_EXPIRE_OR_NOT_YET_USE   =0x00001395;
	public final static int FS_RTN_CERT_DENIED                  =0x00001396;
	public final static int FS_RTN_CERT_NOISSUER		        =0x00001397;
	public final static int FS_RTN_CERT_BAD_SIGNATURE	        =0x00001398;
	public final static int FS_RTN_CERT_INVALID_KEYUSAGE		=0x00001399;

	public final static int FS_RTN_CERT_REVOKED					=0x0000139c;
	public final static int FS_RTN_CERT_KEY_COMPROMISED			=0x0000139d;
	public final static int FS_RTN_CERT_CA_COMPROMISED			=0x0000139e;
	public final static int FS_RTN_CERT_AFFILIATION_CHANGED		=0x0000139f;
	public final static int FS_RTN_CERT_SUPERSEDED				=0x000013a0;
	public final static int FS_RTN_CERT_CESSATION				=0x000013a1;
	public final static int FS_RTN_CERT_HOLD					=0x000013a2;

	public final static int FS_RTN_CRL_EXPIRED      	        =0x000013a6;
	public final static int FS_RTN_CRL_NOT_YET_VALID    	    =0x000013a7;
	public final static int FS_RTN_CRL_NOT_FOUND        	    =0x000013a8;

	public final static int FS_RTN_GET_DIGEST_ERROR				=0x000013ab;
	public final static int FS_RTN_BAD_SIGNATURE				=0x000013ac;
	public final static int FS_RTN_BAD_CONTENT					=0x000013ad;

	public final static int FS_RTN_INVALID_CERT		            =0x000013b0;
	public final static int FS_RTN_INVALID_CRL		            =0x000013b1;
	public final static int FS_RTN_INVALID_PKCS7                =0x000013b2;
	public final static int FS_RTN_INVALID_KEY                  =0x000013b3;
	public final static int FS_RTN_INVALID_CERTREQ	            =0x000013b4;
	public final static int FS_RTN_INVALID_FORMAT	            =0x000013b5;

	public final static int FS_RTN_OBJ_NOT_FOUND                =0x000013ba;
	public final static int FS_RTN_PKCS7_NO_CONTENT	            =0x000013bb;
	public final static int FS_RTN_PKCS7_NO_CERTIFICATE	        =0x000013bc;
	public final static int FS_RTN_PKCS7_NO_SIGNERINFO          =0x000013bd;

	public final static int FS_RTN_UNMATCH_CERT_KEY	            =0x000013c4;
	public final static int FS_RTN_SIGN_ERROR                   =0x000013c5;
	public final static int FS_RTN_VERIFY_ERROR                 =0x000013c6;
	public final static int FS_RTN_ENCRYPT_ERROR                =0x000013c7;
	public final static int FS_RTN_DECRYPT_ERROR                =0x000013c8;
	public final static int FS_RTN_GENKEY_ERROR                 =0x000013c9;
	public final static int FS_RTN_OPERATION_CANCELED           =0x000013ce;

	/**
	 * Verification flags are bits: VERIFY_FULL is 3, the OR of VERIFY_CERTCHAIN (1) and VERIFY_CRL
	 * (2), while VERIFY_CONTENT_ONLY is 0, the absence of both. CERT_NOATTACH and CERT_ATTACHALL
	 * sit at separate higher bits, so they can be combined with either.
	 */
	public final static int FS_FLAG_VERIFY_CRL	               	=0x00000002;
	public final static int FS_FLAG_CERT_NOATTACH				=0x00000100;
	public final static int FS_FLAG_CERT_ATTACHALL				=0x00000200;	
	public final static int FS_FLAG_VERIFY_CONTENT_ONLY         =0x00000000;
	public final static int FS_FLAG_VERIFY_CERTCHAIN            =0x00000001;
	public final static int FS_FLAG_VERIFY_FULL                 =0x00000003;

	/**
	 * NO_PADDING shares the value 1 with VERIFY_CERTCHAIN and PBKDF1, so a flag value means
	 * something only for the method it is passed to. The BASE64 and DETACHMSG bits lie above 0xFFF
	 * and can be ORed with the low ones.
	 */
	public final static int FS_FLAG_NO_PADDING                  =0x00000001;
	public final static int FS_FLAG_BASE64_ENCODE               =0x00001000;
	public final static int FS_FLAG_BASE64_DECODE               =0x00002000;
	public final static int FS_FLAG_DETACHMSG			        =0x00004000;

	/**
	 * Object kind codes passed as nObjectType. XGetSignerInfo and XGetSignerCert use SIGNERINFO
	 * (5) and CERTIFICATE (1) when they encode the held signer pointers.
	 */
	public final static int FS_TYPE_CERTIFICATE	    = 1;	//certificate
	public final static int FS_TYPE_CERTREQUEST	    = 2;	//certificate request
	public final static int FS_TYPE_CRL			    = 3;	//CRL
	public final static int FS_TYPE_PKCS7		    = 4;	//signature message
	public final static int FS_TYPE_SIGNERINFO	    = 5;	//signer info
	public final static int FS_TYPE_PRIVATEKEY	    = 6;	//private key handle
	public final static int FS_TYPE_PUBLICKEY		= 7;	//public key handle
	public final static int FS_TYPE_STORE			= 8;	//store
	public final static int FS_TYPE_HASH			= 9;    //hash
	public final static int FS_TYPE_SYMKEY			= 10;   //symmetric key

	/**
	 * Symmetric algorithm ids. They overlap the hash ids below, since both tables start at 1, so
	 * the parameter a number is passed in decides which table it belongs to.
	 * XP11CryptGetSymmetricKey passes FS_ALGOR_DES as its fixed choice.
	 */
	public final static int FS_ALGOR_DES = 1;
	public final static int FS_ALGOR_3DES = 2;
	public final static int FS_ALGOR_IDEA = 3;
	public final static int FS_ALGOR_RC4 = 4;
	public final static int FS_ALGOR_AES256 = 0x05;
	
	/**
	 * Hash algorithm ids. Several overloads in this class send 0 as hash_algor instead, a value
	 * that is not in this table.
	 */
	public final static int FS_ALGOR_MD5 = 1;
	public final static int FS_ALGOR_SHA1 = 2;
	public final static int FS_ALGOR_SHA224 = 3;
	public final static int FS_ALGOR_SHA256 = 4;
	public final static int FS_ALGOR_SHA384 = 5;
	public final static int FS_ALGOR_SHA512 = 6;

	/**
	 * Padding and mode values are distinct bits, so one of each can be ORed together:
	 * FS_FLAG_MODE_CBC | FS_PAD_ZERO gives 0x20 | 0x08 = 0x28.
	 */
	public final static int FS_PAD_NOPAD = 0x00000004;
	public final static int FS_PAD_ZERO = 0x00000008;

	public final static int FS_FLAG_MODE_ECB = 0x00000010;
	public final static int FS_FLAG_MODE_CBC = 0x00000020;
	public final static int FS_FLAG_MODE_CBC_PAD = 0x00000040;

	/**
	 * DOHASH and NOHASHOID are bits 16 and 17, clear of the padding and mode bits, which all sit
	 * below 0x100.
	 */
	public final static int FS_FLAG_DOHASH = 0x00010000;
	public final static int FS_FLAG_NOHASHOID = 0x00020000;

	/**
	 * Key derivation selectors. They reuse the values 1 and 2, so they share numbers with other
	 * flag groups.
	 */
	public final static int FS_FLAG_PBKDF1 = 0x00000001;
	public final static int FS_FLAG_PBKDF2 = 0x00000002;	 
	
	public final static int FS_RTN_CRL_NOISSUER              =0x00001519;


	public final static int FS_RTN_OCSP_NOSIGNATURE            =0x00001522;
	public final static int FS_RTN_OCSP_NOSIGNCERT             =0x00001523;
	public final static int FS_RTN_OCSP_NODATA                   =0x00001524;
	public final static int FS_RTN_OCSP_UNSUPPORTRESPONSE      =0x00001525;
	public final static int FS_RTN_OCSP_INVALIDRESPONSE        =0x00001526;
	public final static int FS_RTN_OCSP_NOMATCHCERTID          =0x00001527;
	public final static int FS_RTN_OCSP_CERTSTATUS_UNKNOWN     =0x00001528;
	public final static int FS_RTN_OCSP_INVALIDRESPID          =0x00001529;
	public final static int FS_RTN_OCSP_INVALIDRESPNONCE       =0x0000152a;

	public final static int FS_RTN_OCSP_RSPSTATUS_INVALIDREQUEST  =0x0000152c;
	public final static int FS_RTN_OCSP_RSPSTATUS_INTERNALERROR   =0x0000152d;
	public final static int FS_RTN_OCSP_RSPSTATUS_TRYLATER        =0x0000152e;
	public final static int FS_RTN_OCSP_RSPSTATUS_SIGREQUIRED     =0x0000152f;
	public final static int FS_RTN_OCSP_RSPSTATUS_UNAUTHORIZED    =0x00001530;
	public final static int FS_RTN_OCSP_RSPSTATUS_UNKNOWN         =0x00001531;

	public final static int FS_RTN_SOCKET_ERROR                   =0x0000157c;
	public final static int FS_RTN_SOCKET_UNKNOWN_HOST            =0x0000157d;
	public final static int FS_RTN_SOCKET_CONNECT_ERROR           =0x0000157e;
	public final static int FS_RTN_SOCKET_SEND_ERROR              =0x0000157f;
	public final static int FS_RTN_SOCKET_RECV_ERROR              =0x00001580;
	public final static int FS_RTN_SOCKET_CLOSED                  =0x00001581;

	/**
	 * Key usage masks. The eight low masks fill one byte, from 0x80 down to 0x01. DECIPHER_ONLY is
	 * the one mask outside that byte, at 0x8000, so a combined value needs 16 bits:
	 * DIGITAL_SIGNATURE | DECIPHER_ONLY is 0x8080.
	 */
	public final static int FS_KU_DIGITAL_SIGNATURE             = 0x00000080;
	public final static int FS_KU_NON_REPUDIATION               = 0x00000040;
	public final static int FS_KU_KEY_ENCIPHERMENT              = 0x00000020;
	public final static int FS_KU_DATA_ENCIPHERMENT             = 0x00000010;
	public final static int FS_KU_KEY_AGREEMENT                 = 0x00000008;
	public final static int FS_KU_KEY_CERT_SIGN                 = 0x00000004;
	public final static int FS_KU_CRL_SIGN                      = 0x00000002;
	public final static int FS_KU_ENCIPHER_ONLY                 = 0x00000001;
	public final static int FS_KU_DECIPHER_ONLY                 = 0x00008000;

	/**
	 * Extended key usage masks, one bit each from 0x1 up to 0x8000 over sixteen constants, so
	 * several can be ORed into one int. The parentheses on the first value do not change it.
	 */
	public final static int FS_XKU_SSL_SERVER_AUTH              =(0x00000001); 
	public final static int FS_XKU_SSL_CLIENT_AUTH              = 0x00000002;
	public final static int FS_XKU_EMAIL_PROTECTION             = 0x00000004;
	public final static int FS_XKU_CODE_SIGN                    = 0x00000008;
	public final static int FS_XKU_MS_SGC                       = 0x00000010;
	public final static int FS_XKU_NS_SGC                       = 0x00000020;
	public final static int FS_XKU_MS_SCARD_LOGON               = 0x00000040;
	public final static int FS_XKU_TIME_STAMP                   = 0x00000080;
	public final static int FS_XKU_MS_CODE_IND                  = 0x00000100;
	public final static int FS_XKU_MS_CODE_COM                  = 0x00000200;
	public final static int FS_XKU_MS_CTL_SIGN                  = 0x00000400;
	public final static int FS_XKU_MS_ECG                       = 0x00000800;
	public final static int FS_XKU_DELTA_CRL                    = 0x00001000;

	public final static int FS_XKU_CRL_REASON                   = 0x00002000;
	public final static int FS_XKU_INVALIDITY_DATE              = 0x00004000;
	public final static int FS_XKU_SXNET                        = 0x00008000;


	//===================PKCS11=================================
	public final static int FSP11_RTN_CANCEL	= 0x00002329;
	/**
	 * From FSP11_RTN_CANCEL, just above, through VENDOR_DEFINED the codes rise by one with no
	 * gaps. The codes after VENDOR_DEFINED are set apart from that run.
	 */
	public final static int FSP11_RTN_HOST_MEMORY	= 0x0000232a;
	public final static int FSP11_RTN_SLOT_ID_INVALID	= 0x0000232b;
	public final static int FSP11_RTN_GENERAL_ERROR	= 0x0000232c;
	public final static int FSP11_RTN_FUNCTION_FAILED	= 0x0000232d;
	public final static int FSP11_RTN_ARGUMENTS_BAD	= 0x0000232e;
	public final static int FSP11_RTN_NO_EVENT	= 0x0000232f;
	public final static int FSP11_RTN_NEED_TO_CREATE_THREADS	= 0x00002330;
	public final static int FSP11_RTN_CANT_LOCK	= 0x00002331;
	public final static int FSP11_RTN_ATTRIBUTE_READ_ONLY	= 0x00002332;
	public final static int FSP11_RTN_ATTRIBUTE_SENSITIVE	= 0x00002333;
	public final static int FSP11_RTN_ATTRIBUTE_TYPE_INVALID	= 0x00002334;
	public final static int FSP11_RTN_ATTRIBUTE_VALUE_INVALID	= 0x00002335;
	public final static int FSP11_RTN_DATA_INVALID	= 0x00002336;
	public final static int FSP11_RTN_DATA_LEN_RANGE	= 0x00002337;
	public final static int FSP11_RTN_DEVICE_ERROR	= 0x00002338;
	public final static int FSP11_RTN_DEVICE_MEMORY	= 0x00002339;
	public final static int FSP11_RTN_DEVICE_REMOVED	= 0x0000233a;
	public final static int FSP11_RTN_ENCRYPTED_DATA_INVALID	= 0x0000233b;
	public final static int FSP11_RTN_ENCRYPTED_DATA_LEN_RANGE	= 0x0000233c;
	public final static int FSP11_RTN_FUNCTION_CANCELED	= 0x0000233d;
	public final static int FSP11_RTN_FUNCTION_NOT_PARALLEL	= 0x0000233e;
	public final static int FSP11_RTN_FUNCTION_NOT_SUPPORTED	= 0x0000233f;
	public final static int FSP11_RTN_KEY_HANDLE_INVALID	= 0x00002340;
	public final static int FSP11_RTN_KEY_SIZE_RANGE	= 0x00002341;
	public final static int FSP11_RTN_KEY_TYPE_INCONSISTENT	= 0x00002342;
	public final static int FSP11_RTN_KEY_NOT_NEEDED	= 0x00002343;
	public final static int FSP11_RTN_KEY_CHANGED	= 0x00002344;
	public final static int FSP11_RTN_KEY_NEEDED	= 0x00002345;
	public final static int FSP11_RTN_KEY_INDIGESTIBLE	= 0x00002346;
	public final static int FSP11_RTN_KEY_FUNCTION_NOT_PERMITTED	= 0x00002347;
	public final static int FSP11_RTN_KEY_NOT_WRAPPABLE	= 0x00002348;
	public final static int FSP11_RTN_KEY_UNEXTRACTABLE	= 0x00002349;
	public final static int FSP11_RTN_MECHANISM_INVALID	= 0x0000234a;
	public final static int FSP11_RTN_MECHANISM_PARAM_INVALID	= 0x0000234b;
	public final static int FSP11_RTN_OBJECT_HANDLE_INVALID	= 0x0000234c;
	public final static int FSP11_RTN_OPERATION_ACTIVE	= 0x0000234d;
	public final static int FSP11_RTN_OPERATION_NOT_INITIALIZED	= 0x0000234e;
	public final static int FSP11_RTN_PIN_INCORRECT	= 0x0000234f;
	public final static int FSP11_RTN_PIN_INVALID	= 0x00002350;
	public final static int FSP11_RTN_PIN_LEN_RANGE	= 0x00002351;
	public final static int FSP11_RTN_PIN_EXPIRED	= 0x00002352;
	public final static int FSP11_RTN_PIN_LOCKED	= 0x00002353;
	public final static int FSP11_RTN_SESSION_CLOSED	= 0x00002354;
	public final static int FSP11_RTN_SESSION_COUNT	= 0x00002355;
	public final static int FSP11_RTN_SESSION_HANDLE_INVALID	= 0x00002356;
	public final static int FSP11_RTN_SESSION_PARALLEL_NOT_SUPPORTED	= 0x00002357;
	public final static int FSP11_RTN_SESSION_READ_ONLY	= 0x00002358;
	public final static int FSP11_RTN_SESSION_EXISTS	= 0x00002359;
	public final static int FSP11_RTN_SESSION_READ_ONLY_EXISTS	= 0x0000235a;
	public final static int FSP11_RTN_SESSION_READ_WRITE_SO_EXISTS	= 0x0000235b;
	public final static int FSP11_RTN_SIGNATURE_INVALID	= 0x0000235c;
	public final static int FSP11_RTN_SIGNATURE_LEN_RANGE	= 0x0000235d;
	public final static int FSP11_RTN_TEMPLATE_INCOMPLETE	= 0x0000235e;
	public final static int FSP11_RTN_TEMPLATE_INCONSISTENT	= 0x0000235f;
	public final static int FSP11_RTN_TOKEN_NOT_PRESENT	= 0x00002360;
	public final static int FSP11_RTN_TOKEN_NOT_RECOGNIZED	= 0x00002361;
	public final static int FSP11_RTN_TOKEN_WRITE_PROTECTED	= 0x00002362;

	public final static int FSP11_RTN_UNWRAPPING_KEY_HANDLE_INVALID	= 0x00002363;
	public final static int FSP11_RTN_UNWRAPPING_KEY_SIZE_RANGE	= 0x00002364;
	public final static int FSP11_RTN_UNWRAPPING_KEY_TYPE_INCONSISTENT	= 0x00002365;

	public final static int FSP11_RTN_USER_ALREADY_LOGGED_IN	= 0x00002366;
	public final static int FSP11_RTN_USER_NOT_LOGGED_IN	= 0x00002367;
	public final static int FSP11_RTN_USER_PIN_NOT_INITIALIZED	= 0x00002368;
	public final static int FSP11_RTN_USER_TYPE_INVALID	= 0x00002369;

	public final static int FSP11_RTN_USER_ANOTHER_ALREADY_LOGGED_IN	= 0x0000236a;
	public final static int FSP11_RTN_USER_TOO_MANY_TYPES	= 0x0000236b;

	public final static int FSP11_RTN_WRAPPED_KEY_INVALID	= 0x0000236c;
	public final static int FSP11_RTN_WRAPPED_KEY_LEN_RANGE	= 0x0000236d;
	public final static int FSP11_RTN_WRAPPING_KEY_HANDLE_INVALID	= 0x0000236e;
	public final static int FSP11_RTN_WRAPPING_KEY_SIZE_RANGE	= 0x0000236f;
	public final static int FSP11_RTN_WRAPPING_KEY_TYPE_INCONSISTENT	= 0x00002370;
	public final static int FSP11_RTN_RANDOM_SEED_NOT_SUPPORTED	= 0x00002371;

	public final static int FSP11_RTN_RANDOM_NO_RNG 	= 0x00002372;

	public final static int FSP11_RTN_BUFFER_TOO_SMALL 	= 0x00002373;
	public final static int FSP11_RTN_SAVED_STATE_INVALID 	= 0x00002374;
	public final static int FSP11_RTN_INFORMATION_SENSITIVE 	= 0x00002375;
	public final static int FSP11_RTN_STATE_UNSAVEABLE 	= 0x00002376;

	public final static int FSP11_RTN_CRYPTOKI_NOT_INITIALIZED = 0x00002377;
	public final static int FSP11_RTN_CRYPTOKI_ALREADY_INITIALIZED = 0x00002378;
	public final static int FSP11_RTN_MUTEX_BAD		= 0x00002379;
	public final static int FSP11_RTN_MUTEX_NOT_LOCKED	= 0x0000237a;

	public final static int FSP11_RTN_VENDOR_DEFINED 	= 0x0000237b;
	public final static int FSP11_RTN_UNKNOW_ERROR     	= 0x0000270f;
	/**
	 * Alias: this is the same number as FS_RTN_MEMALLOC_ERROR, so a result compared against either
	 * constant matches.
	 */
	public final static int FSP11_RTN_MEMORY_ALLOCATE_FAIL =FS_RTN_MEMALLOC_ERROR;
	public final static int FSP11_RTN_OBJECT_NOT_EXIST    			=0x0000238c;
	public final static int FSP11_RTN_OBJECT_EXIST        			=0x0000238d;
	public final static int FSP11_RTN_OBJECT_HAS_PROBLEM    		    =0x0000238e;
	public final static int FSP11_RTN_LOAD_LIBRARY_FAIL           =0x00002396;
	public final static int FSP11_RTN_LIBRARY_NOT_LOAD    		  =0x00002397;



	/**
	 * Object class ids and mechanism ids share one int space. Object classes sit below 0x100, the
	 * two hash mechanisms at 0x100 and 0x101, and cipher mechanisms are grouped per algorithm with
	 * ECB, CBC and CBC_PAD as a last hex digit of 0, 1 and 2.
	 */
	public final static int FSP11_DATA_OBJECT					= 0x00000010;
	public final static int FSP11_CERTIFICATE_OBJECT			= 0x00000011;
	public final static int FSP11_RSA_PUBLIC_KEY_OBJECT			= 0x00000012;
	public final static int FSP11_RSA_PRIVATE_KEY_OBJECT		= 0x00000013;
	public final static int FSP11_DES_SECRET_KEY_OBJECT			= 0x00000014;
	public final static int FSP11_DES2_SECRET_KEY_OBJECT		= 0x00000015;
	public final static int FSP11_DES3_SECRET_KEY_OBJECT		= 0x00000024;
	public final static int FSP11_AES256_SECRET_KEY_OBJECT		= 0x00000026;
	public final static int FSP11_RC4_SECRET_KEY_OBJECT		= 0x00000034;
	public final static int FSP11_MD5						= 0x00000100;
	public final static int FSP11_SHA1						= 0x00000101;
	public final static int FSP11_DES_ECB					= 0x00000210;
	public final static int FSP11_DES_CBC					= 0x00000211;
	public final static int FSP11_DES_CBC_PAD				= 0x00000212;
	public final static int FSP11_DES3_ECB					= 0x00000220;
	public final static int FSP11_DES3_CBC					= 0x00000221;
	public final static int FSP11_DES3_CBC_PAD				= 0x00000222;
	public final static int FSP11_AES_ECB					= 0x00000240;
	public final static int FSP11_AES_CBC					= 0x00000241;
	public final static int FSP11_AES_CBC_PAD				= 0x00000242;


	/**
	 * Each attribute has a set bit and a NONE bit sixteen times larger, four bits to the left:
	 * SENSITIVE is 0x4000 and SENSITIVE_NONE is 0x40000. Asking for an attribute and asking
	 * against it are therefore separate bits, and several of each can be ORed into one value.
	 */
	public final static int FSP11_FLAG_WRAP					= 0x00001000;
	public final static int FSP11_FLAG_UNWRAP				= 0x00002000;
	public final static int FSP11_FLAG_SENSITIVE				= 0x00004000;
	public final static int FSP11_FLAG_EXTRACTABLE				= 0x00008000;
	public final static int FSP11_FLAG_WRAP_NONE				= 0x00010000;
	public final static int FSP11_FLAG_UNWRAP_NONE				= 0x00020000;
	public final static int FSP11_FLAG_SENSITIVE_NONE			= 0x00040000;
	public final static int FSP11_FLAG_EXTRACTABLE_NONE			= 0x00080000;



	/**
	 * Static map in both directions: each Long native pointer maps to its Integer handle, and each
	 * Integer handle maps back to its Long pointer. A Long key never equals an Integer key, so the
	 * two kinds share one map without clashing.
	 */
	private static Map handleMap;
	/**
	 * Last int handle given out. It is read and written only inside synchronized(handleMap) in
	 * PutHandle.
	 */
	private static int handleValue;
	/**
	 * Library name to TokenReference. Nothing in this class removes an entry, so a library whose
	 * last reference was released keeps its entry, with reference 0 and ctx 0.
	 */
	private static Map hCTX;
	/**
	 * Library name this instance initialised with. Final uses it to find the shared TokenReference
	 * again, so it must match the name given to Init.
	 */
	private String p11lib;

	static {
		// Runs once, when the class is initialised. If the native library cannot be found,
		// loadLibrary throws UnsatisfiedLinkError and class initialisation fails, so no native
		// method in this class can be reached.
		System.loadLibrary("FSP11CryptJNI");
		// Synchronized, so GetHandle and the remove calls can use it without taking the lock that
		// PutHandle holds for its check-then-put sequence.
		handleMap = Collections.synchronizedMap(new HashMap());
		// Starting at 0 makes the first handle 1. The value 0 is never handed out by the counter
		// and stands for a null pointer.
		handleValue = 0;
		// A synchronized map, so the unlocked first read in getTokenReference is safe; entries are
		// added only inside synchronized(hCTX) there.
		hCTX = Collections.synchronizedMap(new HashMap());
	}	

	/**
	 * Runs when the collector reclaims the instance. It frees only the two signer pointers, which
	 * sit outside the handle map, and leaves the library context to Final.
	 */
	protected void finalize() throws Throwable {
		if (hSignerCert != 0) {
			XFreeHandleX(hSignerCert);
		}
		if (hSignerInfo != 0) {
			XFreeHandleX(hSignerInfo);
		}
	}
	
	/**
	 * Encodes s in charSet and falls back to the platform default charset if the name is not
	 * supported. Every Java platform supports UTF-8, so the calls in this class, which all pass
	 * UTF-8, never take the fallback. A null s throws NullPointerException.
	 */
	private byte[] String2Bytes(String s, String charSet) {
		byte[] bs;
		try {
			bs = s.getBytes(charSet);
		} catch (UnsupportedEncodingException e) {
			bs = s.getBytes();
		}
		return bs;
	}
	
	// Maps a native pointer to a small int handle; the map holds both directions.
	private int PutHandle(long h) {
		// Pointer 0 maps to handle 0 without touching the map, so a native call that returns 0 to
		// report failure also gives 0 to the Java caller.
		if (h==0) return 0;
		synchronized (handleMap) {
			Long key = new Long(h);
			// A pointer that is already registered returns its existing handle, so the same native
			// object seen twice always yields the same int.
			if (handleMap.containsKey(key)) {
				return ((Integer) handleMap.get(key)).intValue();
			}
			Integer val;
			// Looks for a free int. After Integer.MAX_VALUE the counter wraps to 0 and the
			// increment makes it 1, and any value still mapped is skipped. Example: after a wrap
			// with handles 1 and 2 still in use, the loop tries 1, then 2, and settles on 3.
			do {
				if (handleValue == Integer.MAX_VALUE)
					handleValue = 0;
				handleValue++;
				val = new Integer(handleValue);
			} while (handleMap.containsKey(val));
	
			// Both directions are stored: GetHandle looks up by the Integer key, and the duplicate
			// check above looks up by the Long key.
			handleMap.put(val, key);
	    	handleMap.put(key, val);
			return handleValue;
		}
	}
	
	/**
	 * Handle 0 and any handle not in the map both give pointer 0. A freed or stale handle
	 * therefore reaches native code as 0 rather than raising an exception in Java.
	 */
	private long GetHandle(int h) {
		if (h==0)	return 0;
		Object val = handleMap.get(new Integer(h));
		return (val == null) ? 0 : ((Long)val).longValue();
	}

	/**
	 * Creates a native synchronizer and returns it as an int handle. XP11InitEx resolves that
	 * handle back to a pointer, so this is the form that P11InitEx accepts as hSynchronizer.
	 */
	public int XP11SyncCriticalSection() {
		return PutHandle(XP11SyncCriticalSectionX());
	} 
	private native long XP11SyncCriticalSectionX();

	/**
	 * Same pattern as XP11SyncCriticalSection, through the mutex native. The result is likewise an
	 * int handle from the shared map.
	 */
	public int XP11SyncMutex() {
		return PutHandle(XP11SyncMutexX());
	} 
	private native long XP11SyncMutexX();

	/**
	 * Returns the new context as an int handle, or 0 when the native call returns 0.
	 */
	private int XP11MTInit(String lib) {
		return PutHandle(XP11MTInitX(lib));
	} 
	private native long XP11MTInitX(String lib);

	private int XP11Init(String lib) {
		return PutHandle(XP11InitX(lib));
	}
	private native long XP11InitX(String lib);

	/**
	 * The synchronizer arrives as an int handle and is resolved before the native call, so an
	 * unregistered int is passed as 0.
	 */
	private int XP11InitEx(String lib, int hSynchronizer) {
		return PutHandle(XP11InitExX(lib, GetHandle(hSynchronizer)));
	}
	private native long XP11InitExX(String lib, long hSynchronizer);
	
	/**
	 * Closes the context natively but leaves its handle in the map. Final calls this only when the
	 * last reference goes.
	 */
	private int XP11Final(int ctx) {
		return XP11FinalX(GetHandle(ctx));
	}
	private native int XP11FinalX(long ctx);

	/**
	 * Returns the single TokenReference for a library name and creates it on first use. The second
	 * lookup inside the lock stops two threads that both missed from each creating and storing
	 * their own entry, which would split the reference count in two.
	 */
	private TokenReference getTokenReference(String sLibName) {
		TokenReference handler = (TokenReference) hCTX.get(sLibName);
		if (handler == null) {
			synchronized (hCTX) {
				handler = (TokenReference) hCTX.get(sLibName);
				if (handler == null) {
					handler = new TokenReference();
					handler.ctx = 0;
					handler.reference = 0;
					handler.inittype = 0;
					hCTX.put(sLibName, handler);
				}
			}
		}
		return handler;
	}

	/**
	 * Holds no context until one of the Init methods runs, so wrappers that use pCTX before then
	 * pass handle 0.
	 */
	public FSP11Crypt() {}
	/**
	 * Shares the context handle and library name and, where the original holds a context, takes a
	 * reference of its own, so each instance's Final lowers the count once.
	 */
	public FSP11Crypt(FSP11Crypt P11)
	{
		this.pCTX = P11.pCTX;
		this.p11lib = P11.p11lib;
		// A copy made from an uninitialised or finalised original has pCTX 0 and takes no
		// reference, so its own Final changes nothing.
		if (pCTX != 0) {
			TokenReference handler = getTokenReference(p11lib);
			synchronized (handler) {
				handler.reference++;
			}
		}
	}

	/**
	 * Joins or opens the shared context for sLibName. The first caller, finding reference 0, opens
	 * it natively and records inittype -1; later callers only add a reference, and a caller
	 * arriving after a different init method throws RuntimeException. If the native open returns
	 * 0, the count stays 0, ctx is left at 0 and pCTX becomes 0.
	 */
	public void Init(String sLibName) {
		TokenReference handler = getTokenReference(sLibName);
		synchronized (handler) {
			// The count is checked and changed under the entry's lock, so two threads initialising
			// the same library cannot both see 0 and open it twice.
			if (handler.reference == 0) {
				int ctx = XP11Init(sLibName);
				if (ctx != 0) {
					handler.reference++;
					handler.ctx = ctx;
					handler.inittype = -1;
				}
			} else if (handler.inittype != -1) {
				// inittype records which method opened the context: -1 for Init and P11Init, -2
				// for P11MTInit, and the caller's synchronizer handle for P11InitEx.
				throw new RuntimeException("PKCS#11 already initialized by different method, inittype = "+handler.inittype+" , hSynchronizer = -1");
			} else {
				handler.reference++;
			}
		}
		// Assigned after the lock is released. After a failed open pCTX is 0, and a later Final on
		// this instance then leaves the count alone.
		p11lib = sLibName;
		pCTX = handler.ctx;
	}

	/**
	 * Same steps and the same inittype -1 as Init, so an Init and a P11Init on one library share
	 * one context and one count.
	 */
	public void P11Init(String sLibName) {
		TokenReference handler = getTokenReference(sLibName);
		synchronized (handler) {
			if (handler.reference == 0) {
				int ctx = XP11Init(sLibName);
				if (ctx != 0) {
					handler.reference++;
					handler.ctx = ctx;
					handler.inittype = -1;
				}
			} else if (handler.inittype != -1) {
				throw new RuntimeException("PKCS#11 already initialized by different method, inittype = "+handler.inittype+" , hSynchronizer = -1");
			} else {
				handler.reference++;
			}
		}
		p11lib = sLibName;
		pCTX = handler.ctx;
	}

	/**
	 * Opens through the multithreaded native init and tags the entry -2. Joining a context opened
	 * by Init or P11Init throws, and so does the reverse.
	 */
	public void P11MTInit(String sLibName) {
		TokenReference handler = getTokenReference(sLibName);
		synchronized (handler) {
			if (handler.reference == 0) {
				int ctx = XP11MTInit(sLibName);
				if (ctx != 0) {
					handler.reference++;
					handler.ctx = ctx;
					handler.inittype = -2;
				}
			} else if (handler.inittype != -2) {
				throw new RuntimeException("PKCS#11 already initialized by different method, inittype = "+handler.inittype+" , hSynchronizer = -2");
			} else {
				handler.reference++;
			}
		}
		p11lib = sLibName;
		pCTX = handler.ctx;
	}

	/**
	 * Tags the entry with the caller's synchronizer handle itself, so a later P11InitEx joins only
	 * if it passes the same int. A different int throws RuntimeException.
	 */
	public void P11InitEx(String sLibName, int hSynchronizer) {
		TokenReference handler = getTokenReference(sLibName);
		synchronized (handler) {
			if (handler.reference == 0) {
				int ctx = XP11InitEx(sLibName, hSynchronizer);
				if (ctx != 0) {
					handler.reference++;
					handler.ctx = ctx;
					handler.inittype = hSynchronizer;
				}
			} else if (handler.inittype != hSynchronizer) {
				throw new RuntimeException("PKCS#11 already initialized by different method, inittype = "+handler.inittype+" , hSynchronizer = "+hSynchronizer);
			} else {
				handler.reference++;
			}
		}
		p11lib = sLibName;
		pCTX = handler.ctx;
	}
	
	/**
	 * Drops this instance's reference to this library's context; only the last reference closes
	 * it natively. If this instance holds no context (init failed, or Final already ran on it),
	 * nothing happens to the count. On an instance never initialised p11lib is null; HashMap
	 * accepts a null key, so an empty entry is created and nothing else happens.
	 */
	public void Final() {
		TokenReference handler = getTokenReference(p11lib);
		synchronized (handler) {
			// The pCTX test keeps an instance that never got a context from lowering a count that
			// other instances hold.
			if (pCTX != 0 && handler.reference > 0) {
				handler.reference--;
				if (handler.reference == 0) {
					// ctx is cleared and the native close runs under the entry lock. An Init
					// waiting on that lock then sees reference 0 and opens a fresh context instead
					// of reusing the closed one.
					handler.ctx = 0;					
					XP11Final(pCTX);
				}
			}
		}
		// Cleared even when no reference was dropped, so this instance is left without a context
		// either way.
		pCTX = 0;
	}
	/**
	 * Same as Final, so an instance may release under either name. Calling either one twice is
	 * harmless, because pCTX is already 0 after the first call.
	 */
	public void P11Final() {
		TokenReference handler = getTokenReference(p11lib);
		synchronized (handler) {
			if (pCTX != 0 && handler.reference > 0) {
				handler.reference--;
				if (handler.reference == 0) {
					handler.ctx = 0;					
					XP11Final(pCTX);
				}
			}
		}
		pCTX = 0;
	}

	/**
	 * Opens a session on the context and registers it. With pCTX 0 the native call receives 0.
	 */
	private int XP11OpenSession(int ctx) {
		return PutHandle(XP11OpenSessionX(GetHandle(ctx)));
	}
	private native long XP11OpenSessionX(long ctx);

	/**
	 * P11OpenSession and OpenSession do the same thing: they open on this instance's own context
	 * and return the session handle, or 0 if the native call gave none.
	 */
	public int P11OpenSession()	{
		return XP11OpenSession(this.pCTX);
	}
	public int OpenSession() {
		return XP11OpenSession(this.pCTX);
	}

	/**
	 * Closes the session and drops the int-to-pointer entry, so GetHandle on that int gives 0
	 * afterwards. The close result is returned by this helper, but both public close wrappers
	 * return void.
	 */
	private int XP11CloseSession(int session) {
		int rv = XP11CloseSessionX(GetHandle(session));
		handleMap.remove(new Integer(session));
		return rv;
	}
	private native int XP11CloseSessionX(long session);

	public void P11CloseSession(int hSession) {
		XP11CloseSession(hSession);
	}
	public void CloseSession(int hSession) {
		XP11CloseSession(hSession);
	}

	/**
	 * Security officer login. The pin goes to native code as a Java String, and the session is
	 * resolved first.
	 */
	public int XP11Login_SO(int session, String pin) {
		return XP11Login_SOX(GetHandle(session), pin);
	}
	private native int XP11Login_SOX(long session, String pin);

	/**
	 * Plain login with no counting; XP11Login_RC adds the shared count on top of this call.
	 */
	public int XP11Login(int session, String pin) {
		return XP11LoginX(GetHandle(session), pin);
	}
	private native int XP11LoginX(long session, String pin);

	/**
	 * iLoginCount is static and counts across all instances, under the class lock. Only the first
	 * call logs in natively; later calls return 0 without the pin being checked. A failed first
	 * login leaves the count at 0, so the next call tries again.
	 */
	public int XP11Login_RC(int session, String pin) {
		synchronized (FSP11Crypt.class) {
		  if ((iLoginCount++)==0) {
			  // The native login runs while the class lock is held, so concurrent XP11Login_RC and
			  // XP11Logout_RC calls wait for it to finish.
			  int rv = XP11Login(session, pin);
			  if (rv != 0) iLoginCount--;
			  return rv;
		  } else
			  return 0;
		}
	}
 
	/**
	 * A separate native entry from XP11Login, with its own LoginX. It takes no part in the
	 * iLoginCount counting.
	 */
	public int Login(int session, String pin) {
		return LoginX(GetHandle(session), pin);
	}
	private native int LoginX(long session, String pin);
 
	/**
	 * Both pins and comm pass through unchanged after the session is resolved.
	 */
	public int XP11BankLogin(int session, String sopin, String pin, String comm) {
		return XP11BankLoginX(GetHandle(session), sopin, pin, comm);
	}
	private native int XP11BankLoginX(long session, String sopin, String pin, String comm);

	/**
	 * XP11LoginInit, XP11LoginUpdate and XP11LoginFinal take the same session handle. The Java
	 * side keeps no state between the three, so any progress across them is held natively.
	 */
	public int XP11LoginInit(int session) {
		return XP11LoginInitX(GetHandle(session));
	}
	private native int XP11LoginInitX(long session);

	/**
	 * A second init, update and final set with its own natives, independent of the XP11 ones.
	 */
	public int LoginInit(int session) {
		return LoginInitX(GetHandle(session));
	}
	private native int LoginInitX(long session);

	public int XP11LoginUpdate(int session, String pin) {
		return XP11LoginUpdateX(GetHandle(session), pin);
	}
	private native int XP11LoginUpdateX(long session, String pin);

	public int LoginUpdate(int session, String pin) {
		return LoginUpdateX(GetHandle(session), pin);
	}
	private native int LoginUpdateX(long session, String pin);

	public int XP11LoginFinal(int session) {
		return XP11LoginFinalX(GetHandle(session));
	}
	private native int XP11LoginFinalX(long session);

	public int LoginFinal(int session) {
		return LoginFinalX(GetHandle(session));
	}
	private native int LoginFinalX(long session);

	public int P11LoginRequired() {
		return iLoginRequired;
	}

	public int XP11Logout(int session) {
		return XP11LogoutX(GetHandle(session));
	}
	private native int XP11LogoutX(long session);

	/**
	 * Pairs with XP11Login_RC: only the call that takes the count to 0 or below logs out natively.
	 * Example: after two counted logins, the first logout leaves the count at 1 and returns 0, and
	 * the second reaches 0 and logs out. With no counted login the count would go to -1; it is
	 * clamped to 0 and the native logout still runs.
	 */
	public int XP11Logout_RC(int session) {
		synchronized (FSP11Crypt.class) {
		if ((--iLoginCount)<=0)
	    { 
			if (iLoginCount<0) iLoginCount=0;
			return XP11LogoutX(GetHandle(session));
	    }
		return 0;
		}
	}

	/**
	 * Uncounted logout. It leaves iLoginCount unchanged even when the login came from
	 * XP11Login_RC.
	 */
	public int Logout(int session) {
		return LogoutX(GetHandle(session));
	}
	private native int LogoutX(long session);

	/**
	 * Resolves the session; the slot index passes through unchanged.
	 */
	public int XP11SetCurrentSlot(int session, int slot) {
		return XP11SetCurrentSlotX(GetHandle(session), slot);
	}
	private native int XP11SetCurrentSlotX(long session, int slot);

	public int XSetCurrentSlot(int session, int slot) {
	  return XSetCurrentSlotX(GetHandle(session), slot);
	}
	private native int XSetCurrentSlotX(long session, int slot);

	/**
	 * Passes this instance's context handle in the session position of XP11SetCurrentSlot.
	 * SetCurrentSlot below makes the same call.
	 */
	public int P11SetCurrentSlot(int index) {
		return XP11SetCurrentSlot(this.pCTX, index);
	}
	public int SetCurrentSlot(int index) {
		return XP11SetCurrentSlot(this.pCTX, index);
	}

	public int GetErrorCode()
	{
		return ErrorCode;
	}
  
	/**
	 * Static, so it needs no instance, but it still requires the class to be initialised, which
	 * loads the library first.
	 */
	public static native String GetNativeVersion();


	/**
	 * Returns the native object list as an int handle; XP11GetObjectListLabel takes that handle
	 * back.
	 */
	public int P11GetObjectList(int session, int objectType) 
	{
		return PutHandle(P11GetObjectListX(GetHandle(session), objectType));
	} 
	private native long P11GetObjectListX(long session, int objectType);

	/**
	 * Resolves both the session and the list handle; index picks the entry.
	 */
	public String XP11GetObjectListLabel(int session, int hObjectListArray, int index) {
		return XP11GetObjectListLabelX(GetHandle(session), GetHandle(hObjectListArray), index);
	} 
	private native String XP11GetObjectListLabelX(long session, long hObjectListArray, int index);

	/**
	 * Unlike XP11GetObjectListLabel, this takes the list from the raw pObjectListArray field
	 * rather than from a handle. P11GetObjectListObjectType below does the same.
	 */
	public String P11GetObjectListLabel(int session, int index) {
		return XP11GetObjectListLabelX(GetHandle(session), this.pObjectListArray, index);
	} 

	public int P11GetObjectListObjectType(int session, int index) {
		return XP11GetObjectListObjectTypeX(GetHandle(session), this.pObjectListArray, index);
	} 
	private native int XP11GetObjectListObjectTypeX(long session, long hObjectListArray, int index);

	/**
	 * Passes the raw field, plus the caller's int without resolving it, to the native release.
	 */
	public int P11ReleaseObjectList(int hObjectListArray)  {
		return XP11ReleaseObjectListX(this.pObjectListArray, hObjectListArray);
	} 
	private native int XP11ReleaseObjectListX(long pObjectListArray, int hObjectListArray);

	/**
	 * Creates a key pair and registers the returned pointer. The label, modulus, exponent,
	 * subject, expire_date and usedby values all pass through as given.
	 */
	public int XP11CryptGenerateKeyPair(int session, String label, String modulus, String pubexp, String subject, long expire_date, int usedby) {
		return PutHandle(XP11CryptGenerateKeyPairX(GetHandle(session), label, modulus, pubexp, subject, expire_date, usedby));
	} 
	private native long XP11CryptGenerateKeyPairX(long session, String label, String modulus, String pubexp, String subject, long expire_date, int usedby);
	
	public int XGenerateKeyPair(int session, String label, String modulus, String pubexp, String subject, long expire_date, int usedby) {
		return PutHandle(XGenerateKeyPairX(GetHandle(session), label, modulus, pubexp, subject, expire_date, usedby));
	} 
	private native long XGenerateKeyPairX(long session, String label, String modulus, String pubexp, String subject, long expire_date, int usedby);
	
	/**
	 * Looks a private key up by label and usedby and returns it as an int handle, or 0 when the
	 * native lookup gives 0.
	 */
	public int XP11CryptGetPrivateKey(int session, String sLabel, int usedby) {
		return PutHandle(XP11CryptGetPrivateKeyX(GetHandle(session), sLabel, usedby));
	} 
	private native long XP11CryptGetPrivateKeyX(long session, String sLabel, int usedby);

	public int XP11CryptWritePrivateKey(int session, int hPrivateKey, String sLabel, String sCertificate, int modulusbits) {
		return XP11CryptWritePrivateKeyX(GetHandle(session), GetHandle(hPrivateKey), sLabel, sCertificate, modulusbits);
	} 
	private native int XP11CryptWritePrivateKeyX(long session, long hPrivateKey, String sLabel, String sCertificate, int modulusbits);

	/**
	 * Same parameters as the XP11Crypt form, through a separate native entry.
	 */
	public int XGetPrivateKey(int session, String sLabel, int usedby) {
		 return PutHandle(XGetPrivateKeyX(GetHandle(session), sLabel, usedby));
	} 
	private native long XGetPrivateKeyX(long session, String sLabel, int usedby);

	/**
	 * Public key lookup by label and usedby, registered as a new handle; XGetPublicKey below is
	 * the parallel entry.
	 */
	public int XP11CryptGetPublicKey(int session, String sLabel, int usedby) {
	  return PutHandle(XP11CryptGetPublicKeyX(GetHandle(session), sLabel, usedby));
	} 
	private native long XP11CryptGetPublicKeyX(long session, String sLabel, int usedby);

	public int XGetPublicKey(int session, String sLabel, int usedby) {
	  return PutHandle(XGetPublicKeyX(GetHandle(session), sLabel, usedby));
	} 
	private native long XGetPublicKeyX(long session, String sLabel, int usedby);

	/**
	 * Certificate lookup by label and usedby, registered as a new handle; XGetCertificate below is
	 * the parallel entry.
	 */
	public int XP11CryptGetCertificate(int session, String sLabel, int usedby) {
	  return PutHandle(XP11CryptGetCertificateX(GetHandle(session), sLabel, usedby));
	} 
	private native long XP11CryptGetCertificateX(long session, String sLabel, int usedby);

	public int XGetCertificate(int session, String sLabel, int usedby) {
	  return PutHandle(XGetCertificateX(GetHandle(session), sLabel, usedby));
	} 
	private native long XGetCertificateX(long session, String sLabel, int usedby);

	
	/**
	 * Resolves both the session and the key. The key's int handle is not removed from the map
	 * here.
	 */
	public int XP11CryptDeleteKey(int session, int key)	{
	  return XP11CryptDeleteKeyX(GetHandle(session), GetHandle(key));
	} 
	private native int XP11CryptDeleteKeyX(long session, long hKey);

	public int XDeleteKey(int session, int key) {
	  return XDeleteKeyX(GetHandle(session), GetHandle(key));
	} 
	private native int XDeleteKeyX(long session, long key);

	public int XP11CryptWritePublicKey(int session, int hPublicKey, String label,	String subject, int modulusbits) {
	  return XP11CryptWritePublicKeyX(GetHandle(session), GetHandle(hPublicKey), label, subject, modulusbits);
	} 
	private native int XP11CryptWritePublicKeyX(long session, long hPublicKey, String label, String subject, int modulusbits);

	/**
	 * The Ex form lets the caller choose the algorithm; XP11CryptGetSymmetricKey below fixes it to
	 * FS_ALGOR_DES. key is an int passed through without resolving it.
	 */
	public int XP11CryptGetSymmetricKeyEx(int session, String sLabel, int key, int algor, int usedby) {
		return PutHandle(XP11CryptGetSymmetricKeyX(GetHandle(session), sLabel, key, algor, usedby));
	} 
	
	public int XP11CryptGetSymmetricKey(int session, String sLabel, int key, int usedby) {
		return PutHandle(XP11CryptGetSymmetricKeyX(GetHandle(session), sLabel, key, FS_ALGOR_DES, usedby));
	} 
	private native long XP11CryptGetSymmetricKeyX(long session, String sLabel, int key, int nAlgor, int usedby);

	/**
	 * Void wrapper; the session and certificate handles are resolved before the native call.
	 */
	public void XP11CryptWriteCertificate(int session, int hCert, String label, String subject, int usedby) {
	  XP11CryptWriteCertificateX(GetHandle(session), GetHandle(hCert), label, subject, usedby);
	} 
	private native void XP11CryptWriteCertificateX(long session, long hCert, String label, String subject, int usedby);

	public void XWriteCertificate(int session, int hCert, String label, String subject, int usedby) {
	  XWriteCertificateX(GetHandle(session), GetHandle(hCert), label, subject, usedby);
	} 
	private native void XWriteCertificateX(long session, long hCert, String label, String subject, int usedby);

	/**
	 * The certificate arrives as a String, with sz_type and usedby alongside it; only the session
	 * is a handle.
	 */
	public int P11WriteX509Cert(int session, String label, String cert, String sz_type, int usedby) {
		return P11WriteX509CertX(GetHandle(session), label, cert, sz_type, usedby);
	} 
	private native int P11WriteX509CertX(long session, String label, String cert, String sz_type, int usedby);

	public int P11Crypt_WritePFX(int session, byte[] password, String pfxfile, String label, String subject, int usedby) {
		return P11Crypt_WritePFXX(GetHandle(session), password, pfxfile, label, subject, usedby);
	} 
	private native int P11Crypt_WritePFXX(long session, byte[] password, String pfxfile, String label, String subject, int usedby);

	public int P11WriteP7Cert(int session, String label, String cert, String sz_type, int usedby) {
		return P11WriteP7CertX(GetHandle(session), label, cert, sz_type, usedby);
	} 
	private native int P11WriteP7CertX(long session, String label, String p7cert, String sz_type, int usedby);

	/**
	 * Deletes by label, usage, object type and algorithm rather than by handle, so there is no map
	 * entry to drop.
	 */
	public int P11DeleteObject(int session, String sLabel, int nUsedBy, int nObjectType, int nAlgor) {
		return P11DeleteObjectX(GetHandle(session), sLabel, nUsedBy, nObjectType, nAlgor);
	} 
	private native int P11DeleteObjectX(long session, String sLabel, int nUsedBy, int nObjectType, int nAlgor);

	/**
	 * hKey is a long handed straight to native code rather than an int handle from the map. The
	 * five-argument overload sends hash_algor 0.
	 */
	public String P11Sign(int session, String message, long hKey, byte[] password, int password_length, int hash_algor) {
		return P11SignX(GetHandle(session), message, hKey, password, password_length, hash_algor);
	} 
	public String P11Sign(int session, String message, long hKey, byte[] password, int password_length) {
		return P11SignX(GetHandle(session), message, hKey, password, password_length, 0);
	} 
	private native String P11SignX(long session, String message, long hKey, byte[] password, int password_length, int hash_algor);

	/**
	 * Same shape as P11Sign, through a separate native entry, with the same hash_algor 0 default
	 * in the short overload.
	 */
	public String FSP11Sign(int session, String message, long hKey, byte[] password, int password_length, int hash_algor) {
		return FSP11SignX(GetHandle(session), message, hKey, password, password_length, hash_algor);
	} 
	public String FSP11Sign(int session, String message, long hKey, byte[] password, int password_length) {
		return FSP11SignX(GetHandle(session), message, hKey, password, password_length, 0);
	} 
	private native String FSP11SignX(long session, String message, long hKey, byte[] password, int password_length, int hash_algor);

	/**
	 * short_sn is converted to UTF-8 bytes before the call, so a null short_sn throws
	 * NullPointerException before any native code runs.
	 */
	public byte[] P11Decrypt(int session, String signature, String short_sn, int usedby) {
	  return P11DecryptX(GetHandle(session), signature, String2Bytes(short_sn,"UTF-8"), usedby);
	} 
	private native byte[] P11DecryptX(long session, String signature, byte[] short_sn, int usedby);

	/**
	 * Same conversion as P11Decrypt, through a separate native entry.
	 */
	public byte[] FSP11Decrypt(int session, String signature, String short_sn, int usedby) {
		return FSP11DecryptX(GetHandle(session), signature, String2Bytes(short_sn, "UTF-8"), usedby);
	} 
	private native byte[] FSP11DecryptX(long session, String signature, byte[] short_sn, int usedby);

	/**
	 * message and p7cert are Strings; hKey is again a raw long rather than a map handle.
	 */
	public String P11SignByCertString(int session, String message, String p7cert, long hKey, byte[] password, int password_length) {
		return P11SignByCertStringX(GetHandle(session), message, p7cert, hKey, password, password_length);
	} 
	private native String P11SignByCertStringX(long session, String message, String p7cert, long hKey, byte[] password, int password_length);

	/**
	 * Resolves this instance's context handle, not a session, and passes it in the session
	 * position.
	 */
	public String P11GetTokenSN() {
		return XP11GetTokenSNX(GetHandle(this.pCTX));
	} 
	private native String XP11GetTokenSNX(long session);

	/**
	 * Serialises the object behind the handle. nObjectType names the kind the handle holds and
	 * encode_flag passes through; the four-argument overload adds a password array.
	 */
	public byte[] XEncodeObject(int hX509obj, int nObjectType, int encode_flag) {
	  return XEncodeObjectX(GetHandle(hX509obj), nObjectType, encode_flag);
	} 
	private native byte[] XEncodeObjectX(long hX509obj, int nObjectType, int encode_flag);

	public byte[] XEncodeObject(int hX509obj, int nObjectType, int encode_flag, byte[] password) {
	  return XEncodeObjectX(GetHandle(hX509obj), nObjectType, encode_flag, password);
	} 
	private native byte[] XEncodeObjectX(long hX509obj, int nObjectType, int encode_flag, byte[] password);

	/**
	 * Parses the bytes into a native object and returns a new int handle, or 0 when parsing gives
	 * no pointer. The password overload works the same way.
	 */
	public int XDecodeObject(int nObjectType, byte[] b, int encode_flag) {
	  return PutHandle(XDecodeObjectX(nObjectType, b, encode_flag));
	} 
	private native long XDecodeObjectX(int nObjectType, byte[] b, int encode_flag);

	public int XDecodeObject(int nObjectType, byte[] b, int encode_flag, byte[] password) {
	  return PutHandle(XDecodeObjectX(nObjectType, b, encode_flag, password));
	} 
	private native long XDecodeObjectX(int nObjectType, byte[] b, int encode_flag, byte[] password);

	public native String Encode(byte[] binaryData, String encLib);
	public native String Encode(String binaryData, String encLib);
	
	public native byte[] Decode(String base64Data, String decLib);

	/**
	 * Frees the object natively, then removes both map entries: the handle key and the pointer it
	 * mapped to. For an unknown handle the native free gets 0 and key is null, so the second
	 * remove looks up null and changes nothing.
	 */
	public void XFreeHandle(int hX509obj) { 
		XFreeHandleX(GetHandle(hX509obj));
		Integer val = new Integer(hX509obj);
		Object key = handleMap.get(val);
		handleMap.remove(val);
		handleMap.remove(key);	
	}
	private native void XFreeHandleX(long hX509obj);

	/**
	 * Certificate getters: each resolves hc and returns the native value directly, with
	 * encode_flag passed through unchanged.
	 */
	public byte[] XCertGetSerialNumber(int hc, int encode_flag) {
		return XCertGetSerialNumberX(GetHandle(hc), encode_flag);
	} 
	private native byte[] XCertGetSerialNumberX(long hc, int encode_flag);

	public String XCertGetSubject(int hc, int encode_flag) {
		return XCertGetSubjectX(GetHandle(hc), encode_flag);
	}
	private native String XCertGetSubjectX(long hc, int encode_flag);

	public String XCertGetIssuer(int hc, int encode_flag) {
		return XCertGetIssuerX(GetHandle(hc), encode_flag);
	} 
	private native String XCertGetIssuerX(long hc, int encode_flag);

	public String XCertGetNotBefore(int hc, int encode_flag) {
		return  XCertGetNotBeforeX(GetHandle(hc), encode_flag);
	} 
	private native String XCertGetNotBeforeX(long hc, int encode_flag);

	public String XCertGetNotAfter(int hc, int encode_flag) {
		return XCertGetNotAfterX(GetHandle(hc), encode_flag);
	} 
	private native String XCertGetNotAfterX(long hc, int encode_flag);

	public String XCertGetExtension(int hc, int encode_flag) {
		return  XCertGetExtensionX(GetHandle(hc), encode_flag);
	} 
	private native String XCertGetExtensionX(long hc, int encode_flag);

	/**
	 * algor passes through unchanged and the digest comes back as bytes.
	 */
	public byte[] XCertGetDigest(int hc, int algor) {
		return XCertGetDigestX(GetHandle(hc), algor);
	} 
	private native byte[] XCertGetDigestX(long hc, int algor);

	/**
	 * Returns the key as a new int handle, unlike the neighbouring getters, which return values.
	 */
	public int XCertGetPublicKey(int hc) {
		return PutHandle(XCertGetPublicKeyX(GetHandle(hc)));
	}
	private native long XCertGetPublicKeyX(long hc);

	/**
	 * Returns the native result as a plain Object, whose runtime type is set by the native side.
	 */
	public Object XCertGetBasicConstraints(int hc) {
		return XCertGetBasicConstraintsX(GetHandle(hc));
	}
	private native Object XCertGetBasicConstraintsX(long hc);

	public Object XCertGetKeyUsage(int hc) {
		return XCertGetKeyUsageX(GetHandle(hc));
	}
	private native Object XCertGetKeyUsageX(long hc);

	/**
	 * Returns a plain int, unlike XCertGetKeyUsage, which returns an Object.
	 */
	public int XCertGetKeyUsages(int hc) {
		return XCertGetKeyUsagesX(GetHandle(hc));
	}
	private native int XCertGetKeyUsagesX(long hc);

	public Object XCertGetExtendedKeyUsage(int hc) {
		return XCertGetExtendedKeyUsageX(GetHandle(hc));
	}
	private native Object XCertGetExtendedKeyUsageX(long hc);

	public Object XCertGetSubjectKeyIdentifier(int hc) {
		return XCertGetSubjectKeyIdentifierX(GetHandle(hc));
	}
	private native Object XCertGetSubjectKeyIdentifierX(long hc);

	public Object XCertGetAuthorityKeyIdentifier(int hc) {
		return XCertGetAuthorityKeyIdentifierX(GetHandle(hc));
	}
	private native Object XCertGetAuthorityKeyIdentifierX(long hc);

	public Object XCertGetCRLDistributionPoints(int hc) {
		return XCertGetCRLDistributionPointsX(GetHandle(hc));
	}
	private native Object XCertGetCRLDistributionPointsX(long hc);

	/**
	 * Creates an empty certificate object as an int handle; the setters below take it as hx.
	 */
	public int XCertficiateCreate() {
		return PutHandle(XCertficiateCreateX());
	}
	private native long XCertficiateCreateX();
	
	public int XCertSetSerialNumber(int hx, String serialNumber) {
		return XCertSetSerialNumberX(GetHandle(hx), serialNumber);
	}
	private native int XCertSetSerialNumberX(long hx, String serialNumber);

	/**
	 * Overloaded: this form resolves a second handle h, while the form further down takes a
	 * distinguished-name String. Java picks between them by argument type.
	 */
	public int XCertSetIssuer(int hx, int h) {
		return XCertSetIssuerX(GetHandle(hx), GetHandle(h));
	}
	private native int XCertSetIssuerX(long hx, long h);

	public int XCertSetNotBefore(int hx, String utcTime) {
		return XCertSetNotBeforeX(GetHandle(hx), utcTime);
	}
	private native int XCertSetNotBeforeX(long hx, String utcTime);

	public int XCertSetNotAfter(int hx, String utcTime) {
		return XCertSetNotAfterX(GetHandle(hx), utcTime);
	}
	private native int XCertSetNotAfterX(long hx, String utcTime);

	public int XCertSetSubject(int hx, String dn) {
		return XCertSetSubjectX(GetHandle(hx), dn);
	}
	private native int XCertSetSubjectX(long hx, String dn);

	public int XCertSetIssuer(int hx, String dn) {
		return XCertSetIssuerX(GetHandle(hx), dn);
	}
	private native int XCertSetIssuerX(long hx, String dn);

	public int XCertSetPubliccKey(int hx, int hPubKey) {
		return XCertSetPubliccKeyX(GetHandle(hx), GetHandle(hPubKey));
	}
	private native int XCertSetPubliccKeyX(long hx, long hPubKey);

	/**
	 * fCA, pathLenConstraint and fCritical pass through, with no range check on pathLenConstraint
	 * on the Java side.
	 */
	public int XCertSetBasicConstraints(int hx, boolean fCA, int pathLenConstraint, boolean fCritical) {
		return XCertSetBasicConstraintsX(GetHandle(hx), fCA, pathLenConstraint, fCritical);
	}
	private native int XCertSetBasicConstraintsX(long hx, boolean fCA, int pathLenConstraint, boolean fCritical);

	/**
	 * The extension setters pass raw byte arrays or Objects, plus a critical flag, to native code
	 * without checking them in Java.
	 */
	public int XCertSetKeyUsage(int hx, byte[] keyUsage, boolean fCritical) {
		return XCertSetKeyUsageX(GetHandle(hx), keyUsage, fCritical);
	}
	private native int XCertSetKeyUsageX(long hx, byte[] keyUsage, boolean fCritical);

	public int XCertSetExtendedKeyUsage(int hx, byte[] extKeyUsage, boolean fCritical) {
		return XCertSetExtendedKeyUsageX(GetHandle(hx), extKeyUsage, fCritical);
	}
	private native int XCertSetExtendedKeyUsageX(long hx, byte[] extKeyUsage, boolean fCritical);

	public int XCertSetNetscapeCertType(int hx, byte[] nb, boolean fCritical) {
		return XCertSetNetscapeCertTypeX(GetHandle(hx), nb, fCritical);
	}
	private native int XCertSetNetscapeCertTypeX(long hx, byte[] nb, boolean fCritical);

	public int XCertSetSubjectKeyIdentifier(int hx, byte[] nb, boolean fCritical) {
		return XCertSetSubjectKeyIdentifierX(GetHandle(hx), nb, fCritical);
	}
	private native int XCertSetSubjectKeyIdentifierX(long hx, byte[] nb, boolean fCritical);

	public int XCertSetAuthorityKeyIdentifier(int hx, Object[] pAuthorityKeyIdentifier, boolean fCritical) {
		return XCertSetAuthorityKeyIdentifierX(GetHandle(hx), pAuthorityKeyIdentifier, fCritical);
	}
	private native int XCertSetAuthorityKeyIdentifierX(long hx, Object[] pAuthorityKeyIdentifier, boolean fCritical);

	public int XCertSetCRLDistributionPoints(int hx, Object pCRLDistPoints, boolean fCritical) {
		return XCertSetCRLDistributionPointsX(GetHandle(hx), pCRLDistPoints, fCritical);
	}
	private native int XCertSetCRLDistributionPointsX(long hx, Object pCRLDistPoints, boolean fCritical);

	public int XCertSetExtension(int hx, String oid, String extnValue, boolean fCritical) {
		return XCertSetExtensionX(GetHandle(hx), oid, extnValue, fCritical);
	}
	private native int XCertSetExtensionX(long hx, String oid, String extnValue, boolean fCritical);

	/**
	 * Same parameter list as XCertSetExtension; the two differ only in the native entry they call.
	 */
	public int XCertSetExtensionByOID(int hx, String oid, String extnValue, boolean fCritical) {
		return XCertSetExtensionByOIDX(GetHandle(hx), oid, extnValue, fCritical);
	}
	private native int XCertSetExtensionByOIDX(long hx, String oid, String extnValue, boolean fCritical);

	/**
	 * Certificate request object: create it, then set its subject and public key on the returned
	 * handle.
	 */
	public int XCertReqCreate() {
		return PutHandle(XCertReqCreateX());
	}
	private native long XCertReqCreateX();

	public int XCertReqSetSubject(int hx, String dn) {
		return XCertReqSetSubjectX(GetHandle(hx), dn);
	}
	private native int XCertReqSetSubjectX(long hx, String dn);

	public int XCertReqSetPublicKey(int hx, int hPubKey) {
		return XCertReqSetPublicKeyX(GetHandle(hx), GetHandle(hPubKey));
	}
	private native int XCertReqSetPublicKeyX(long hx, long hPubKey);

	public String XCertReqGetSubject(int hx, int encode_flag) {
		return XCertReqGetSubjectX(GetHandle(hx), encode_flag);
	}
	private native String XCertReqGetSubjectX(long hx, int encode_flag);

	public int XCertReqGetPublicKey(int hx) {
		return PutHandle(XCertReqGetPublicKeyX(GetHandle(hx)));
	}
	private native long XCertReqGetPublicKeyX(long hx);

	/**
	 * Derives the public key from a private key handle and registers it as a new handle.
	 */
	public int XPrivateKeyGetPublicKey(int hx) {
		return PutHandle(XPrivateKeyGetPublicKeyX(GetHandle(hx)));
	}
	private native long XPrivateKeyGetPublicKeyX(long hx);

	/**
	 * Returns the digest bytes directly; no handle is created.
	 */
	public byte[] XPublicKeyHashed(int hx) {
		return XPublicKeyHashedX(GetHandle(hx));
	}
	private native byte[] XPublicKeyHashedX(long hx);

	/**
	 * CRL counterpart of XCertficiateCreate; the CRL setters and getters below take the returned
	 * handle as hc.
	 */
	public int XCRLCreate() {
		return PutHandle(XCRLCreateX());
	}
	private native long XCRLCreateX();

	public String XCRLGetIssuer(int hc, int encode_flag) {
		return XCRLGetIssuerX(GetHandle(hc), encode_flag);
	}
	private native String XCRLGetIssuerX(long hc, int encode_flag);

	public String XCRLGetLastUpdate(int hc, int encode_flag) {
		return XCRLGetLastUpdateX(GetHandle(hc), encode_flag);
	}
	private native String XCRLGetLastUpdateX(long hc, int encode_flag);

	public String XCRLGetNextUpdate(int hc, int encode_flag) {
		return XCRLGetNextUpdateX(GetHandle(hc), encode_flag);
	}
	private native String XCRLGetNextUpdateX(long hc, int encode_flag);

	public Object XCRLGetCRLNumber(int hc) {
		return XCRLGetCRLNumberX(GetHandle(hc));
	}
	private native Object XCRLGetCRLNumberX(long hc);

	public Object XCRLGetAuthorityKeyIdentifier(int hc) {
		return XCRLGetAuthorityKeyIdentifierX(GetHandle(hc));
	}
	private native Object XCRLGetAuthorityKeyIdentifierX(long hc);

	public int XCRLSetLastUpdate(int hc, String utcTime) {
		return XCRLSetLastUpdateX(GetHandle(hc), utcTime);
	}
	private native int XCRLSetLastUpdateX(long hc, String utcTime);

	public int XCRLSetNextUpdate(int hc, String utcTime) {
		return XCRLSetNextUpdateX(GetHandle(hc), utcTime);
	}
	private native int XCRLSetNextUpdateX(long hc, String utcTime);

	public int XCRLSetIssuer(int hc, String dn) {
	  return XCRLSetIssuerX(GetHandle(hc), dn);
	}
	private native int XCRLSetIssuerX(long hc, String dn);

	/**
	 * Overload that resolves an issuer handle instead of taking a DN string.
	 */
	public int XCRLSetIssuer(int hc, int h) {
		return XCRLSetIssuerX(GetHandle(hc), GetHandle(h));
	}
	private native int XCRLSetIssuerX(long hc, long h);

	public int XCRLSetAuthorityKeyIdentifier(int hc, Object[] pAuthorityKeyIdentifier, boolean fCritical) {
		return XCRLSetAuthorityKeyIdentifierX(GetHandle(hc), pAuthorityKeyIdentifier, fCritical);
	}
	private native int XCRLSetAuthorityKeyIdentifierX(long hc, Object[] pAuthorityKeyIdentifier, boolean fCritical);

	public int XCRLSetCRLNumber(int hc, byte[] nb, boolean fCritical) {
		return XCRLSetCRLNumberX(GetHandle(hc), nb, fCritical);
	}
	private native int XCRLSetCRLNumberX(long hc, byte[] nb, boolean fCritical);

	public int XCRLSortRevoked(int hc, int method) {
		return 0;
	}


	/**
	 * Adds a revoked entry by serial string; the overload below takes a certificate handle
	 * instead.
	 */
	public int XCRLAddRevoked(int hc, String serialnumber, String utcTime, int reasonCode) {
		return XCRLAddRevokedX(GetHandle(hc), serialnumber, utcTime, reasonCode);
	}
	private native int XCRLAddRevokedX(long hc, String serialnumber, String utcTime, int reasonCode);

	public int XCRLAddRevoked(int hc, int h, String utcTime, int reasonCode) {
		return XCRLAddRevokedX(GetHandle(hc), GetHandle(h), utcTime, reasonCode);
	}
	private native int XCRLAddRevokedX(long hc, long h, String utcTime, int reasonCode);

	/**
	 * Returns the number of revoked entries, the count to iterate against when calling
	 * XCRLGetRevokedInfo by index.
	 */
	public int XCRLRevokedCount(int hc) {
		return XCRLRevokedCountX(GetHandle(hc));
	}
	private native int XCRLRevokedCountX(long hc);

	public Object XCRLGetRevokedInfo(int hc, int index) {
		return XCRLGetRevokedInfoX(GetHandle(hc), index);
	}
	private native Object XCRLGetRevokedInfoX(long hc, int index);

	/**
	 * Lookup by serial string; the overload below looks up by certificate handle.
	 */
	public Object XCRLRevoked(int hc, String serialNumber) {
		return XCRLRevokedX(GetHandle(hc), serialNumber);
	}

	private native Object XCRLRevokedX(long hc, String serialNumber);

	public Object XCRLRevoked(int hc, int h) {
		return XCRLRevokedX(GetHandle(hc), GetHandle(h));
	}

	private native Object XCRLRevokedX(long hc, long h);

	/**
	 * Creates an empty PKCS#7 object; XPKCS7AddCertificate and the getters below take its handle
	 * as hp7.
	 */
	public int XPKCS7Create() {
		  return PutHandle(XPKCS7CreateX());
	}
	private native long XPKCS7CreateX();

	public int XPKCS7AddCertificate(int hp7, int hc) {
		  return XPKCS7AddCertificateX(GetHandle(hp7), GetHandle(hc));
	}
	private native int XPKCS7AddCertificateX(long hp7, long hc);

	public int XPKCS7GetCertCount(int hp7) {
		  return XPKCS7GetCertCountX(GetHandle(hp7));
	}
	private native int XPKCS7GetCertCountX(long hp7);

	/**
	 * Each certificate, signer info and chain returned is registered as a handle of its own,
	 * separate from hp7.
	 */
	public int XPKCS7GetCert(int hp7, int index) {
		  return PutHandle(XPKCS7GetCertX(GetHandle(hp7), index));
	}
	private native long XPKCS7GetCertX(long hp7, int index);

	public int XPKCS7GetUserCertificate(int hp7) {
		  return PutHandle(XPKCS7GetUserCertificateX(GetHandle(hp7)));
	}
	private native long XPKCS7GetUserCertificateX(long hp7);

	public int XPKCS7GetSignerInfoCount(int hp7) {
		  return XPKCS7GetSignerInfoCountX(GetHandle(hp7));
	}
	private native int XPKCS7GetSignerInfoCountX(long hp7);

	public int XPKCS7GetSignerInfo(int hp7, int index) {
		  return PutHandle(XPKCS7GetSignerInfoX(GetHandle(hp7), index));
	}
	private native long XPKCS7GetSignerInfoX(long hp7, int index);

	public int XPKCS7GetSignerCertificate(int hp7, int index) {
		  return PutHandle(XPKCS7GetSignerCertificateX(GetHandle(hp7), index));
	}
	private native long XPKCS7GetSignerCertificateX(long hp7, int index);

	public int XPKCS7GetCertChain(int hp7) {
		  return PutHandle(XPKCS7GetCertChainX(GetHandle(hp7)));
	}
	private native long XPKCS7GetCertChainX(long hp7);

	/**
	 * Returns the content bytes directly, with no new handle.
	 */
	public byte[] XPKCS7GetContent(int hp7) {
		  return XPKCS7GetContentX(GetHandle(hp7));
	}
	private native byte[] XPKCS7GetContentX(long hp7);

	/**
	 * Loads a store from a file and a password. The returned handle is what XAddCertToStore and
	 * XAddCRLToStore take.
	 */
	public int XLoadStore(String sFilename, String password) {
		  return PutHandle(XLoadStoreX(sFilename, password));
	}
	private native long XLoadStoreX(String sFilename, String password);

	public int XAddCertToStore(int hStore, int hc) {
		  return XAddCertToStoreX(GetHandle(hStore), GetHandle(hc));
	}
	private native int XAddCertToStoreX(long hStore, long hc);

	public int XAddCRLToStore(int hStore, int hCRL) {
		  return XAddCRLToStoreX(GetHandle(hStore), GetHandle(hCRL));
	}
	private native int XAddCRLToStoreX(long hStore, long hCRL);


	/**
	 * Signs the object behind hObj with the key behind hKey; hash_algor passes through unchanged.
	 */
	public int XSignObject(int hObj, int hKey, int hash_algor) {
		  return XSignObjectX(GetHandle(hObj), GetHandle(hKey), hash_algor);
	}

	private native int XSignObjectX(long hObj, long hKey, int hash_algor);

	/**
	 * Resolves the object and certificate handles; verify_flag passes through unchanged.
	 */
	public int XVerifyObject(int hObj, int hCert, int verify_flag) {
		  return XVerifyObjectX(GetHandle(hObj), GetHandle(hCert), verify_flag);
	}
	private native int XVerifyObjectX(long hObj, long hCert, int verify_flag);

	/**
	 * Raw signing on byte arrays: the key handle is resolved, and the data and flag pass through.
	 */
	public byte[] XPureSign(int hKey, byte[] b, int sign_flag) {
		  return XPureSignX(GetHandle(hKey), b, sign_flag);
	}
	private native byte[] XPureSignX(long hKey, byte[] b, int sign_flag);

	public int XPureVerify(int hKey, byte[] b, byte[] signature, int sign_flag) {
		  return XPureVerifyX(GetHandle(hKey), b, signature, sign_flag);
	}
	private native int XPureVerifyX(long hKey, byte[] b, byte[] signature, int sign_flag);

	/**
	 * The four raw key operations all resolve the key handle and pass the data and flag through
	 * unchanged.
	 */
	public byte[] XPrivateEncrypt(int hKey, byte[] b, int encrypt_flag) {
		  return XPrivateEncryptX(GetHandle(hKey), b, encrypt_flag);
	}
	private native byte[] XPrivateEncryptX(long hKey, byte[] b, int encrypt_flag);

	public byte[] XPublicDecrypt(int hKey, byte[] b, int decrypt_flag) {
		  return XPublicDecryptX(GetHandle(hKey), b, decrypt_flag);
	}
	private native byte[] XPublicDecryptX(long hKey, byte[] b, int decrypt_flag);

	public byte[] XPrivateDecrypt(int hKey, byte[] b, int decrypt_flag) {
		  return XPrivateDecryptX(GetHandle(hKey), b, decrypt_flag);
	}
	private native byte[] XPrivateDecryptX(long hKey, byte[] b, int decrypt_flag);

	public byte[] XPublicEncrypt(int hKey, byte[] b, int encrypt_flag) {
		  return XPublicEncryptX(GetHandle(hKey), b, encrypt_flag);
	}
	private native byte[] XPublicEncryptX(long hKey, byte[] b, int encrypt_flag);

	/**
	 * Static native that receives the int as given, with no GetHandle step.
	 */
	public static native void XCheckKeyUsage(int hX509);

	/**
	 * Resolves both key handles before the native check.
	 */
	public int XCheckKeyPair(int hpriKey, int hpubKey) {
		  return XCheckKeyPairX(GetHandle(hpriKey), GetHandle(hpubKey));
	}
	private native int XCheckKeyPairX(long hpriKey, long hpubKey);

	/**
	 * The five-argument overload passes msgflag 0. Both forms resolve the context, key and
	 * certificate handles and register the resulting message as a new handle.
	 */
	public int XPKCS7Sign(int pP11, int hkey, int hcert, byte[] pin, int hash_algor) {
		  return PutHandle(XPKCS7SignX(GetHandle(pP11), GetHandle(hkey), GetHandle(hcert), pin, hash_algor, 0));
	}
	public int XPKCS7Sign(int pP11, int hkey, int hcert, byte[] pin, int hash_algor, int msgflag) {
		  return PutHandle(XPKCS7SignX(GetHandle(pP11), GetHandle(hkey), GetHandle(hcert), pin, hash_algor, msgflag));
	}
	private native long XPKCS7SignX(long pP11, long hkey, long hcert, byte[] pin, int hash_algor, int msgflag);


	/**
	 * Resolves the context and message handles. content goes to the native detached-message
	 * parameter, while idx and signerFlag pass through.
	 */
	public int XPKCS7Verify(int hCTX, int pkcs7, byte[] content, String cacert, int verify_flag, int idx, int signerFlag) {
		return XPKCS7VerifyX(GetHandle(hCTX), GetHandle(pkcs7), content, cacert, verify_flag, idx, signerFlag);
	}
	private native int XPKCS7VerifyX(long hCTX, long hPKCS7, byte[] detached_mssage, String cacert, 
									 int verify_flag, int idx, int signerFlag);

	public byte[] XPKCS7Encrypt(int pP11, byte[] content, int hCert) {
		return XPKCS7EncryptX(GetHandle(pP11), content, hCert);
	}
	private native byte[] XPKCS7EncryptX(long hCTX, byte[] content, int hCert);

	/**
	 * Resolves the context and the key; idx passes through.
	 */
	public byte[] XPKCS7Decrypt(int pP11, int hkey, byte[] content, int idx) {
		return XPKCS7DecryptX(GetHandle(pP11), GetHandle(hkey), content, idx);
	}
	private native byte[] XPKCS7DecryptX(long hCTX, long key, byte[] content, int idx);

	private native String PKCS7SignX(String signer_label, String digest_algor,
                                String store_label, long certificate, byte[] message,
                                int message_length, int msgflag,int fTSA);

	/**
	 * Resolves only the certificate handle. The signer and store are chosen by label strings,
	 * message_length travels alongside the array, and msgflag and fTSA are both sent as 0.
	 */
	public String PKCS7Sign(String signer_label, String digest_algor,
                                String store_label, int certificate, byte[] message,
                                int message_length) {
		return PKCS7SignX(signer_label, digest_algor, store_label, GetHandle(certificate),
                message, message_length, 0,0);
	}

	/**
	 * Same as the overload above, but the caller sets fTSA.
	 */
	public String PKCS7Sign(String signer_label, String digest_algor,
                                String store_label, int certificate, byte[] message,
                                int message_length,int fTSA)
	{
	  return PKCS7SignX(signer_label, digest_algor, store_label, GetHandle(certificate),
                message, message_length, 0,fTSA);
	}


	private native int PKCS7VerifyX(long hP7, String cacert,
                 byte[] detached_message, String decryption_label,
                 int verify_PKCS7_flag, int verify_signer_cert_flag,
                 int signerFlag);

	/**
	 * Passes 0 for the signer-certificate flag, so this overload never sets it.
	 */
	public int PKCS7Verify(int hP7, String cacert,
						   byte[] detached_message, String decryption_label,
						   int verify_flag, int signerFlag) {
		return PKCS7VerifyX(GetHandle(hP7), cacert, detached_message, decryption_label,
				verify_flag, 0, signerFlag);
	}

	public String GetSignerInfo() {
		return strSignerInfo;
	}

	public String GetSignerCert() {
		return strSignerCert;
	}

	/**
	 * Encodes the raw signer-info pointer with flag 0. When no signer info is held it returns null
	 * without calling native code.
	 */
	public byte[] XGetSignerInfo() {
		if (hSignerInfo==0) return null;
		return XEncodeObjectX(hSignerInfo, FS_TYPE_SIGNERINFO, 0);
	}

	/**
	 * Same as XGetSignerInfo for the signer certificate, encoded as FS_TYPE_CERTIFICATE.
	 */
	public byte[] XGetSignerCert() {
		if (hSignerCert==0) return null;
		return XEncodeObjectX(hSignerCert, FS_TYPE_CERTIFICATE, 0);
	}

	/**
	 * Delegates to the Date overload with signerFlag 0.
	 */
	public int PKCS7Verify(int hP7, String cacert,
			                  byte[] detached_message, String decryption_label,
			                  int verify_flag, Date date ) {
		return PKCS7Verify( hP7, cacert,
                detached_message, decryption_label,
                verify_flag, 0, date );
	}

	public int PKCS7Verify(int hP7, String cacert,
			                   byte[] detached_message, String decryption_label,
			                   int verify_flag, int signerFlag, Date date )
	{
    // A null date becomes 0 seconds. Otherwise the milliseconds since the epoch are divided by
    // 1000 and cast to int, so 1,500,000 ms gives 1500.
    int sec =0;
	  if (date==null)
	    sec = 0;
	  else
		  sec = (int)(date.getTime()/1000);
	  return PKCS7VerifyX( GetHandle(hP7), cacert, detached_message, decryption_label,
                         verify_flag, signerFlag, sec );
	}

	public native String PKCS7Encrypt(String message, byte[] cert_content,
                                  int cert_size, int hash_algor);
	/**
	 * Defaults hash_algor to 0.
	 */
	public String PKCS7Encrypt(String message, byte[] cert_content,
                                  int cert_size) {
		return PKCS7Encrypt(message, cert_content,
                cert_size, 0);
	}

	public native String PKCS7Encrypt(String message, String certificate,
                                       int msgflag, int hash_algor);
	/**
	 * Defaults hash_algor to 0 for the String certificate form.
	 */
	public String PKCS7Encrypt(String message, String certificate,
                                       int msgflag) {
		return PKCS7Encrypt(message, certificate,
                msgflag, 0);
	}

	public native byte[] PKCS7Decrypt(String message,
                                String decryption_label,
                                String cacert,
                                String short_sn, int encoding, int numOfDecryption);
  
  	/**
  	 * Defaults numOfDecryption to 0.
  	 */
  	public byte[] PKCS7Decrypt(String message,
  	  					String decryption_label,
  	  					String cacert,
  	  					String short_sn, int encoding) {
	  	return PKCS7Decrypt(message, decryption_label, cacert, short_sn, encoding,
	  			0);
	}

  	/**
  	 * Every input is a String, so no handle is resolved here.
  	 */
  	public native int OCSPVerifyCert(String ocsp_response, String cacert,
	  				                String ocsp_reason, String ocsp_cert,
  					                String responder_cert, String labelnpin, String outputtext);

  	/**
  	 * Resolves all five handles; logtxt_file passes through unchanged.
  	 */
  	public int XOCSPVerifyCert(int hOcspRes, int hCaCert, int hSessionCTX, int hOcspCert, int hResponserCert, String logtxt_file) {
  		return XOCSPVerifyCertX(GetHandle(hOcspRes), GetHandle(hCaCert), GetHandle(hSessionCTX), GetHandle(hOcspCert), GetHandle(hResponserCert), logtxt_file);
  	}
  	private native int XOCSPVerifyCertX(long hOcspRes, long hCaCert, long hSessionCTX, long hOcspCert, long hResponserCert, String logtxt_file);

  	public int XGenerateKey(int pP11, String label, byte[] key, int keylength, int hAlgor) {
  		return PutHandle(XGenerateKeyX(pP11, label, key, keylength, hAlgor));
  	}
  	private native long XGenerateKeyX(int pP11, String label, byte[] key, int keylength, int hAlgor);

  	/**
  	 * Encryption and decryption each run as Init, Update and Final against one key handle. These
  	 * wrappers keep no state between the steps, so any state carried from one step to the next is
  	 * held natively.
  	 */
  	public int XEncryptInit(int hKey, byte[] iv) {
  		return XEncryptInitX(GetHandle(hKey), iv);
  	}
  	private native int XEncryptInitX(long hKey, byte[] iv);

  	/**
  	 * The lengths and the output array go to native code alongside the input unchanged.
  	 */
  	public int XEncryptUpdate(int hKey, byte[] indata, int indata_length, int flag, byte[] outdata, int outlen) {
  		return XEncryptUpdateX(GetHandle(hKey), indata, indata_length, flag, outdata, outlen);
  	}
  	private native int XEncryptUpdateX(long hKey, byte[] indata, int indata_length, int flag, byte[] outdata, int outlen);

  	public int XEncryptFinal(int hKey, byte[] outdata, int flag) {
  		return XEncryptFinalX(GetHandle(hKey), outdata, flag);
  	}
  	private native int XEncryptFinalX(long hKey, byte[] outdata, int flag);

  	public int XDecryptInit(int hKey, byte[] iv) {
  		return XDecryptInitX(GetHandle(hKey), iv);
  	}
  	private native int XDecryptInitX(long hKey, byte[] iv);

  	public int XDecryptUpdate(int hKey, byte[] indata, int indata_length, int flag, byte[] outdata, int outlen) {
  		return XDecryptUpdateX(GetHandle(hKey), indata, indata_length, flag, outdata, outlen);
  	}
  	private native int XDecryptUpdateX(long hKey, byte[] indata, int indata_length, int flag, byte[] outdata, int outlen);

  	public int XDecryptFinal(int hKey, byte[] outdata, int flag) {
  		return XDecryptFinalX(GetHandle(hKey), outdata, flag);
  	}
  	private native int XDecryptFinalX(long hKey, byte[] outdata, int flag);


  	/**
  	 * Resolves the server certificate and session context handles; verify_flag passes through
  	 * unchanged.
  	 */
  	public int XVerifyCertChain(int hCertSvr, int hSessionCTX, int verify_flag, int hCrl) {
  		return XVerifyCertChainX(GetHandle(hCertSvr), GetHandle(hSessionCTX), verify_flag, hCrl);
  	}
  	private native int XVerifyCertChainX(long hCertSvr, long hSessionCTX, int verify_flag, int hCrl);

  	public int XValidateCertificate(int hCertSvr, String outputtxt, int verify_flag) {
  		return XValidateCertificateX(GetHandle(hCertSvr), outputtxt, verify_flag);
  	}
  	private native int XValidateCertificateX(long hCertSvr, String outputtxt, int verify_flag);

  	/**
  	 * Builds a public key from modulus and exponent bytes and registers it. XRSAKeyGetModulus and
  	 * XRSAKeyGetExponent read those parts back as bytes.
  	 */
  	public int XCreateRSAPublicKey(byte[] modulus, byte [] public_exponent, int modulus_bits) {
  		return PutHandle(XCreateRSAPublicKeyX(modulus, public_exponent, modulus_bits));
  	}
  	private native long XCreateRSAPublicKeyX(byte[] modulus, byte [] public_exponent, int modulus_bits);

  	public byte[] XRSAKeyGetModulus(int hKey) {
  		return XRSAKeyGetModulusX(GetHandle(hKey));
  	}
  	private native byte[] XRSAKeyGetModulusX(long hKey);

  	public byte[] XRSAKeyGetExponent(int hKey) {
  		return XRSAKeyGetExponentX(GetHandle(hKey));
  	}
  	private native byte[] XRSAKeyGetExponentX(long hKey);

  	public native String ComposeSignature(String cert_content,
                                   String detachedSignature,
                                   int msgflag);

  	/**
  	 * Request builders: the 2 form adds algor, and the FSX forms take a hash algorithm, with
  	 * modulusbits on FSXCryptGenerateCertRequest2. Each one resolves the context and key and
  	 * registers the request as a new handle.
  	 */
  	public int XCryptGenerateCertRequest(int ctx, int hKey,
                                   String dn, int modulusbits )
  	{
    return PutHandle(XCryptGenerateCertRequestX( GetHandle(ctx), GetHandle(hKey),dn, modulusbits ));
	}
  	private native long XCryptGenerateCertRequestX(long ctx, long hKey, String dn, int modulusbits);

  	public int XCryptGenerateCertRequest2( int ctx, int hKey, String dn, int modulusbits, int algor)
  	{
      return PutHandle(XCryptGenerateCertRequest2X( GetHandle(ctx), GetHandle(hKey), dn, modulusbits, algor));
	}
  	private native long XCryptGenerateCertRequest2X(long ctx, long hKey, String dn, int modulusbits, int algor);
  	
  	public int FSXCryptGenerateCertRequest(int ctx, int hKey, String dn, int hashAlgor)
  	{
  		return PutHandle(FSXCryptGenerateCertRequestX(GetHandle(ctx), GetHandle(hKey), dn, hashAlgor));
  	}
  	public int FSXCryptGenerateCertRequest2(int ctx, int hKey, String dn, int hashAlgor, int modulusbits)
  	{
  		return PutHandle(FSXCryptGenerateCertRequest2X(GetHandle(ctx), GetHandle(hKey), dn, hashAlgor, modulusbits));
  	}
  	private native long FSXCryptGenerateCertRequestX(long ctx, long hKey, String dn, int hashAlgor);
  	private native long FSXCryptGenerateCertRequest2X(long ctx, long hKey, String dn, int hashAlgor, int modulusbits);
  	
  	/**
  	 * Resolves the context and registers the generated key as a new handle.
  	 */
  	public int P11GenerateSymKey(int hCTX, String label,
                                 int nAlgor, int usedby)
  	{
      return PutHandle(P11GenerateSymKeyX(GetHandle(hCTX), label, nAlgor, usedby));
  	}
  	private native long P11GenerateSymKeyX(long hCTX, String label, int nAlgor, int usedby);

  	public byte[] P11WrapKey(int pP11, String sLabel,int hKey, String path, int initflag, int idx, long pPin)
  	{
      return P11WrapKeyX(GetHandle(pP11), sLabel, hKey, path, initflag, idx, pPin);
  	}
  	private native byte[] P11WrapKeyX(long pP11, String sLabel,int hKey, String path, int initflag, int idx, long pPin);

  	public int P11UnWrapKey(int pP11, String pathOut, 
       		  				int thesamePIN, byte[] pin, String sLabel, 
              				int fIgnoreSecret, int idx, long pKey)
  	{
      return P11UnWrapKeyX(GetHandle(pP11), pathOut, 
             thesamePIN, pin, sLabel,
             fIgnoreSecret, idx, pKey);
  	}
  	private native int P11UnWrapKeyX(long pP11, String pathOut, 
             		  				   int thesamePIN, byte[] pin, String sLabel,
                    				   int fIgnoreSecret, int idx, long pKey);

  	/**
  	 * The key bytes and keylength pass through together; the context is the only resolved handle.
  	 */
  	public int P11WriteSymKeyObject(int hCTX, String label, int algor,
              byte[] wrapped_key, int keylength)
  	{
      return P11WriteSymKeyObjectX(GetHandle(hCTX), label, algor,
             wrapped_key,keylength);
  	}
  	private native int P11WriteSymKeyObjectX(long hCTX, String label, int algor, byte[] wrapped_key, int keylength);

  	/**
  	 * The Ex variant below adds a filter argument; both return the native bytes directly.
  	 */
  	public byte[] P11ReadSymKeyObject(int hCTX, String label, int algor, int usedby)
  	{
      return P11ReadSymKeyObjectX(GetHandle(hCTX), label, algor, usedby);
  	}
  	private native byte[] P11ReadSymKeyObjectX(long hCTX, String label, int algor, int usedby);

  	public byte[] P11ReadSymKeyObjectEx(int hCTX, String label, int algor, int usedby, int filter)
  	{
      return P11ReadSymKeyObjectExX(GetHandle(hCTX), label, algor, usedby, filter);
  	}
  	private native byte[] P11ReadSymKeyObjectExX(long hCTX, String label, int algor, int usedby, int filter);

    /**
     * Data objects are read and written by label, algor and usedby, with no handle created.
     */
    public byte[] P11ReadDataObject(int hCTX, String label, int algor, int usedby)
    {
    	return P11ReadDataObjectX(GetHandle(hCTX), label, algor, usedby);
    }
  	private native byte[] P11ReadDataObjectX(long hCTX, String label, int algor, int usedby);

    public int P11WriteDataObject(int hCTX, String label, int algor, byte[] data, int usedby)
    {
    	return P11WriteDataObjectX(GetHandle(hCTX), label, algor, data, usedby);
    }
  	private native int P11WriteDataObjectX(long hCTX, String label, int algor, byte[] data, int usedby);

  	/**
  	 * hIV is an int handle resolved like the context, not raw IV bytes; the pin goes as bytes with
  	 * its length.
  	 */
  	public byte[] P11SymEncryptEx(int hCTX, String sLabel, int hIV, int enc_flag, 
              byte[] message, byte[] pin, int pin_length)
  	{
      return P11SymEncryptExX(GetHandle(hCTX), sLabel, GetHandle(hIV), enc_flag, 
             message, pin, pin_length);
  	}
  	private native byte[] P11SymEncryptExX(long hCTX, String sLabel, long hIV, int enc_flag, byte[] message, byte[] pin, int pin_length);

  	/**
  	 * The cipher bytes, key bytes and key_length pass through together.
  	 */
  	public byte[] P11SymDecrypt(int hCTX, String sLabel, int usedby,
               byte[] cipher, byte[] key, int key_length)
  	{
   		return P11SymDecryptX(GetHandle(hCTX), sLabel, usedby, cipher, key, key_length);
  	}
  	private native byte[] P11SymDecryptX(long hCTX, String sLabel, int usedby, byte[] cipher, byte[] key, int key_length);

  	/**
  	 * Resolves the context and returns the native byte array produced for the requested length.
  	 */
  	public byte[] P11GetRandomNumber(int hCTX, int length)
  	{
  		return P11GetRandomNumberX(GetHandle(hCTX), length);
  	}
  	private native byte[] P11GetRandomNumberX(long hCTX, int length);

  	/**
  	 * Renames an object found by label, type and usedby; no handle is involved.
  	 */
  	public int P11ChangeObjLabel(int hCTX, String sLabel, int nObjectType, String newLabel, int usedby)
  	{
  		return P11ChangeObjLabelX(GetHandle(hCTX), sLabel, nObjectType, newLabel, usedby);
  	}
  	private native int P11ChangeObjLabelX(long hCTX, String sLabel, int nObjectType, String newLabel, int usedby);

  	public byte[] P11GenerateMAC(int hCTX, String sLabel, int usedby, byte[] message, byte[] iv, int mac_flag, int algor)
  	{
  		return P11GenerateMACX(GetHandle(hCTX), sLabel, usedby, message, iv, mac_flag, algor);
  	}
  	private native byte[] P11GenerateMACX(long hCTX, String sLabel, int usedby, byte[] message, byte[] iv, int mac_flag, int algor);

  	public int P11ChangePIN(int hCTX, String oldPin, String newPin, int flag)
  	{
  		return P11ChangePINX(GetHandle(hCTX), oldPin, newPin, flag);
  	}
  	private native int P11ChangePINX(long hCTX, String oldPin, String newPin, int flag);

  	public int P11SetObjExtractable(int hCTX, String sLabel, int nObjectType, boolean fExtractable)
  	{
  		return P11SetObjExtractableX(GetHandle(hCTX), sLabel, nObjectType, fExtractable);
  	}
  	private native int P11SetObjExtractableX(long hCTX, String sLabel, int nObjectType, boolean fExtractable);

  	/**
  	 * Returns native bytes for the given index on the resolved context.
  	 */
  	public byte[] P11HCAGetBasicData(int hCTX, int index)
  	{
  		return P11HCAGetBasicDataX(GetHandle(hCTX), index);
  	}
  	private native byte[] P11HCAGetBasicDataX(long hCTX, int index);

  	/**
  	 * Index-based lookups; each registers the returned key or certificate as a new handle.
  	 */
  	public int GPKI_XGetPrivateKey(int hCTX, int index, int usedby)
  	{
  		return PutHandle(GPKI_XGetPrivateKeyX(GetHandle(hCTX), index, usedby));
  	}
  	private native long GPKI_XGetPrivateKeyX(long hCTX, int index, int usedby);

  	public int GPKI_XGetCertificate(int hCTX, int index, int usedby)
  	{
  		return PutHandle(GPKI_XGetCertificateX(GetHandle(hCTX), index, usedby));
  	}
  	private native long GPKI_XGetCertificateX(long hCTX, int index, int usedby);

  	/**
  	 * Receives the PFX bytes and password on each call; index picks the entry, and the result is
  	 * registered as a handle.
  	 */
  	public int PFX_XGetPrivateKey(byte[] pfx, String password, int index, int flag)
  	{
  		return PutHandle(PFX_XGetPrivateKeyX(pfx, password, index, flag));
  	}
  	private native long PFX_XGetPrivateKeyX(byte[] pfx, String password, int index, int flag);

  	public int PFX_XGetCertificate(byte[] pfx, String password, int index, int flag)
  	{
  		return PutHandle(PFX_XGetCertificateX(pfx, password, index, flag));
  	}
  	private native long PFX_XGetCertificateX(byte[] pfx, String password, int index, int flag);

  	public native int TrySocketConnect(String host, int port, int timeout);

  	/**
  	 * Builds a lowercase hex string, two digits per byte. Integer.toHexString gives one digit for
  	 * 0 to 15, two for 16 to 127, and eight for negative bytes, because the byte is widened to a
  	 * negative int: (byte)0xAB prints as ffffffab. An empty array gives an empty string, and null
  	 * throws NullPointerException.
  	 */
  	public static String toHexString(byte[] bs)
  	{
  		ByteArrayOutputStream stream = new ByteArrayOutputStream();
  		for (int i = 0; i < bs.length; i++) {
  			String hex = Integer.toHexString(bs[i]);
  			int length = hex.length();
  			String twoDigits;
  			// A byte such as 0x05 prints as 5, so a zero is put in front to make 05.
  			if (length == 1) {
  				twoDigits = "0" + hex;
  			} else if (length == 2) {
  				twoDigits = hex;
  			} else {
  				// negative bytes are sign-extended; keep only the low byte
  				twoDigits = hex.substring(length - 2, length);
  			}
  			// Writes the bytes of the two hex characters; stream.toString decodes them back with
  			// the same default charset.
  			stream.write(twoDigits.getBytes(), 0, 2);
  		}
  		return stream.toString();
  	}

  	// Encrypts the key with itself (zero IV) and returns the last four hex digits as a check value.
  	public static String getStrMAC(byte[] key) throws GeneralSecurityException
  	{
  		SecretKeySpec keySpec = null;
  		Cipher cipher = null;
  		// An 8-byte all-zero array serves as the IV, matching the 8-byte block size of both DES
  		// and triple DES.
  		byte[] iv = new byte[8];
  		String hex = "";
  		IvParameterSpec ivSpec = new IvParameterSpec(iv);
  		// An 8-byte key selects single DES, and any other length goes to the triple-DES branch.
  		// There, a key shorter than 16 bytes makes arraycopy throw ArrayIndexOutOfBoundsException.
  		if (key.length == 8) {
  			keySpec = new SecretKeySpec(key, "DES");
  			cipher = Cipher.getInstance("DES/CBC/NoPadding");
  		} else {
  			// Builds K1|K2|K3: bytes 0–15 go to 0–15; bytes 16–23 of a 24-byte key follow, else
  			// bytes 0–7 are repeated there, the two-key form of triple DES.
  			byte[] key3 = new byte[24];
  			System.arraycopy(key, 0, key3, 0, 16);
  			System.arraycopy(key, key.length == 24 ? 16 : 0, key3, 16, 8);
  			keySpec = new SecretKeySpec(key3, "TripleDES");
  			// NoPadding means doFinal accepts only whole 8-byte blocks. An 8-, 16- or 24-byte key
  			// fits; a 20-byte key raises IllegalBlockSizeException, which is a
  			// GeneralSecurityException and so covered by the throws clause.
  			cipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
  		}
  		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
  		// The whole key is the plaintext, not just its first block. In CBC mode each block is
  		// chained to the one before, so the last block, which the check value comes from, depends
  		// on every byte of the key.
  		byte[] encrypted = cipher.doFinal(key);
  		for (int i = 0; i < encrypted.length; i++) {
  			// Masking with 0xff avoids sign extension, and values below 16 get a leading zero, so
  			// each byte adds exactly two characters.
  			int b = encrypted[i] & 0xff;
  			if (b < 16) {
  				hex = hex + "0";
  			}
  			hex = hex + Integer.toHexString(b);
  		}
  		// Keeps the last four hex digits, which are the final two bytes of the ciphertext, in
  		// upper case: a ciphertext ending 0x3a 0x07 gives 3A07.
  		return hex.substring(hex.length() - 4, hex.length()).toUpperCase();
  	}
}

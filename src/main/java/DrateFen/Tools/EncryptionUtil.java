/*
 * Gives static access to several shared cipher and hash objects, each built once when the class
 * loads. Numeric values are turned into decimal text before encryption, so the matching decrypt
 * call returns a string that the caller must parse. Each encrypt method pairs with the decrypt
 * method that uses the same object: encryptValue with decrypt, publicEncryptValue with
 * publicDecrypt, and publicAESEncrypt with publicAESDecrypt. aesEncryptData and aesDecryptData
 * pair through the static AESEncryption calls keyed by DATA_KEY.
 */
package DrateFen.Tools;

public class EncryptionUtil
{
	public final static String PUBLIC_KEY = "PUBLIC_KEY_PLACEHOLDER";
	public final static String PARAMETER_KEY = "PARAMETER_KEY_PLACEHOLDER";
	
	private final static String DATA_KEY = "DATA_KEY_PLACEHOLDER";

	@TrulyStatic("Valid static final object - not modified, only used for encryptXxx calls")
	private static Encryption encrypt = new Encryption(); // use an encyption object for internal encrpytions that is only used for this particular thing
	@TrulyStatic("Valid static final object - not modified, only used for encryptXxx calls")
	private final static AESEncryption parameters_encryption = new AESEncryption(PARAMETER_KEY, PARAMETER_KEY);
	
	@TrulyStatic("Valid static final object - not modified, only used for encrypt or dencrypt calls")
	private static PublicEncryption public_encrypt = new PublicEncryption(PUBLIC_KEY);

	@TrulyStatic("Valid static final object - not modified, only used for encrypt or dencrypt calls")
	private final static AESEncryption public_aes_encrypt = new AESEncryption(PUBLIC_KEY, PUBLIC_KEY);

	@TrulyStatic("Valid static final object - not modified, only used for hash calls")
	private final static ANHash public_hash = new ANHash();
	
	public static Encryption getEncrypt()
	{
		return(encrypt);
	}
	public static AESEncryption getParametersEncrypt()
	{
		return(parameters_encryption);
	}
	
	/**
	 * Only a String can count as encrypted; any other type, including null, gives false.
	 */
	public static boolean isEncrypt(Object value) // really should have a way of determining if object needs to be unencrypted/encrypted searching each time is way too expensive
	{
		if(value instanceof String)
			return(encrypt.isEncrypted((String)value));
		else
			return(false);
	}
	/**
	 * For example, 42 is encrypted as the text "42".
	 */
	public static String encryptValue(int value)
	{
		return(encrypt.encryptString(Integer.toString(value)));
	}	
	public static String publicEncryptValue(int value)
	{
		return(public_encrypt.encryptString(Integer.toString(value)));
	}	
	
	public static String encryptValue(String value)
	{
		return(encrypt.encryptString(value));
	}	
	public static String publicEncryptValue(String value)
	{
		return(public_encrypt.encryptString(value));
	}	

	
	public static String encryptValue(long value)
	{
		return(encrypt.encryptString(Long.toString(value)));
	}	
	/**
	 * Uses the same encrypt object as encryptValue, so it does not undo publicEncryptValue or the
	 * AES methods.
	 */
	public static String decrypt(String value)
	{
		return(encrypt.decryptString(value));
	}
	public static String publicDecrypt(String value)
	{
		return(public_encrypt.decryptString(value));
	}	
	public static String publicAESDecrypt(String value)
	{
		return(public_aes_encrypt.decrypt(value));
	}	
	
	public static String publicAESEncrypt(String value)
	{
		return(public_aes_encrypt.encrypt(value));
	}
	public static String publicAESEncrypt(int value)
	{
		// Passes the boxed Integer itself, whereas publicEncryptValue(int) passes its decimal
		// text.
		return(public_aes_encrypt.encrypt(Integer.valueOf(value)));
	}
	
	/**
	 * Calls the static AESEncryption method with DATA_KEY instead of an instance, so only
	 * aesDecryptData reverses it.
	 */
	public static String aesEncryptData(String plain_text)
	{
		return(AESEncryption.encrypt(EncryptionUtil.DATA_KEY, plain_text));
	}
	public static String aesDecryptData(String encrypted_text)
	{
		return(AESEncryption.decrypt(EncryptionUtil.DATA_KEY, encrypted_text));
	}
	public static String hashWithHmacSHA(String content_to_hash)
	{
		return(public_hash.hmacSHA(content_to_hash));
	}	

}

package DrateFen.Tools;

/**
 * AES encryption keyed by two values; its text is marked apart from BaseEncryption's, so neither
 * takes the other's for its own.
 */
public class AESEncryption extends BaseEncryption
{
	public AESEncryption(String key, String key2)
	{
		super(key + "\u0000" + key2, "A");
	}

	public String encrypt(String plain_text)
	{
		return encryptString(plain_text);
	}

	public String encrypt(Object value)
	{
		return encryptString(String.valueOf(value));
	}

	public String decrypt(String encrypted_text)
	{
		return decryptString(encrypted_text);
	}

	public static String encrypt(String key, String plain_text)
	{
		return new AESEncryption(key, key).encrypt(plain_text);
	}

	public static String decrypt(String key, String encrypted_text)
	{
		return new AESEncryption(key, key).decrypt(encrypted_text);
	}
}

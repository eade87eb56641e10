package DrateFen.Tools;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES-GCM under a key derived from the seed. The result is a marker letter and
 * URL-safe Base64, so it never starts with a digit and holds no '$' or '\'. A value is taken as
 * encrypted only when it decrypts under this key.
 */
public class BaseEncryption
{
	/**
	 * With a 12-byte IV and a 16-byte tag, the shortest valid text decodes to 28 bytes, which
	 * decryptOrNull checks first.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key;
	private final String marker;

	public BaseEncryption(String seed)
	{
		this(seed, "E");
	}

	protected BaseEncryption(String seed, String marker)
	{
		try {
			// A null seed hashes as "null". The first 16 of SHA-256's 32 bytes give an AES-128
			// key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(seed).getBytes(StandardCharsets.UTF_8));
			this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		this.marker = marker;
	}

	public String encryptString(String plain_text)
	{
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV on every call, so the same text encrypts differently each time;
			// GCM must not reuse an IV under one key.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, iv));
			byte[] encrypted = cipher.doFinal(String.valueOf(plain_text).getBytes(StandardCharsets.UTF_8));
			// Laid out as marker, IV, then ciphertext with its tag, in URL-safe Base64 without
			// padding.
			return marker + Base64.getUrlEncoder().withoutPadding()
					.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns "" for anything that is not text encrypted under this key.
	 */
	public String decryptString(String encrypted_text)
	{
		String plain_text = decryptOrNull(encrypted_text);
		return plain_text == null ? "" : plain_text;
	}

	public boolean isEncrypted(String s)
	{
		return decryptOrNull(s) != null;
	}

	private String decryptOrNull(String s)
	{
		// The marker is tested before anything is decoded, so text carrying another class's marker
		// is refused at once.
		if (s == null || !s.startsWith(marker))
			return null;
		try {
			byte[] data = Base64.getUrlDecoder().decode(s.substring(marker.length()));
			if (data.length < IV_LENGTH + TAG_LENGTH)
				return null;
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return null;
		}
	}
}

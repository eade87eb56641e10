/*
 * Computes HMAC-SHA256 of a string's UTF-8 bytes under a fixed built-in key and returns it as 64
 * lowercase hex characters.
 */
package DrateFen.Tools;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashes of text, as lowercase hex.
 */
public class ANHash
{
	private static final byte[] HASH_KEY = "DrateFen.Tools.ANHash".getBytes(StandardCharsets.UTF_8);

	public String hmacSHA(String content)
	{
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(HASH_KEY, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			// String.valueOf turns null content into the text "null", so null is hashed as that
			// word rather than throwing.
			for (byte b : mac.doFinal(String.valueOf(content).getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (GeneralSecurityException e) {
			// Java platforms must support HmacSHA256, so this path is not expected in practice.
			throw new IllegalStateException(e);
		}
	}
}

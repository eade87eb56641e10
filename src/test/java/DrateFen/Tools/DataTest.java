/*
 * Checks signed tokens, JSON writing and reading, typed column reads from MapRecord and SQL-ready
 * values from MapParam, sorting of lists and ANSortableMap, and the encryption helpers. Each test
 * works on its own values through static helpers or new objects.
 */
package DrateFen.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** L8 to L12: tokens, JSON, records and parameters for SQL, sorting, encryption. */
class DataTest
{
	@Test
	void signedTokensExpire()
	{
		String token = JwtUtils.createJWT("7", "receipt", 60000);
		assertEquals("receipt", JwtUtils.parseJWT(token).getSubject());
		// Per these assertions a lifetime of -1 never expires, while 0 is already expired when
		// validated.
		assertTrue(JwtUtils.validateJWT(JwtUtils.createJWT("8", "forever", -1)));
		assertFalse(JwtUtils.validateJWT(JwtUtils.createJWT("9", "gone", 0)));
		// Replacing the last two characters alters the signature part of the token, so validation
		// fails.
		assertFalse(JwtUtils.validateJWT(token.substring(0, token.length() - 2) + "xx"));
	}

	@Test
	void jsonResultsWriteAndReadBack() throws Exception
	{
		JsonResult result = new JsonResult(1, 2, 3);
		Parameters row = new Parameters();
		row.put("name", "Ann");
		result.addRow(row);
		String json = JsonUtil.writeValueAsString(result);
		// Constructor arguments 1, 2 and 3 become page, total and records, written before rows.
		assertEquals("{\"page\":1,\"total\":2,\"records\":3,\"rows\":[{\"name\":\"Ann\"}]}", json);
		@SuppressWarnings("unchecked")
		Map<String, Object> back = JsonUtil.readValue("{\"page\":4,\"extra\":true}", HashMap.class);
		assertEquals(4, back.get("page"));
	}

	@Test
	void recordsReadTypedColumnsIgnoringCase()
	{
		MapRecord record = new MapRecord();
		record.put("Amount", new BigDecimal("12.345"));
		record.put("ACTIVE", 1);
		record.put("name", "Ann");
		// Column lookup ignores case, and the scale pads 12.345 to four places but does not round
		// it to two: BigDecimal equality compares scale, so 12.345 with scale 3 is expected back.
		assertEquals(new BigDecimal("12.3450"), record.getDecimal("amount", 4));
		assertEquals(new BigDecimal("12.345"), record.getDecimal("amount", 2));
		// An integer 1 reads as true, and an absent column reads as 0.
		assertTrue(record.getBoolean("active"));
		assertEquals("Ann", record.getString("NAME"));
		assertEquals(0, record.getInt("missing"));
		record.put("visits", 7);
		record.put("total", 5000000000L);
		record.put("rate", "2.5");
		assertEquals(7.0, record.getDouble("visits"));
		assertEquals(2.5, record.getDouble("rate"));
		assertEquals(new BigDecimal("5000000000.00"), record.getDecimal("total", 2));

		MapParam param = new MapParam();
		param.putBoolean("flag", true);
		param.putStringEscaped("who", "O'Neil &amp; Co");
		param.putBytes("data", new byte[] {-1, 5});
		param.putInList("ids", new int[] {3, 4});
		// true is stored as -1, and keys are read without regard to case.
		assertEquals(-1, param.get("FLAG"));
		// The single quote is doubled for SQL and the &amp; entity becomes a plain ampersand.
		assertEquals("O''Neil & Co", param.get("who"));
		// Bytes become a hex literal: -1 is ff and 5 is 05.
		assertEquals("0xff05", param.get("data"));
		// An int array becomes a comma-joined list for an IN clause.
		assertEquals("3,4", param.get("ids"));
	}

	@Test
	void sortingOrdersListsAndMapsByValue()
	{
		List<String> list = new ArrayList<String>(Arrays.asList("pear", "apple", "fig"));
		SortMethods.sort(list);
		assertEquals(Arrays.asList("apple", "fig", "pear"), list);
		ANSortableMap<String, Integer> map = new ANSortableMap<String, Integer>();
		map.put("c", 3);
		map.put("a", 1);
		map.put("b", 2);
		// The map is ordered by its values 1, 2 and 3, so its keys come back a, b, c.
		SortMethods.sort(map);
		assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<String>(map.keySet()));
	}

	@Test
	void valuesEncryptUnderTheirOwnKeyOnly()
	{
		String id = EncryptionUtil.encryptValue(1234);
		assertEquals("1234", EncryptionUtil.decrypt(id));
		assertTrue(EncryptionUtil.isEncrypt(id));
		// This encrypted id neither starts with a digit nor contains $, backslash, + or /.
		assertFalse(Character.isDigit(id.charAt(0)));
		assertFalse(id.contains("$") || id.contains("\\") || id.contains("+") || id.contains("/"));
		// The public decryption cannot read a value from encryptValue and gives an empty string.
		assertEquals("", EncryptionUtil.publicDecrypt(id));
		assertEquals("55", EncryptionUtil.publicAESDecrypt(EncryptionUtil.publicAESEncrypt(55)));
		assertEquals("card", EncryptionUtil.aesDecryptData(EncryptionUtil.aesEncryptData("card")));
		assertEquals("secret", new Encryption("seed").decryptString(new Encryption("seed").encryptString("secret")));
		assertEquals("", new Encryption("other").decryptString(new Encryption("seed").encryptString("secret")));
		// Plain numbers, hex text, null, an empty string and a truncated cipher text are none of
		// them recognized as encrypted, and each decrypts to an empty string.
		for (String plain : new String[] {"0", "1234", "#1F", "null", "", null, id.substring(0, id.length() - 20), "Everything_is_fine_here"}) {
			assertFalse(EncryptionUtil.isEncrypt(plain) || Parameters.publicEncryption().isEncrypted(plain), plain);
			assertEquals("", EncryptionUtil.decrypt(plain), plain);
		}
		// The HMAC gives the same hash for the same text and a different one when a character
		// changes.
		assertEquals(EncryptionUtil.hashWithHmacSHA("abc"), EncryptionUtil.hashWithHmacSHA("abc"));
		assertNotEquals(EncryptionUtil.hashWithHmacSHA("abc"), EncryptionUtil.hashWithHmacSHA("abd"));
		// An instance built with its own key reads back what it wrote under either of its two
		// schemes.
		PublicEncryptionUtil util = new PublicEncryptionUtil("org-key");
		assertEquals("9", util.publicDecrypt(util.publicEncryptValue(9)));
		assertEquals("9", util.publicAESDecrypt(util.publicAESEncryptValue(9)));
	}
}

/*
 * Checks how Parameters turns text fields into typed values: integers, including hex and encrypted
 * ids, postal codes and phone numbers by format or country, and JavaScript-escaped strings, and
 * how it reports bad input.
 */
package DrateFen.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** L1: typed, validated request values, as a servlet reads a request's fields. */
class ParametersTest
{
	@Test
	void readsTypedValuesFromARequest()
	{
		Parameters p = new Parameters();
		p.put("count", "42");
		p.put("colour", "#1F");
		p.put("zip", " 12345-6789 ");
		p.put("customer_id", EncryptionUtil.encryptValue(77));
		assertEquals(42, p.getInt("count"));
		// Text starting with # reads as hex: 1F is 31.
		assertEquals(31, p.getInt("colour"));
		assertEquals(77, p.getInt("customer_id"));
		assertEquals(9, p.getInt("missing", 9));
		// Surrounding spaces are trimmed before the US format check.
		assertEquals("12345-6789", p.getZip("zip", AddressUtility.Format.usa.ordinal()));
	}

	@Test
	void anInvalidNumberIsRemovedAndReportedSanitised()
	{
		Parameters p = new Parameters();
		p.put("count", "12<script>alert(1)</script>");
		NumberFormatException e = assertThrows(NumberFormatException.class, () -> p.getInt("count"));
		assertTrue(e.getMessage().startsWith("Invalid number in field 'count'"), e.getMessage());
		// The message names the field but leaves out the markup.
		assertFalse(e.getMessage().contains("<script"), e.getMessage());
		// The bad value was removed, so the default 5 is returned.
		assertEquals(5, p.getInt("count", 5));
	}

	@Test
	void publicEncryptedIdsDecryptAndForeignTextGivesZero()
	{
		Parameters p = new Parameters();
		p.putPublicEncryptedInt("id", 1234);
		assertTrue(Parameters.publicEncryption().isEncrypted(p.getString("id")));
		assertEquals(1234, p.getInt("id"));
		p.put("other", new AESEncryption("another", "key").encrypt("55"));
		// A value encrypted under another key reads as 0, like an absent one.
		assertEquals(0, p.getPublicDecryptedInt("other"));
		assertEquals(0, p.getPublicDecryptedInt("absent"));
	}

	@Test
	void postalCodesFollowTheirFormat()
	{
		Parameters p = new Parameters();
		p.put("zip", "k1a0b1");
		// The Canadian format upper-cases the text and splits it after the third character.
		assertEquals("K1A 0B1", p.getZip("zip", AddressUtility.Format.canada.ordinal()));
		// An unknown format index returns the text unchanged.
		assertEquals("k1a0b1", p.getZip("zip", 99));
		assertThrows(NumberFormatException.class, () -> p.getZip("zip", AddressUtility.Format.usa.ordinal()));
	}

	@Test
	void phoneNumbersAreCheckedByCountry()
	{
		Parameters p = new Parameters();
		p.put("harea", "416");
		p.put("hphone", "555-1234");
		// The prefix h reads harea and hphone and joins them without the hyphen.
		assertEquals("4165551234", p.getPhone("h"));
		p.put("harea", "41");
		NumberFormatException e = assertThrows(NumberFormatException.class, () -> p.getPhone("h", "", Locale.US));
		assertEquals("The area code must have 3 digits.", e.getMessage());

		Parameters nz = new Parameters();
		// The calling code field chooses the country rules, which here want 7 to 9 digits.
		nz.put("n_calling_code", "+64NZ");
		nz.put("narea", "02");
		nz.put("nphone", "123");
		e = assertThrows(NumberFormatException.class, () -> nz.getPhone("n"));
		assertEquals("The phone number must have 7 to 9 digits.", e.getMessage());
		nz.put("nphone", "1234567");
		// Calling code, area and number are joined with hyphens.
		assertEquals("+64NZ-02-1234567", nz.getPhone("n"));
	}

	@Test
	void javascriptValuesAreEscaped()
	{
		Parameters p = new Parameters();
		p.putJS("name", "O'Neil \"Jr\"\n", true);
		// putJS stores under js_ plus the name and backslash-escapes quotes and the newline.
		assertEquals("O\\'Neil \\\"Jr\\\"\\n", p.getString("js_name"));
	}
}

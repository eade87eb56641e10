package DrateFen.Tools;

import com.alrorel.util.legacy.StaticInvokerHelper;

//utilities for replacing and adding things like < and > which can cause potential security concerns
public abstract class MaliciousCharacters
{
	/**
	 * Each character lines up by index with its entity in the array below, so both arrays must
	 * keep the same order.
	 */
	private final static char malicious_characters[] = new char[] {'\"', '&', '<', '>', '`', '~', ' '};
	private final static String translated_malicious_character[] = new String[] {"&quot;", "&amp;", "&lt;", "&gt;", "&#096;", "&#126;", "&nbsp;"};
	
	private final static int smallest_string;
	private final static int largest_string;
	static 
	{
		// Starts at the array length, 7, which is larger than any entity; the shortest entity
		// found is &lt;, 4.
		int smallest = malicious_characters.length;
		int largest = 0;
		for(String s: translated_malicious_character)
		{
			smallest = Math.min(smallest, s.length());
			largest = Math.max(largest, s.length());
		}		
		smallest_string = smallest;
		largest_string = largest;		
	}
	
	public static String encode(StringBuilder s)
	{
		return(encode(s.toString()));
	}
	
	public static String encode(String s)
	{
		return(encode(s, true));
	}
	/**
	 * Returns the input unchanged when nothing needs encoding. The StringBuilder is made only once
	 * the first change is found.
	 */
	public static String encode(String s, boolean include_sdi_chars) // SDI Characters: ` and ~ Security Defense In Depth
	{
		StringBuilder encoded_s = null;
  	char c;

  	if(s == null || s.length() == 0)
  	  return("");

  	for(int i = 0; i < s.length(); i++)
  	{
  		c = s.charAt(i);
		  boolean translated = false;
  		// Control characters other than tab, newline and CR, and DEL, are dropped by not being
  		// appended.
  		if((c < ' ' && c != '\t' && c != '\n' && c != '\r') || c == 127)
  		{
  			if(encoded_s == null)
  			{
  				encoded_s = new StringBuilder();
  				if(i > 0)
  				  encoded_s.append(s.substring(0, i));
  			}
  		}
  		else
  		{
  			// An & that already starts a character reference is copied as it is, so text is not
  			// encoded twice.
  			if(c == ' ' || (c == '&' && (Boolean) StaticInvokerHelper.call(MaliciousCharacters::representsUnicode, s, Integer.valueOf(i))))
  			  ; // spaces and existing character references are left as they are
  			else
  			{
	  			for(int j = 0; j < malicious_characters.length; j++)
  				{
	  				if(c == malicious_characters[j])
  					{
	  					// A backtick or tilde matches but is left as it is when include_sdi_chars
	  					// is false.
	  					if(((c != '`' && c != '~') || include_sdi_chars))
  						{
	  						if(encoded_s == null)
  							{
	  							encoded_s = new StringBuilder();
	  							if(i > 0)
  								  encoded_s.append(s.substring(0, i));  								
  							}  												
	  						encoded_s.append(translated_malicious_character[j]);
			  				translated = true;
  						}
	  					break;
  					}
  				}
  			}
  			if(!translated && encoded_s != null)
  			  encoded_s.append(c);
  		}
  	}
  	return(encoded_s == null ? s : encoded_s.toString());
  }
	
	/**
	 * Checks whether the '&' at index starts a character reference (numeric or one of the known names),
	 * which should be left as it is since it represents a single character.
	 * @param s
	 * @param index
	 * @return true if a character reference starts at index
	 */
	public static boolean representsUnicode(String s, int index)
	{
		// An & at the end of the string cannot start a reference.
		if(index + 1 >= s.length())
		  return(false);
		
		int semi = s.indexOf(';', index);
		if(semi == -1)
		  return(false);
		
		if(s.charAt(index + 1) == '#')
		{
			try
			{
				// Decimal only. For example "&#65;" passes, while a hex form like "&#x41;" fails
				// to parse.
				Integer.parseInt(s.substring(index + 2, semi));
				return(true);
			}
			catch(Exception e)
			{
				return(false);
			}
		}
		String comp = s.substring(index, semi + 1);
		if(comp.equalsIgnoreCase("&nbsp;"))
  		  return(true);

		
		for(String c: translated_malicious_character)
		{
			if(c.equalsIgnoreCase(comp))
			  return(true);
		}
		return(false);
	}
	
  /**
   * Turns the listed entities back into characters and drops control characters. Input shorter
   * than 4 or with no & is returned as it is.
   */
  public static String decode(String s)
  {
  	char c;
  	String compare;
  	int begin_index = 0;
  	
  	if(s == null || s.length() < smallest_string || (begin_index = s.indexOf('&')) == -1)
  	  return(s);
  	
  	StringBuilder decoded_s = null;
  	for(int i = begin_index; i < s.length(); i++)
  	{
  		c = s.charAt(i);
  		if((c < ' ' && c != '\t' && c != '\n' && c != '\r') || c == 127)
  		{
  			if(decoded_s == null)
  			{
  				decoded_s = new StringBuilder();
  				if(i > 0)
  				  decoded_s.append(s.substring(0, i));  				
  			}  			  				  			
  		}
  		else
  		{
  			if(c == '&' && i + smallest_string <= s.length()) // & is the defining start of any encoding
  			{
  				// Compares in lower case, so "&LT;" also decodes to <.
  				compare = s.substring(i, Math.min(i + largest_string, s.length())).toLowerCase();

  				for(int j = 0; j < translated_malicious_character.length; j++)
  				{
  				  if(compare.startsWith(translated_malicious_character[j])) 
  				  {
  					  if(decoded_s == null)
  					  {
  						  decoded_s = new StringBuilder();
  						  if(i > 0)
  						    decoded_s.append(s.substring(0, i));  				
  					  }

  					  // Jumps to the end of the entity, for example 4 places for &amp;, with the
  					  // loop adding the last one.
  					  i += (translated_malicious_character[j].length() - 1);
  					  c = malicious_characters[j];  					  
  					  break;  					    					  
  				  }
  				}  				  			  			  				
  			}  			
  			if(decoded_s != null)
  			  decoded_s.append(c);  				
  		}
  	}
  	return(decoded_s == null ? s : decoded_s.toString());
  }
  
}

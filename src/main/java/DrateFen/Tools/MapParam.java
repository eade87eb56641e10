/*
 * A case-insensitive map that keeps insertion order. It delegates to a LinkedCaseInsensitiveMap
 * and adds typed put helpers that store Java values in text or number form. Strings pass through
 * MaliciousCharacters.decode, which turns entities such as &lt; back into <, and can then be
 * escaped with Strings.escapeForSP. Byte arrays, int lists and enums become hex text, comma-joined
 * text and ordinals.
 */
package DrateFen.Tools;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.util.LinkedCaseInsensitiveMap;

public class MapParam implements Map<String, Object>, Serializable
{
	private static final long serialVersionUID = 7759590869523688148L;
	
	/**
	 * Keys match regardless of case, so get("Name") finds a value put under "name".
	 */
	private Map<String, Object> mapping = new LinkedCaseInsensitiveMap();
	
	///// Special Put commands We should really keep these in line with the Parameter Put commands /////
	
	public void putBoolean(String key, Boolean value) // stored as -1 for true, 0 for false
	{
		// A null Boolean throws NullPointerException when it is unboxed.
		put(key, value ? -1 : 0);
	}
	
	public void putString(String key, String value)
	{
		putString(key, value, false);
	}
	
	public void putStringEscaped(String key, String value)
	{
		putString(key, value, true);
	}		
	
	private void putString(String key, String value, boolean escaped)
	{
		// null becomes "", so putString never stores null.
		value = (value == null ? "" : value);
		// Stores raw text; for example "a &amp; b" is stored as "a & b".
		value = MaliciousCharacters.decode(value);
		if(escaped)
  		value = Strings.escapeForSP(value);
		put(key, value);
	}
		
	public void putBytes(String key, byte[] values)
	{
		StringBuffer buffer = new StringBuffer();
		// a missing or empty value is stored as a single zero byte
		if (values == null || values.length == 0) 
		{
			buffer.append("0x00");
		}
		else
		{
			// For example, {10, -1} gives "0x0aff", because the mask 0x00FF keeps -1 as "ff"
			// rather than a sign-extended value.
			buffer.append("0x");
			for(int i = 0; i < values.length; i++)
			{
				String s = Integer.toHexString(values[i] & 0x00FF);
				if(s.length() == 0)
					s = "00";
				else
				if(s.length() == 1)
					s = "0" + s; // even the least significant byte needs two bytes
				// Single hex digits were padded above, so each byte takes exactly two characters.
				buffer.append(s);
			}		
		}
		// The hex text also passes through putString and its decode step.
		putString(key, buffer.toString());
		}
	
	public void putInList(String key, int[] values)
	{
		// A null array counts as empty.
		putInList(key, Arrays.asList(ArrayUtils.toObject(values == null ? new int[0] : values)));
	}
	
	public void putInList(String key, Collection<Integer> values)
	{
		// For example, [3, 5, 8] is stored as "3,5,8"; for a null collection join returns null,
		// which putString stores as "".
		putString(key, (org.apache.commons.lang.StringUtils.join(values, ',')));			
	}
	
	public void putEnum(String key, Enum<?> value)
	{
		// Stores the ordinal, so reordering the enum constants changes what stored numbers mean; a
		// null value throws NullPointerException.
		put(key, value.ordinal());
	}
			
	///// Normal LinkedHashMap methods /////
  
	@Override
	public int size()
	{
		return(mapping.size());
	}
	
	@Override	
	public boolean isEmpty()
	{
		return(mapping.isEmpty());
	}

	@Override
	public boolean containsKey(Object key)
	{
		return(mapping.containsKey(key));
	}

	@Override
	public boolean containsValue(Object value)
	{
		return(mapping.containsValue(value));
	}

	@Override
	public Object get(Object key)
	{
		return(mapping.get(key));
	}

	@Override
	public Object put(String key, Object value)
	{
		return(mapping.put(key, value));
	}

	@Override
	public Object remove(Object key)
	{
		return(mapping.remove(key));
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m)
	{
		mapping.putAll(m);
	}

	@Override
	public void clear()
	{
		mapping.clear();
	}

	@Override
	public Set<String> keySet()
	{
		return(mapping.keySet());
	}

	@Override
	public Collection<Object> values()
	{
		return(mapping.values());
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet()
	{
		return mapping.entrySet();
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Compares entries against any Map, not only against another MapParam.
		return mapping.equals(o);
	}
	
	@Override
	public int hashCode()
	{
		return(mapping.hashCode());
	}
	
	
}

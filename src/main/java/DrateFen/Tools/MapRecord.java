/*
 * A BaseRecord backed by a case-insensitive map holding a copy of the given entries. BaseRecord
 * reaches values through getValue, which goes to get. get returns null for an empty column name
 * without doing a lookup; the other Map methods pass straight to the backing map.
 */
package DrateFen.Tools;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.util.LinkedCaseInsensitiveMap;

public class MapRecord extends BaseRecord implements Map<String, Object>, Serializable
{
	private static final long serialVersionUID = 6052497469667467738L;
	
	private Map<String, Object> mapping = null;
	
	public MapRecord()
	{
		// The new empty map is copied again by the other constructor.
		this(new LinkedCaseInsensitiveMap());
	}
	
	public MapRecord(Map<String, Object> mapping)
	{
		// Entries are copied, so later changes to the caller's map do not reach this record; a
		// null map gives an empty record.
		this.mapping = new LinkedCaseInsensitiveMap();
		if(mapping != null)
			this.mapping.putAll(mapping);
	}
	
	///// Normal LinkedHashMap methods /////
	
	@Override
	protected Object getValue(String column_name)
	{
		return(get(column_name));
	}
	
	@Override
	protected boolean isInvalidColumnName(String column_name)
	{
		return(column_name == null || column_name.length() == 0);
	}
	
	@Override
	public Object get(Object column_name)
	{
		// Only an empty name returns null at once here, since String.valueOf turns a null key into
		// the text "null", which is then looked up.
		return(isInvalidColumnName(String.valueOf(column_name)) ? null : mapping.get(column_name));
	}
		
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
		// Unlike get, this applies no empty-name rule.
		return(mapping.containsKey(key));
	}

	@Override
	public boolean containsValue(Object value)
	{
		return(mapping.containsValue(value));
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
		return mapping.equals(o);
	}
	
	@Override
	public int hashCode()
	{
		return(mapping.hashCode());
	}
	
	
}

package DrateFen.Tools;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that keeps its entries in order and can reorder them by value, as SortMethods orders
 * entries.
 */
public class ANSortableMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = SerialVersion.serial_version;

	public void sort()
	{
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>();
		for (Map.Entry<K, V> entry : entrySet())
			entries.add(new AbstractMap.SimpleEntry<K, V>(entry));
		SortMethods.sort(entries);
		// Putting them back in sorted order fixes the iteration order, since LinkedHashMap keeps
		// insertion order.
		clear();
		for (Map.Entry<K, V> entry : entries)
			put(entry.getKey(), entry.getValue());
	}
}

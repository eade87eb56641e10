package DrateFen.Tools;

import java.util.List;
import java.util.Map;

public abstract class SortMethods {
	public static <A, B> void sort(Map<A, B> hash) {
		if (hash instanceof ANSortableMap) {
			//Use sort of ANSortableMap if possible, that's built for sort.
			synchronized (hash) {
				((ANSortableMap) hash).sort();
			}
		} else {
			// Only nested List and Map values are sorted; the map itself keeps its order.
			// TODO: Why not defer to compareTo when not Map, List or Entry, not just when not List, Map
			for (A a : hash.keySet()) {
				B o = hash.get(a);
				if (o instanceof List) {
					sort((List<?>) o);
				} else if (o instanceof Map) {
					sort((Map<?, ?>) o);
				}
			}
		}
	}

	/**
	 * Shell sort with gaps halving from count/2; e.g. 8 items use gaps 4, 2, 1. Map entries
	 * compare by value. Not stable, so equal items may change order.
	 */
	public static <T> void sort(List<T> list) {
		int count = list.size();
		if (count <= 1)
			return;
		for (int gap = count / 2; gap > 0; gap /= 2)
			for (int i = gap; i < count; ++i) {
				boolean swap = true;
				// Stops moving back once a pair is in order, which is what makes the final gap-1
				// pass an insertion sort.
				for (int j = (i - gap); j >= 0 && swap; j -= gap) {
					T item1 = list.get(j);
					T item2 = list.get(j + gap);
					Object o1, o2;
					if (item1 instanceof java.util.Map.Entry) {
						o1 = ((java.util.Map.Entry<?, ?>) item1).getValue();
						o2 = ((java.util.Map.Entry<?, ?>) item2).getValue();
					} else {
						o1 = item1;
						o2 = item2;
					}
					// Only o1's type is checked; o2 is cast to the same kind, so mixed lists can
					// throw ClassCastException.
					if (o1 instanceof SortableItem) {
						// Sortable item uses greaterThan, regardless of whether
						// Comparable.
						swap = ((SortableItem) o1).greaterThan((SortableItem) o2);
					} else if (o1 instanceof Comparable) {
						// compareTo returns less than, equal to, or greater
						// than zero
						swap = (((Comparable) o1).compareTo((Comparable) o2) > 0);
					} else {
						//Slow when we compare two strings and we can't cast the String to another more suited type
						swap = o1.toString().compareTo(o2.toString()) > 0;
					}
					if (swap) {
						list.set(j, item2);
						list.set(j + gap, item1);
					}
				}
			}
	}

	public static void sort(SortableItem[] list) {
		int count = list.length;
		if (count <= 1)
			return;
		for (int gap = count / 2; gap > 0; gap /= 2)
			for (int i = gap; i < count; ++i) {
				boolean swap = true;
				for (int j = (i - gap); j >= 0 && swap; j -= gap) {
					SortableItem item1 = list[j];
					SortableItem item2 = list[j + gap];
					swap = item1.greaterThan(item2);
					if (swap) {
						list[j] = item2;
						list[j + gap] = item1;
					}
				}
			}
	}

	public static void sort(Comparable[] list) {
		int count = list.length;
		if (count <= 1)
			return;
		for (int gap = count / 2; gap > 0; gap /= 2)
			for (int i = gap; i < count; ++i) {
				boolean swap = true;
				for (int j = (i - gap); j >= 0 && swap; j -= gap) {
					Comparable item1 = list[j];
					Comparable item2 = list[j + gap];
					swap = item1.compareTo(item2) > 0;
					if (swap) {
						list[j] = item2;
						list[j + gap] = item1;
					}
				}
			}
	}

	/**
	 * Orders case-insensitively, so "b" and "B" compare equal and keep no fixed order.
	 */
	public static void sort(String[] list) {
		int count = list.length;
		if (count <= 1)
			return;
		for (int gap = count / 2; gap > 0; gap /= 2)
			for (int i = gap; i < count; ++i) {
				boolean swap = true;
				for (int j = (i - gap); j >= 0 && swap; j -= gap) {
					String item1 = list[j];
					String item2 = list[j + gap];
					swap = item1.compareToIgnoreCase(item2) > 0;
					if (swap) {
						list[j] = item2;
						list[j + gap] = item1;
					}
				}
			}
	}
}

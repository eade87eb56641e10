/*
 * Lets an item report whether it sorts after another.
 */
package DrateFen.Tools;

public interface SortableItem {
	boolean greaterThan(SortableItem item);
}

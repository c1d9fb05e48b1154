/*
 * Adds parent reassignment and child removal to a tree list row.
 */
package app.core;

public interface MutableListItem extends ListItem {
	void setParent(ExpandableNode parent);
	void removeChild(FileItem child);
}

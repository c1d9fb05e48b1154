package app.core;

/**
 * A list item whose children can be added after creation.
 */
public interface MutableListItem extends ListItem {
	void addNode(ExpandableNode node);
	void addFileItem(FileItem item);
}

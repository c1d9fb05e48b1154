/*
 * Describes one row of a tree-shaped list: its depth, row count, parent, children and row view.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public interface ListItem {
	int getDepth();
	int getRowCount();
	<T extends ListItem> T getParent();
	int getChildCount();
	<T extends ListItem> T getChild(int index);
	TextView getView(View recycle, ViewGroup parent, int depth);
}

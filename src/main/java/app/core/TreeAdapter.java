/*
 * Flattens an expandable tree rooted at a FileEntry into list rows, one per visible node, and can
 * hide the root row. getCount and getNode both rely on each node's row count. After a node is
 * expanded or collapsed, the adapter must be notified so the list matches the tree.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public final class TreeAdapter extends BaseAdapter
{
  public boolean rootVisible = true;
  public FileChooserActivity.FileEntry root;

  public final Object getItem(int position)
  {
    return getNode(position);
  }

  public final int getCount()
  {
    int count;

    if (this.root == null)
      return 0;
    else
      count = this.root.getRowCount();

    if (this.rootVisible)
      return count;
    // Hiding the root drops its row. Example: a root with row count 4 yields 3 rows.
    return count - 1;
  }

  // finds the node at a list position by descending through the expanded children
  public final ListItem getNode(int position)
  {
    if ((this.rootVisible) && (position == 0))
      return this.root;

    int current = 0;
    ListItem node = this.root;
    // Starting at -1 when the root is hidden puts the root's first child at position 0.
    if (!this.rootVisible)
      current = -1;

    nextLevel:
    while (current != position)
    {
      current++;

      int childCount = node.getChildCount();
      for (int i = 0; i < childCount; i++)
      {
        ListItem child = node.getChild(i);
        // A child spans its own row plus expanded descendants; at current 1, a row count of 3 covers
        // positions 1 to 3.
        int childEnd = current + child.getRowCount();
        if ((position >= current) && (position < childEnd))
        {
          node = child;
          continue nextLevel;
        }
        current = childEnd;
      }

      // Reached when the position lies beyond every child's span, such as a position at or past
      // getCount.
      throw new RuntimeException("invalid target: " + position);
    }

    return node;
  }

  public final long getItemId(int position)
  {
    return position;
  }

  public final View getView(int position, View convertView, ViewGroup parent)
  {
    ListItem node = getNode(position);
    return node.getView(convertView, parent, node.getDepth());
  }
}

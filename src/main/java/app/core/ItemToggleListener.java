package app.core;

import android.view.View;
import android.widget.AdapterView;

final class ItemToggleListener
  implements AdapterView.OnItemClickListener
{
  private FileChooserActivity tree;

  ItemToggleListener(FileChooserActivity activity)
  {
    this.tree = activity;
  }

  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    FileChooserActivity.FileEntry entry = (FileChooserActivity.FileEntry)this.tree.adapter.getNode(position);
    entry.setExpanded(true ^ entry.expanded);
    // Expansion changes the row count, so the adapter must refresh before navigating.
    this.tree.adapter.notifyDataSetChanged();
    this.tree.navigateTo(entry.getFile());
  }
}

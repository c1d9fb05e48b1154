/*
 * Toggles a tree row between expanded and collapsed on click and refreshes the list so row counts
 * are recomputed. It then asks the activity to navigate to that entry's file.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

final class ItemToggleListener
  implements AdapterView.OnItemClickListener
{
  private FileChooserActivity activity;

  ItemToggleListener(FileChooserActivity activity)
  {
    this.activity = activity;
  }

  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    FileChooserActivity.FileEntry entry = (FileChooserActivity.FileEntry)this.activity.adapter.getNode(position);
    entry.setExpanded(!entry.expanded);
    this.activity.adapter.notifyDataSetChanged();
    this.activity.navigateTo(entry.getFile());
  }
}

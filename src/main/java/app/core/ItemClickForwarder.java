/*
 * Forwards adapter item clicks to ListHost.onListItemClick. The parent must be a ListView, or the
 * cast throws.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class ItemClickForwarder implements AdapterView.OnItemClickListener {
    private ListHost owner;

    ItemClickForwarder(ListHost listHost) {
        this.owner = listHost;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.owner.onListItemClick((ListView) parent, view, position, id);
    }
}

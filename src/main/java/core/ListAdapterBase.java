package core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A BaseAdapter that makes a row with newView when there is none to reuse and fills it with
 * bindView.
 */
public abstract class ListAdapterBase extends BaseAdapter {
	@Override public long getItemId(int position) {
		// The position is the ID, so IDs are not stable when the list changes.
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView != null ? convertView : newView(position, parent);
		// bindView runs for new and reused rows alike, so it must set everything a row shows.
		bindView(res, position, parent);
		return res;
	}

	public abstract View newView(int position, ViewGroup parent);

	public abstract void bindView(View view, int position, ViewGroup parent);
}

/*
 * Shows a menu resource as an AlertDialog list with each item's icon beside its title. The menu is
 * inflated through a PopupMenu only to get a Menu; the adapter reads its items straight from it,
 * and a tap hands the MenuItem and selectedPosition to listener. The dialog is created here but
 * not shown, so the caller sets selectedPosition and shows dialog.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * A list dialog of a menu resource's items, each with its icon and title. Picking one calls the
 * listener with that item and selectedPosition.
 */
public class IconContextMenu {
	public interface Listener {
		void onIconContextItemSelected(android.view.MenuItem item, Object info);
	}

	public Listener listener;
	public int selectedPosition;
	public AlertDialog dialog;

	public IconContextMenu(Activity activity, int menuResId) {
		// A throwaway anchor view; the popup is used for inflate and getMenu only and is never
		// shown.
		PopupMenu popup = new PopupMenu(activity, new View(activity));
		popup.inflate(menuResId);
		final Menu menu = popup.getMenu();

		ListAdapterBase adapter = new ListAdapterBase() {
			@Override public int getCount() {
				return menu.size();
			}

			@Override public MenuItem getItem(int position) {
				return menu.getItem(position);
			}

			@Override public View newView(int position, ViewGroup parent) {
				// select_dialog_item is a single TextView row, which is why bindView can cast to
				// it.
				return LayoutInflater.from(parent.getContext()).inflate(android.R.layout.select_dialog_item, parent, false);
			}

			@Override public void bindView(View view, int position, ViewGroup parent) {
				TextView text = (TextView) view;
				MenuItem item = getItem(position);
				text.setText(item.getTitle());
				// The icon sits left of the title at its own size; a null icon leaves text only.
				text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			}
		};

		dialog = new AlertDialog.Builder(activity)
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// selectedPosition is boxed to an Integer as the info object; with no listener a
				// tap only closes the dialog.
				if (listener != null) listener.onIconContextItemSelected(menu.getItem(which), selectedPosition);
			}
		})
		.create();
	}
}

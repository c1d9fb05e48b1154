package core;

import android.app.Activity;
import android.app.AlertDialog;

// SKELETON: to be written (issue 5)
public class IconContextMenu {
	public interface Listener {
		void onIconContextItemSelected(android.view.MenuItem item, Object info);
	}

	public Listener listener;
	public int selectedPosition;
	public AlertDialog dialog;

	public IconContextMenu(Activity activity, int menuResId) {
		dialog = new AlertDialog.Builder(activity).create();
	}
}

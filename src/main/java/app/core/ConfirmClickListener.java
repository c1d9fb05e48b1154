/*
 * Handles the confirm button by wrapping the absolute path of the activity's selected file in a
 * ChooserResult, returning it under the "result" extra with RESULT_OK, and closing the activity.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
	private FileChooserActivity activity;

	ConfirmClickListener(FileChooserActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// With nothing selected the click is ignored and the activity stays open.
		if (activity.selectedFile == null) {
			return;
		}

		ChooserResult res = new ChooserResult();
		res.path = activity.selectedFile.getAbsolutePath();
		Intent data = new Intent();
		data.putExtra("result", res);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}

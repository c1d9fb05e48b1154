/*
 * Share screen variant that adds two options-menu entries for a default email subject and a
 * default recipient, kept in preferences, and applies them to the intent picked for sharing. Each
 * menu entry opens inputDialog, which writes or removes one preference key. processChosenIntent
 * later reads both keys and adds only the non-empty ones as extras.
 */
package yuku.perekammp3.ac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import app.core.AppContextHolder;
import app.core.PrefUtil;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.storage.Prefkey;

public class ShareActivityWithDefaults extends ShareActivity {
	public static final String TAG = ShareActivityWithDefaults.class.getSimpleName();

	/**
	 * Builds the launch intent from the application context, carrying the intent to share and the
	 * chooser title as standard extras.
	 */
	public static Intent createIntent(Intent chosenIntent, String title) {
		Intent res = new Intent(AppContextHolder.context, ShareActivityWithDefaults.class);
		res.putExtra(Intent.EXTRA_INTENT, chosenIntent);
		res.putExtra(Intent.EXTRA_TITLE, title);
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_share_with_defaults, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		if (itemId == R.id.menuEmailDefaultSubject) {
			inputDialog(Prefkey.email_default_subject, getString(R.string.menu_email_default_subject), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
			return true;
		} else if (itemId == R.id.menuEmailDefaultTo) {
			inputDialog(Prefkey.email_default_to, getString(R.string.menu_email_default_to), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows an edit box prefilled with the saved value. OK saves the text, while an empty box
	 * removes the key so that processChosenIntent skips it. Cancel leaves the preference
	 * untouched.
	 */
	void inputDialog(final Prefkey key, String title, int inputType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// get context
		Context context = this;
		// On API 11 and later the builder's context carries the dialog theme, so the EditText is
		// styled to match the dialog.
		if (Build.VERSION.SDK_INT >= 11) {
			context = builder.getContext();
		}
		
		// get view
		final EditText editText = new EditText(context);
		editText.setText(PrefUtil.getString(key));
		editText.setInputType(inputType);
		
		builder
		.setTitle(title)
		.setView(editText)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				String s = editText.getText().toString();
				if(TextUtils.isEmpty(s)) {
					PrefUtil.remove(key);
				} else {
					PrefUtil.putString(key, s);
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}
	
	@Override
	protected Intent processChosenIntent(Intent chosenIntent) {
		String subject = PrefUtil.getString(Prefkey.email_default_subject);
		if (! TextUtils.isEmpty(subject)) {
			chosenIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		
		String to = PrefUtil.getString(Prefkey.email_default_to);
		if (! TextUtils.isEmpty(to)) {
			chosenIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
		}
		
		return chosenIntent;
	}

}

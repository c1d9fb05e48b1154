/*
 * List preference that splits each entry label at its first "::" into two lines. The second line
 * is shown at 70% size in a blue tint, and the rewritten labels are put back with setEntries
 * before the dialog is built.
 */
package yuku.perekammp3.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

public class TwoLineListPreference extends ListPreference {
	public static final String TAG = TwoLineListPreference.class.getSimpleName();
	
	public TwoLineListPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean optionsFormatted = false;
	
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// The flag limits the rewrite to the first time the dialog is prepared, so later openings
		// reuse the formatted labels as they are.
		if (!optionsFormatted) {
			optionsFormatted = true;
			
			CharSequence[] entries = getEntries();
			for (int i = 0; i < entries.length; i++) {
				CharSequence e = entries[i];
				if (e.toString().contains("::")) {
					SpannableStringBuilder sb = new SpannableStringBuilder();
					// For example, "128 kbps::Good quality" becomes "128 kbps", a line break, and
					// then "Good quality" styled. Only the first "::" is used as the split point.
					final int pos = e.toString().indexOf("::");
					sb.append(e.subSequence(0, pos));
					sb.append('\n');
					final int start = sb.length();
					sb.append(e.subSequence(pos + 2, e.length()));
					sb.setSpan(new RelativeSizeSpan(0.7f), start, sb.length(), 0);
					sb.setSpan(new ForegroundColorSpan(0xff4488bb), start, sb.length(), 0);
					entries[i] = sb;
				}
			}
			
			setEntries(entries);
		}
		
		super.onPrepareDialogBuilder(builder);
	}
}

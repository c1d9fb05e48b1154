/*
 * On devices that S.isDevicePowerful reports as powerful, adds extra bitrate choices from
 * resources to the list set up by the superclass. The extra choices are placed ahead of the normal
 * ones, and both entries and values are replaced.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.util.AttributeSet;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.S;

public class BitrateListPreference extends TwoLineListPreference {
	public static final String TAG = BitrateListPreference.class.getSimpleName();
	
	public BitrateListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (S.isDevicePowerful()) {
			CharSequence[] normalValues = getEntryValues(); 
			CharSequence[] normalNames = getEntries();
			
			String[] overkillValues = getContext().getResources().getStringArray(R.array.pref_bitrate_overkill_values);
			String[] overkillNames = getContext().getResources().getStringArray(R.array.pref_bitrate_overkill_labels);
			
			// Labels and values are merged separately, so the two overkill resource arrays need
			// the same length and order for each label to line up with its value.
			CharSequence[] newValues = new CharSequence[normalValues.length + overkillValues.length];
			CharSequence[] newNames = new CharSequence[normalNames.length + overkillNames.length];
			
			// first the overkill ones, then the normal ones
			System.arraycopy(overkillValues, 0, newValues, 0, overkillValues.length);
			System.arraycopy(normalValues, 0, newValues, overkillValues.length, normalValues.length);
			System.arraycopy(overkillNames, 0, newNames, 0, overkillNames.length);
			System.arraycopy(normalNames, 0, newNames, overkillNames.length, normalNames.length);

			// The merged labels go through the superclass's "::" two-line formatting when the
			// dialog is first prepared, so overkill labels can use that format too.
			setEntries(newNames);
			setEntryValues(newValues);
		}
	}
}

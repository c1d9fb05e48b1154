/*
 * Dialog preference that edits a gain in decibels with a seek bar whose progress 0 to 80 maps to
 * -20 to +20 dB in 0.5 dB steps. The dialog label follows the bar while it is dragged. A new gain
 * is stored only when the dialog closes with the positive button and the change listener accepts
 * it. setGain persists the value as a float and notifies dependent preferences when their disabled
 * state changes. When the preference is not persistent, instance state carries the gain instead.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.S;

public class GainPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private final Context context;
	
	private float gain;
	
	private SeekBar seekbar;
	private TextView lGain;
	private View lGainWarning;

	public GainPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public GainPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override protected View onCreateDialogView() {
		View res = LayoutInflater.from(context).inflate(R.layout.dialog_gain_preference, null);
		
		seekbar = (SeekBar) res.findViewById(R.id.seekbar);
		lGain = (TextView) res.findViewById(R.id.lGain);
		lGainWarning = res.findViewById(R.id.lGainWarning);
		
		seekbar.setOnSeekBarChangeListener(this);
    	
    	// The gain warning stays visible unless the device is reported as powerful.
    	if (S.isDevicePowerful()) {
    		lGainWarning.setVisibility(View.GONE);
		}
		
		return res;
	}
	
	public void setGain(float gain) {
		// The dependency state is read before and after the change, so dependents are notified
		// only when it actually flips.
		boolean wasBlocking = shouldDisableDependents();
		this.gain = gain;
		persistFloat(gain);
		boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}
	
	@Override protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// Relies on onCreateDialogView having already filled seekbar and lGain.
		seekbar.setProgress(gainToProgress(gain));
		updateGainLabel(gain);
	}

	private void updateGainLabel(float g) {
		// Zero is handled apart from the rest because the "%+" format would show it with a plus
		// sign.
		if (g == 0) {
			lGain.setText("0.0 dB");
		} else {
			lGain.setText(String.format("%+.1f dB", g));
		}
	}
	
	private int gainToProgress(float gain) {
		// Values outside ±20 dB are clamped. Inside that range the cast truncates, so 5.5 gives
		// 51, while -7.3 gives 25.4, truncated to 25, which reads back as -7.5.
		if (gain <= -20) return 0;
		if (gain >= 20) return 80;
		return (int) (2f * gain + 40);
	}
	
	private float progressToGain(int progress) {
		// For example, progress 51 gives 25.5 - 20 = 5.5 dB.
		return progress / 2f - 20;
	}
	
	@Override protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			float newGain = progressToGain(seekbar.getProgress());
			// A listener returning false vetoes the change, so the stored gain stays as it was.
			if (callChangeListener(newGain)) { 
				setGain(newGain);
			}
		}
	}
	
	@Override protected Float onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0.f);
	}

	@Override protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj) {
		// On restore, the current gain field is passed as the fallback for the persisted float.
		// Otherwise the default comes from onGetDefaultValue, which falls back to 0.
		setGain(restoreValue? getPersistedFloat(gain): (Float) defaultValueObj);
	}
	
	@Override protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so no extra state needs saving.
		if (isPersistent()) {
			return superState;
		}
		
		final SavedState myState = new SavedState(superState);
		myState.gain = gain;
		return myState;
	}
	
	@Override protected void onRestoreInstanceState(Parcelable state) {
		// An exact class match is required, so only state written by onSaveInstanceState is
		// unpacked here.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setGain(myState.gain);
	}

	/**
	 * The parcel constructor must read fields in the same order that writeToParcel writes them:
	 * superclass state first, then the gain.
	 */
	static class SavedState extends Preference.BaseSavedState {
		float gain;
		
		public SavedState(Parcel source) {
			super(source);
			gain = source.readFloat();
		}
		@Override public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeFloat(gain);
		}
		
		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	/**
	 * Updates only the label while dragging. The gain itself changes only in onDialogClosed.
	 */
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateGainLabel(progressToGain(progress));
	}
	
	@Override public void onStartTrackingTouch(SeekBar seekBar) { }
	@Override public void onStopTrackingTouch(SeekBar seekBar) { }
}

package app.core;

import android.app.Activity;
import android.view.View;

/**
 * findViewById with the cast left to the caller's type.
 */
public class ViewFinder {
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, int id) {
		// Unchecked: a wrong target type throws ClassCastException at the caller's assignment. A
		// missing id gives null.
		return (T) view.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}
}

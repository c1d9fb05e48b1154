package yuku.perekammp3.ac;

import android.app.Activity;
import android.content.Intent;

// SKELETON: to be written (issue 5)
public class ShareActivity extends Activity {
	public static class Result {
		public Intent chosenIntent;
	}

	public static Result obtainResult(Intent data) {
		return null;
	}

	protected Intent processChosenIntent(Intent chosenIntent) {
		return chosenIntent;
	}
}

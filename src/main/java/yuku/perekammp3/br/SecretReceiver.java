/*
 * Opens SecretActivity in a new task for every broadcast it receives and logs the intent; NEW_TASK
 * is needed because a receiver's context is not an activity.
 */
package yuku.perekammp3.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yuku.perekammp3.ac.SecretActivity;
import yuku.perekammp3.util.AppLog;

public class SecretReceiver extends BroadcastReceiver {
	public static final String TAG = SecretReceiver.class.getSimpleName();

	@Override public void onReceive(final Context context, final Intent intent) {
		AppLog.d(TAG, "received intent " + intent);

		Intent i = new Intent(context, SecretActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}

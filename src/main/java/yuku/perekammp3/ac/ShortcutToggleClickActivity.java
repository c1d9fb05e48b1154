/*
 * Invisible trampoline started by the home-screen shortcut. It binds to RecordService, reads the
 * recording state once connected, and fires a record or stop broadcast through
 * RecordingOperationReceiver, tagged with the widget source. The activity finishes right after
 * binding, and the binding is released in onDestroy.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import app.core.RecordService;

import yuku.perekammp3.App;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.RecordServiceHelper;

public class ShortcutToggleClickActivity extends Activity {
	public static final String TAG = ShortcutToggleClickActivity.class.getSimpleName();

	RecordService service;

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			AppLog.d(TAG, "@@onServiceConnected");

			service = RecordService.asInterface(binder);

			PendingIntent pi;

			// A state of 1 sends ACTION_RECORD and every other state sends ACTION_STOP, so each
			// tap of the shortcut flips between the two.
			int status = RecordServiceHelper.getRecordingState(service);
			if (status == 1) {
				pi = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_RECORD, RecordingOperationReceiver.Source.widget, false);
			} else {
				pi = RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_STOP, RecordingOperationReceiver.Source.widget, false);
			}

			try {
				pi.send();
			} catch (PendingIntent.CanceledException e) {
				AppLog.e(TAG, "on shortcut click", e);
			}
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			AppLog.d(TAG, "@@onServiceDisconnected");

			service = null;
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.d(TAG, "@@onCreate");

		// BIND_AUTO_CREATE creates the service if it is not already running, so the shortcut works
		// even when nothing else has started it.
		bindService(new Intent(App.context, RecordService.class), serviceConnection, BIND_AUTO_CREATE);

		finish();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		AppLog.d(TAG, "@@onDestroy");

		unbindService(serviceConnection);
	}
}

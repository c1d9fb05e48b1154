package app.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordStatus;

// SKELETON: to be written (issue 3)
public class RecordService extends Service {
	public static final String TAG = RecordService.class.getSimpleName();

	/** The local broadcast that carries a RecordDisplay under EXTRA_display. */
	public static final String ACTION_DISPLAY = RecordService.class.getName() + ".DISPLAY";
	public static final String EXTRA_display = "display";

	public static class Session {
		public boolean active;
	}

	public Session session;

	public static RecordService asInterface(IBinder binder) {
		return ((LocalBinder) binder).service;
	}

	class LocalBinder extends Binder {
		final RecordService service = RecordService.this;
	}

	@Override public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public long start(RecordSettings settings) {
		return 0;
	}

	public long pause(boolean pause) {
		return 0;
	}

	public long stop() {
		return 0;
	}

	public RecordStatus getStatus() {
		return new RecordStatus();
	}
}

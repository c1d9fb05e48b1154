package yuku.perekammp3.util;

import app.core.RecordService;

public class RecordServiceHelper {
	public static final String TAG = RecordServiceHelper.class.getSimpleName();

	/**
	 * @return 0 if there is no service, 1 if the service has no session,
	 * 3 if the session is active (recording), 2 if the session is not active (paused).
	 */
	public static int getRecordingState(RecordService service) {
		if (service == null) return 0;
		if (service.session == null) return 1;
		if (service.session.active) return 3;
		return 2;
	}
}

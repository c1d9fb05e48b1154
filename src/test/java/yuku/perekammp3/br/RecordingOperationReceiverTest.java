/*
 * Builds the recording widgets' RemoteViews for the service's current state, inflates them, and
 * clicks their buttons so the broadcasts go through the receiver and change the service. Each time
 * the state is re-read through RecordServiceHelper. Views from StartStopWidget's update service
 * must show the same buttons as CommonRecordingWidget's views for that component, and the
 * single-button widget is checked alongside. The test also pauses through the foreground
 * notification's first action. With the prompt-name preference on, stopping must start
 * RenamePopupActivity for the saved file.
 */
package yuku.perekammp3.br;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import app.core.PrefUtil;
import app.core.RecordRig;
import app.core.RecordService;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.util.RecordServiceHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordRig.ShadowPeekReceiver.class)
public class RecordingOperationReceiverTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Fields are rebuilt in setUp for each test; service is the rig's recording service.
	 */
	RecordRig rig;
	RecordService service;
	StartStopWidget.UpdateService startStop;
	CommonRecordingWidget.UpdateService common;

	@Before public void setUp() throws Exception {
		rig = new RecordRig(tmp.getRoot(), 100000);
		service = rig.service;
		RecordRig.ShadowPeekReceiver.running = rig.binder;
		PrefUtil.putString(rig.app.getString(R.string.pref_storageDir_key), tmp.getRoot().getPath());
		startStop = Robolectric.buildService(StartStopWidget.UpdateService.class).create().get();
		common = Robolectric.buildService(CommonRecordingWidget.UpdateService.class).create().get();
	}

	@After public void tearDown() {
		RecordRig.ShadowPeekReceiver.running = null;
		// Stops a session left open, for example when an assertion fails mid-recording.
		if (service.session != null) service.stop();
	}

	/** The enabled, visible buttons of a widget built for the state the service is in. */
	static String shown(View v) {
		String res = "";
		for (int id : new int[] {R.id.bRecord, R.id.bPause, R.id.bStop}) {
			View b = v.findViewById(id);
			if (b != null && b.getVisibility() == View.VISIBLE && b.isEnabled()) res += v.getResources().getResourceEntryName(id) + " ";
		}
		return res.trim();
	}

	View startStopView() {
		// The state is fetched on every call, so the views match the service after each click.
		int state = RecordServiceHelper.getRecordingState(service);
		View v = startStop.buildRemoteViews(state).apply(rig.app, new FrameLayout(rig.app));
		// Both builders must agree for the StartStopWidget component before the view is returned.
		assertEquals(shown(v), shown(apply(common.buildRemoteViews(new ComponentName(rig.app, StartStopWidget.class), state))));
		return v;
	}

	String singleButton() {
		return shown(apply(common.buildRemoteViews(new ComponentName(rig.app, SingleButtonWidget.class), RecordServiceHelper.getRecordingState(service))));
	}

	View apply(RemoteViews rv) {
		return rv.apply(rig.app, new FrameLayout(rig.app));
	}

	void click(View v, int id) {
		v.findViewById(id).performClick();
		// RecordRig.idle() runs the work the click queued, so the caller can check the service
		// right away.
		RecordRig.idle();
	}

	@Test public void widgetButtonsFollowTheServiceAndDriveItThroughTheReceiver() throws Exception {
		View v = startStopView();
		assertEquals("bRecord", shown(v));
		assertEquals("bRecord", singleButton());

		click(v, R.id.bRecord);
		rig.runStartRecordService();
		// Feeds the rig's tone input so the recording has content; the frame count is checked at
		// the end.
		rig.tone.feed(22050);

		v = startStopView();
		assertEquals("bPause bStop", shown(v));
		assertEquals("bStop", singleButton());
		// Pause toggles: this click pauses, the buttons stay "bPause bStop", and the next click
		// resumes.
		click(v, R.id.bPause);
		assertFalse(service.session.active);

		v = startStopView();
		assertEquals("bPause bStop", shown(v));
		assertEquals("bStop", singleButton());
		click(v, R.id.bPause);
		assertTrue(service.session.active);

		Notification n = shadowOf(service).getLastForegroundNotification();
		// The notification's first action pauses the active session, just as bPause does.
		n.actions[0].actionIntent.send();
		RecordRig.idle();
		assertFalse(service.session.active);

		// commit() writes synchronously, so the stop handled next already sees prompt-name turned
		// on.
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean(rig.app.getString(R.string.pref_promptName_key), true).commit();
		click(startStopView(), R.id.bStop);
		assertNull(service.session);
		String file = service.getStatus().filename;
		// The saved file must hold more than 15 frames.
		assertTrue(RecordRig.frames(new File(file)) > 15);
		// Because prompt-name is on, stopping starts the rename popup with the file path in its
		// "filename" extra.
		Intent rename = shadowOf(rig.app).getNextStartedActivity();
		assertEquals(RenamePopupActivity.class.getName(), rename.getComponent().getClassName());
		assertEquals(file, rename.getStringExtra("filename"));
	}
}

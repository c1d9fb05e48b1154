/*
 * Runs the main recording screen. Its buttons call into a bound RecordService, and the screen
 * redraws only from the display broadcasts that service sends. onStart registers the receiver and
 * binds, and onStop undoes both and drops the reference, so every call path first checks
 * recordService for null. A notification action arrives as an extra and waits in pendingAction
 * until performPendingAction can run it, either on connection or from onNewIntent. Each service
 * call returns a code, and showResult turns any nonzero code into an error dialog.
 */
package yuku.perekammp3;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import app.core.PrefUtil;
import app.core.RecordService;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.ac.SettingsV7Activity;
import yuku.perekammp3.ac.WifiServerActivity;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.dialog.AboutDialog;
import yuku.perekammp3.model.RecordDisplay;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.widget.AudioMeter;

/**
 * The main screen: record, pause and stop through RecordService, showing what its display
 * broadcasts carry.
 */
public class RekamActivity extends BaseActivity {
	public static final String TAG = RekamActivity.class.getSimpleName();

	ImageButton bRecord, bPause, bStop;
	TextView lDuration, lFilename, lOutputSize, lFreeSpace;
	AudioMeter meter;

	RecordService recordService;
	/** RecordingOperationReceiver's action, done once the service is bound. */
	String pendingAction;
	/**
	 * Holds the nonce of the last display dialog shown, so a message repeated in later broadcasts
	 * opens only once.
	 */
	int lastDialogNonce;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rekam);

		bRecord = (ImageButton) findViewById(R.id.bRecord);
		bPause = (ImageButton) findViewById(R.id.bPause);
		bStop = (ImageButton) findViewById(R.id.bStop);
		lDuration = (TextView) findViewById(R.id.lDuration);
		lFilename = (TextView) findViewById(R.id.lFilename);
		lOutputSize = (TextView) findViewById(R.id.lOutputSize);
		lFreeSpace = (TextView) findViewById(R.id.lFreeSpace);
		meter = (AudioMeter) findViewById(R.id.meter);

		bRecord.setOnClickListener(bRecord_click);
		bPause.setOnClickListener(bPause_click);
		bStop.setOnClickListener(bStop_click);
		bStop.setEnabled(false); // until the service's display says a session runs

		App.getFeedbackSender().send();

		// When Prefkey.lulus_samplerate is 0 or unset, KalibrasiActivity is opened on top of this
		// screen.
		if (PrefUtil.getInt(Prefkey.lulus_samplerate, 0) == 0) {
			startActivity(new Intent(this, KalibrasiActivity.class));
		}

		// Only stored here, because the service is not bound yet; onServiceConnected runs it.
		pendingAction = getIntent().getStringExtra(RecordingOperationReceiver.EXTRA_originalAction);
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		pendingAction = intent.getStringExtra(RecordingOperationReceiver.EXTRA_originalAction);
		// If the screen is already bound this runs now; otherwise the action waits for
		// onServiceConnected.
		performPendingAction();
	}

	@Override protected void onStart() {
		super.onStart();
		App.getLbm().registerReceiver(display_receiver, new IntentFilter(RecordService.ACTION_DISPLAY));
		bindService(S.getRecordServiceIntent(), serviceConnection, BIND_AUTO_CREATE);
	}

	@Override protected void onStop() {
		super.onStop();
		App.getLbm().unregisterReceiver(display_receiver);
		unbindService(serviceConnection);
		// Clearing the reference keeps clicks from reaching a service this screen no longer holds.
		recordService = null;
	}

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			recordService = RecordService.asInterface(service);
			performPendingAction();
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			recordService = null;
		}
	};

	void performPendingAction() {
		// Both must be present, so whichever arrives last, the binding or the intent, triggers the
		// action.
		if (recordService == null || pendingAction == null) return;
		String action = pendingAction;
		// Cleared before acting so the same action never runs twice, for example after a later
		// rebind.
		pendingAction = null;

		// pause(true) pauses and pause(false) resumes; an unknown action string is dropped.
		if (RecordingOperationReceiver.ACTION_PAUSE.equals(action)) {
			showResult(recordService.pause(true));
		} else if (RecordingOperationReceiver.ACTION_RESUME.equals(action)) {
			showResult(recordService.pause(false));
		} else if (RecordingOperationReceiver.ACTION_STOP.equals(action)) {
			stop();
		}
	}

	View.OnClickListener bRecord_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (recordService == null) return;
			// Starting the service as well as binding keeps RecordService alive after this screen
			// unbinds in onStop.
			startService(S.getRecordServiceIntent());
			showResult(recordService.start(S.buildRecordSettingsFromPreferences()));
		}
	};

	View.OnClickListener bPause_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (recordService == null || recordService.session == null) return;
			// an active session pauses, a paused one resumes
			showResult(recordService.pause(recordService.session.active));
		}
	};

	View.OnClickListener bStop_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (recordService == null) return;
			stop();
		}
	};

	void stop() {
		// Read before stop(), because only a stop that ended a running session should offer the
		// rename.
		final boolean wasRecording = recordService.session != null;
		showResult(recordService.stop());

		// The rename popup opens only when the pref_promptName_key setting is on and the service
		// reports a filename.
		if (wasRecording && PrefUtil.getBoolean(getString(R.string.pref_promptName_key), false)) {
			RecordStatus recordStatus = recordService.getStatus();
			if (recordStatus.filename != null) {
				startActivity(RenamePopupActivity.createIntent(recordStatus.filename));
			}
		}
	}

	void showResult(long result) {
		// 0 means success; any other code is shown in hex, so 255 appears as ff.
		if (result == 0) return;
		new AlertDialog.Builder(this)
		.setMessage(getString(R.string.error_code, Long.toHexString(result)))
		.setPositiveButton(R.string.ok, null)
		.show();
	}

	BroadcastReceiver display_receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			RecordDisplay display = intent.getParcelableExtra(RecordService.EXTRA_display);
			if (display != null) display(display);
		}
	};

	void display(RecordDisplay d) {
		bRecord.setEnabled(d.bRecord_ev);
		// Record and pause are hidden when unavailable, while stop only changes its enabled state.
		bRecord.setVisibility(d.bRecord_ev? View.VISIBLE: View.GONE);
		bPause.setEnabled(d.bPause_ev);
		bPause.setVisibility(d.bPause_ev? View.VISIBLE: View.GONE);
		bPause.setImageResource(d.bPause_on? R.drawable.btn_pause_on: R.drawable.btn_pause_off);
		bStop.setEnabled(d.bStop_enabled);

		lDuration.setText(U.formatDuration(d.durationInSeconds));
		lFilename.setText(U.formatFilename(d.recordingFilename));
		lOutputSize.setText(U.formatOutputSize(d.currentRecordingSize));
		// Without a positive bitrate the remaining time can't be derived, so the old free-space
		// text stays.
		if (d.bitrate > 0) {
			lFreeSpace.setText(getString(R.string.free_space_remaining, U.formatFreeSpaceDurationRemaining(d.diskSpaceRemaining, d.bitrate), U.formatFreeSpaceBytesRemaining(d.diskSpaceRemaining)));
		}
		meter.update(d.peak);

		// Each new dialog message comes with a new nonce; comparing it keeps repeated broadcasts
		// from stacking dialogs.
		if (d.dialogMessage != null && d.dialogNonce != lastDialogNonce) {
			lastDialogNonce = d.dialogNonce;
			new AlertDialog.Builder(this)
			.setMessage(d.dialogMessage)
			.setPositiveButton(R.string.ok, null)
			.show();
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_rekam, menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menuBuy).setVisible(AppConfig.get().menu_buy);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuRecordings:
			startActivity(new Intent(this, PlaybackActivity.class));
			return true;
		case R.id.menuSettings:
			// API 11 and later get SettingsV11Activity; older versions get SettingsV7Activity.
			startActivity(new Intent(this, Build.VERSION.SDK_INT >= 11? SettingsV11Activity.class: SettingsV7Activity.class));
			return true;
		case R.id.menuWifiTransfer:
			startActivity(WifiServerActivity.createIntent());
			return true;
		case R.id.menuAbout:
			new AboutDialog(this).show();
			return true;
		case R.id.menuBuy:
			S.openMarketFull(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

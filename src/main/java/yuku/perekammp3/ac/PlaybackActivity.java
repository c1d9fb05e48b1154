/*
 * Lists the MP3 recordings in the recording directory, plays them one at a time, and offers sort,
 * rename, delete, share and open-with actions on them. listFiles builds an Entry per file and
 * starts a DurationTask thread that reads each file's duration, taking rows the adapter has just
 * bound first and asking the UI thread to redraw in throttled batches. play, stopTheOnePlaying and
 * player_completion move entries between the empty, playing and paused states, which bindView
 * turns into the inline button, while UpdatePosition polls the player every 100 ms to move the
 * seekbar, whose units are 100 ms. A phone state listener pauses and resumes playback around
 * calls, but only while autoPauseWhenCalling is set. Long click starts an action mode for batch
 * actions; a single click either plays at once or opens an icon context menu, depending on a
 * preference.
 */
package yuku.perekammp3.ac;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.BuildFlags;
import core.IconContextMenu;
import core.ListAdapterBase;
import app.core.PrefUtil;
import lib.EmailIntent;
import app.core.ViewFinder;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.ErrorCodes;

/**
 * Implements IconContextMenu.Listener so that picks from the context menu shown on a single click
 * arrive in onIconContextItemSelected.
 */
public class PlaybackActivity extends BaseActivity implements IconContextMenu.Listener {
	private static final String TAG = PlaybackActivity.class.getSimpleName();
	/**
	 * Used by both the single and the multiple share paths; onActivityResult matches it before
	 * launching the intent that the share activity returns.
	 */
	private static final int REQCODE_share = 1;

	/**
	 * One static Matcher, reused through reset(filename) in renderRecordingFilename. matches()
	 * needs the whole name to fit, so "recording-12345678-123456.mp3" matches, while
	 * "recording-12345678-123456 b.mp3" or any renamed file does not.
	 */
	static Matcher originalTimestampMatcher = Pattern.compile("recording-[0-9]{8}-[0-9]{6}\\.mp3").matcher(""); //$NON-NLS-1$ 

	ImageButton bPlay, bStop;
	SeekBar seekbar;
	TextView lPosition;
	ListView lsRecordings;
	TextView lNoRecordings;
	
	/**
	 * False while the user drags the seekbar, so that UpdatePosition, play, stopTheOnePlaying and
	 * the completion listener leave the thumb where the finger put it.
	 */
	boolean maySetProgress = true;
	boolean autoPauseWhenCalling = false; // whether the current playback should be paused automatically during a phone call. only accessed from the UI thread.

	/**
	 * The current player. play releases it and makes a new one for each file, stopTheOnePlaying
	 * only resets it, and onDestroy releases it.
	 */
	MediaPlayer player;

	/**
	 * The entry whose file is loaded in player, or null. bPlay_click ignores taps on every other
	 * row by comparing against it.
	 */
	Entry playing;
	/**
	 * The file of the most recent successful play. bindView shows its date in bold, and renameOne
	 * moves this reference to the new file so the bold mark survives a rename.
	 */
	File lastPlayedFile;

	DurationTask durationTask;
	final UpdatePosition updatePosition = new UpdatePosition(this);
	
	/**
	 * One list row. durationInSeconds is -1 until DurationTask or play fills it in, and bindView
	 * shows two dashes while it is -1.
	 */
	static class Entry {
		static final int STATE_empty = 1; // labeled [Play]
		static final int STATE_playing = 2; // labeled [Pause]
		static final int STATE_paused = 3; // labeled [Play]
		
		File file;
		Date date;
		boolean selected; // checked for batch actions
		/**
		 * Drives the inline button in bindView: hidden when empty, a pause image when playing, a
		 * play image when paused.
		 */
		int state = STATE_empty;
		int durationInSeconds;
		long size;
		
		/**
		 * If playing, and we want to continue playing the next one, this is set.
		 */
		Entry nextToPlay;
		/**
		 * Set by DurationTask only after prepare succeeds, so a file that fails stays unprocessed
		 * and is tried again if it comes back through the priority list.
		 */
		boolean processed; // We have processed (retrieved duration etc) this file
	}

	/**
	 * Background thread that reads durations. It opens each file in its own MediaPlayer, separate
	 * from the playback player. It iterates over a copy of the list, so deleting or sorting
	 * entries in the adapter does not change its walk.
	 */
	class DurationTask extends Thread {
		private volatile boolean stopRequested = false;
		private final List<Entry> recordings;
		private final List<Entry> priorities;
		/**
		 * Reused through reset for each file and released when run ends.
		 */
		MediaPlayer mp = new MediaPlayer();
		
		public DurationTask(List<Entry> recordings) {
			this.recordings = new LinkedList<PlaybackActivity.Entry>(recordings);
			priorities = new ArrayList<PlaybackActivity.Entry>();
		}
		
		/**
		 * Called from bindView on the UI thread and synchronized against run. It keeps at most 10
		 * entries: when an 11th arrives, index 0, the oldest, is dropped. An entry already present
		 * is not added again, so its place is not refreshed.
		 */
		public void addPriorityEntry(Entry entry) {
			synchronized (priorities) {
				if (!priorities.contains(entry)) {
					priorities.add(entry);
				}
				if (priorities.size() > 10) {
					priorities.remove(0);
				}
			}
		}
		
		public void requestStop() {
			this.stopRequested = true;
		}
		
		/**
		 * Each turn takes the most recently added priority entry (the last index) before the next
		 * entry in list order. _i advances only on the list path, so the loop ends when the list
		 * is exhausted, even if priorities remain. Example: with the list A, B, C and C just
		 * bound, C is read first, then A and B, and C is skipped at the end as already processed.
		 */
		@Override public void run() {
			int step = 0;
			long last = 0;
			Entry entry;
			int _i = 0;
			while (_i < recordings.size()) {
				synchronized (priorities) {
					if (priorities.size() > 0) {
						entry = priorities.remove(priorities.size() - 1);
					} else {
						entry = recordings.get(_i);
						_i++;
					}
				}
				// The same entry can be reached twice, once as a priority and once in order.
				// continue skips it without the 80 ms sleep and without the stop check.
				if (entry.processed) {
					continue;
				}
				
				try {
					mp.reset();
					mp.setDataSource(entry.file.getAbsolutePath());
					mp.prepare();
					// getDuration is in milliseconds and the division truncates, so 125400 ms
					// gives 125 s.
					entry.durationInSeconds = mp.getDuration() / 1000;
					entry.processed = true;
					step++;
				} catch (Exception e) {
					// ignore
				}
				
				// step counts successes since the last redraw. The first success redraws at once
				// because last is 0; after that, redraws happen at most once every 600 ms.
				if (step > 0) {
					long now = SystemClock.uptimeMillis();
					if (last == 0 || now - last > 600) {
						last = now;
						step = 0;
						runOnUiThread(notifyAdapter);
					}
				}
				
				// requestStop comes from onDestroy. The volatile flag makes the write visible
				// here, and the thread stops only after the file in progress is done.
				if (stopRequested) {
					break;
				}
				SystemClock.sleep(80);
			}
			
			// Flushes successes made since the last redraw, so the final durations still reach the
			// list.
			if (step > 0) {
				runOnUiThread(notifyAdapter);
			}
			mp.release();
		}
		
		/**
		 * Posted through runOnUiThread because the adapter may only be touched on the UI thread.
		 * It reads the activity's adapter field when it runs.
		 */
		Runnable notifyAdapter = new Runnable() {
			@Override public void run() {
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Created only when listFiles reports recordings (code 0). Otherwise it stays null, and
	 * onPrepareOptionsMenu then hides the sort menu.
	 */
	RecordingListAdapter adapter;
	
	/**
	 * Holds the list object handed over by listFiles. Sorting and removal change that list in
	 * place, and the action mode reads it directly through the recordings field.
	 */
	class RecordingListAdapter extends ListAdapterBase {
		List<Entry> recordings;
		
		@Override public int getCount() {
			if (recordings == null) return 0;
			return recordings.size();
		}
		
		/**
		 * Clears every nextToPlay link that points at the removed entry, so a play chain cannot
		 * reach it once it is gone. The caller must call notifyDataSetChanged afterwards.
		 */
		public void remove(Entry e) {
			for (Entry _e: recordings) {
				if (_e.nextToPlay == e) {
					_e.nextToPlay = null;
				}
			}
			recordings.remove(e);
		}
		
		@Override public Entry getItem(int position) {
			return recordings.get(position);
		}
		
		public void setData(List<Entry> recordings) {
			this.recordings = recordings;
			notifyDataSetChanged();
		}
		
		/**
		 * A sortby that matches no branch, such as null, leaves the order alone but still
		 * notifies. Collections.sort is stable, so entries that compare equal keep their current
		 * relative order; for example, two files of the same size stay as they were under sizeAsc.
		 */
		public void sortBy(SortOption sortby) {
			if (recordings == null) return;
			
			Comparator<Entry> comparator = null;
			if (sortby == SortOption.createdDesc) {
				comparator = new Comparator<Entry>() {
					@Override public int compare(Entry lhs, Entry rhs) {
						return rhs.date.compareTo(lhs.date);
					}
				};
			} else if (sortby == SortOption.createdAsc) {
				comparator = new Comparator<Entry>() {
					@Override public int compare(Entry lhs, Entry rhs) {
						return lhs.date.compareTo(rhs.date);
					}
				};
			} else if (sortby == SortOption.nameAsc) {
				// Case is ignored, so "a.mp3" sorts before "B.mp3" under nameAsc.
				comparator = new Comparator<Entry>() {
					@Override public int compare(Entry lhs, Entry rhs) {
						return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
					}
				};
			} else if (sortby == SortOption.nameDesc) {
				comparator = new Comparator<Entry>() {
					@Override public int compare(Entry lhs, Entry rhs) {
						return rhs.file.getName().compareToIgnoreCase(lhs.file.getName());
					}
				};
			} else if (sortby == SortOption.sizeAsc) {
				// Sizes are longs, so they are compared explicitly; the difference could not be
				// returned as an int.
				comparator = new Comparator<Entry>() {
					@Override public int compare(Entry lhs, Entry rhs) {
						if (lhs.size < rhs.size) {
							return -1;
						} else if (lhs.size > rhs.size) {
							return +1;
						} else {
							return 0;
						}
					}
				};
			} else if (sortby == SortOption.sizeDesc) {
				comparator = new Comparator<Entry>() {
					@Override public int compare(Entry lhs, Entry rhs) {
						if (lhs.size < rhs.size) {
							return +1;
						} else if (lhs.size > rhs.size) {
							return -1;
						} else {
							return 0;
						}
					}
				};
			}
			
			if (comparator != null) {
				Collections.sort(recordings, comparator);
			}
			
			notifyDataSetChanged();
		}
		
		@Override public View newView(int position, ViewGroup parent) {
			// Inflated with a null parent, so the root's layout params come from the list when the
			// view is attached.
			return LayoutInflater.from(PlaybackActivity.this).inflate(R.layout.item_recording, null);
		}

		/**
		 * Fills one row. Each bind also hands the entry to DurationTask as a priority, so rows
		 * that have just appeared on screen get their durations first.
		 */
		@Override public void bindView(View view, int position, ViewGroup parent) {
			TextView lDate = ViewFinder.find(view, R.id.lDate);
			TextView lTime = ViewFinder.find(view, R.id.lTime);
			TextView lDuration = ViewFinder.find(view, R.id.lDuration);
			TextView lSize = ViewFinder.find(view, R.id.lSize);
			ImageButton bAction = ViewFinder.find(view, R.id.bPlay);

			Entry entry = getItem(position);
			// Gives two strings: the date and time labels for timestamp-style names, or the
			// filename and a combined date-time line for other names.
			Pair<String[], Boolean> dateTime = renderRecordingFilename(entry.file.getName(), entry.date);
			lDate.setText(dateTime.first[0]);
			lTime.setText(dateTime.first[1]);
			
			if (U.equals(entry.file, lastPlayedFile)) {
				lDate.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				lDate.setTypeface(Typeface.DEFAULT);
			}
			
			if (entry.durationInSeconds != -1) {
				final String strDur = U.formatDuration(entry.durationInSeconds);
				lDuration.setText(strDur);
			} else {
				lDuration.setText("\u2013\u2013"); //$NON-NLS-1$
			}
			
			lSize.setText(U.formatOutputSize(entry.size));

			// The tag tells the shared bPlay_click listener which entry the row's button belongs
			// to.
			bAction.setTag(entry);
			bAction.setOnClickListener(bPlay_click);
			
			if (entry.state == Entry.STATE_empty) {
				bAction.setVisibility(View.INVISIBLE);
			} else if (entry.state == Entry.STATE_playing) {
				bAction.setVisibility(View.VISIBLE);
				bAction.setImageResource(R.drawable.btn_inline_pause_off);
			} else if (entry.state == Entry.STATE_paused) {
				bAction.setVisibility(View.VISIBLE);
				bAction.setImageResource(R.drawable.btn_inline_play);
			}
			
			// The padding is saved and restored because setBackgroundResource with a drawable can
			// replace the view's padding with the drawable's own.
			if (entry.selected) {
				int pl = view.getPaddingLeft();
				int pt = view.getPaddingTop();
				int pr = view.getPaddingRight();
				int pb = view.getPaddingBottom();
				
				view.setBackgroundResource(R.drawable.item_recording_bg_selected);
				view.setPadding(pl, pt, pr, pb);
			} else {
				view.setBackgroundResource(0);
			}
			
			// durationTask is null only when listFiles returned before starting it.
			if (durationTask != null) {
				durationTask.addPriorityEntry(entry);
			}
		}
	}
	
	View bClose_phoneOutput;
	View bClose_rateApp;
	View panelWarningPhoneOutput;
	View panelWarningRateApp;
	TextView lWarning;
	View bRate;

	/**
	 * playbackPaused records that this listener made the pause. compareAndSet means that ringing
	 * followed by off-hook pauses only once, and that each such pause is resumed at most once.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		AtomicBoolean playbackPaused = new AtomicBoolean(false);
		@Override public void onCallStateChanged(int state, String incomingNumber) {
			AppLog.d(TAG, "@@onCallStateChanged state=" + state); //$NON-NLS-1$
			
			// Both ringing and off-hook count as a call.
			if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
				if (autoPauseWhenCalling && playbackPaused.compareAndSet(false, true)) {
					try {
						// player is null before the first play. Pausing a player that
						// stopTheOnePlaying has reset throws IllegalStateException, which is
						// caught and logged here.
						if (player != null) {
							player.pause();
						}
					} catch (IllegalStateException e) {
						AppLog.i(TAG, "Call started but nothing to pause", e); //$NON-NLS-1$
					}
				}
				
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// The flag is cleared when the call ends. Playback resumes only if this listener
				// paused it; if the user paused manually, autoPauseWhenCalling is false and nothing
				// resumes.
				if (playbackPaused.compareAndSet(true, false) && autoPauseWhenCalling) {
					try {
						if (player != null) {
							player.start();
						}
					} catch (IllegalStateException e) {
						AppLog.i(TAG, "Call ended but nothing to resume", e); //$NON-NLS-1$
					}
				}
			}
		}
	};

	/**
	 * Order of setup: find the views, set the titles, call listFiles (which also starts
	 * DurationTask), attach the adapter if there are recordings, set up the seekbar and the
	 * warning panels, register for call-state changes, and finally start the UpdatePosition
	 * polling loop.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		
		bPlay = ViewFinder.find(this, R.id.bPlay);
		bStop = ViewFinder.find(this, R.id.bStop);
		lPosition = ViewFinder.find(this, R.id.lPosition);
		seekbar = ViewFinder.find(this, R.id.seekbar);
		lsRecordings = ViewFinder.find(this, R.id.lsRecordings);
		lNoRecordings = ViewFinder.find(this, R.id.lNoRecordings);
		panelWarningPhoneOutput = ViewFinder.find(this, R.id.panelWarningPhoneOutput);
		panelWarningRateApp = ViewFinder.find(this, R.id.panelWarningRateApp);
		lWarning = ViewFinder.find(this, R.id.lWarning);
		bRate = ViewFinder.find(this, R.id.bRate);

		bClose_phoneOutput = panelWarningPhoneOutput.findViewById(R.id.bClose);
		bClose_rateApp = panelWarningRateApp.findViewById(R.id.bClose);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Chooses between the default and custom titles here and between the two kinds of
		// empty-list message below.
		final boolean isDefaultRecordingDir = U.isDefaultRecordingDir();
		final String recdirPath = U.getRecordingDir().getAbsolutePath();
		
		// volume keys adjust the music stream on this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		CharSequence title;
		CharSequence subtitle;
		if (isDefaultRecordingDir) {
			title = getText(R.string.list_location_default_title);
			subtitle = getText(R.string.list_location_default_subtitle);
		} else {
			title = getText(R.string.list_location_custom_title);
			subtitle = recdirPath;
		}
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);
		
		// In cases 1 and 2 no adapter is created, so adapter stays null for the activity's whole
		// lifetime.
		Pair<Integer, List<Entry>> lfResult = listFiles();
		if (lfResult.first == 1) {
			lsRecordings.setVisibility(View.GONE);
			lNoRecordings.setVisibility(View.VISIBLE);
			
			if (isDefaultRecordingDir) {
				lNoRecordings.setText(R.string.no_recordings_yet_in_the_recordings_folder_in_the_external_storage_sd_card);
			} else {
				lNoRecordings.setText(getString(R.string.no_recordings_yet_in_dir, recdirPath));
			}
		} else if (lfResult.first == 2) { // external storage NA
			lsRecordings.setVisibility(View.GONE);
			lNoRecordings.setVisibility(View.VISIBLE);
			
			if (isDefaultRecordingDir) {
				lNoRecordings.setText(R.string.external_storage_sd_card_is_not_available);
			} else {
				lNoRecordings.setText(getString(R.string.chosen_folder_dir_is_not_available, recdirPath));
			}
		} else if (lfResult.first == 0) {
			adapter = new RecordingListAdapter();
			adapter.setData(lfResult.second);
			// The stored value is an enum constant name. SortOption.valueOf throws
			// IllegalArgumentException for any unknown name, and the catch then leaves the
			// newest-first order from listFiles.
			try {
				// sort by whatever user's preference of sort option
				SortOption sortOption = SortOption.valueOf(PrefUtil.getString(Prefkey.list_sortby, SortOption.createdDesc.name()));
				adapter.sortBy(sortOption);
			} catch (Exception e) {
				// keep the current order
			}
			lsRecordings.setAdapter(adapter);
			lsRecordings.setOnItemClickListener(lsRecordings_itemClick);
			lsRecordings.setOnItemLongClickListener(lsRecordings_itemLongClick);
		}
		
		// seekbar
		seekbar.setEnabled(false);
		// Progress is in 100 ms units (play sets the max to duration / 100), so each key press
		// moves 5 units, or 500 ms. The bar stays disabled until play enables it.
		seekbar.setKeyProgressIncrement(5);
		seekbar.setOnSeekBarChangeListener(seekbar_seekBarChange);
		
		bClose_phoneOutput.setOnClickListener(bClose_phoneOutput_click);
		bClose_rateApp.setOnClickListener(bClose_rateApp_click);
		
		// Starts true only for a "market" build_dist string or a debug build; each check below can
		// only clear it.
		boolean maybeWanttoRate = false;
		
		if (U.equals(getString(R.string.build_dist), "market") // only for market version, and included on DEBUG build
			|| BuildFlags.debug
		) {
			maybeWanttoRate = true;
		}
		
		// The panelWarningPhoneOutput panel stays only while its preference is true and recordings
		// exist, and while it shows, the rate panel is held back, so at most one of the two panels
		// appears.
		if (PrefUtil.getBoolean(Prefkey.peringatkanSuaraOutputJelek, true) && lfResult.first == 0) {
			maybeWanttoRate = false;
		} else {
			panelWarningPhoneOutput.setVisibility(View.GONE);
		}
		
		if (PrefUtil.getBoolean(Prefkey.neverWarnRateApp, false)) {
			maybeWanttoRate = false;
		}
		
		// Both stored counters must reach these thresholds. trs defaults to 0, so the rate panel
		// stays hidden until it has been raised to at least 15.
		int trs = PrefUtil.getInt(Prefkey.trs, 0);
		long trc = PrefUtil.getLong(Prefkey.trc);
		if (trs < 15 || trc < 10800000L) {
			maybeWanttoRate = false;
		}
		
		if (maybeWanttoRate) {
			panelWarningRateApp.setVisibility(View.VISIBLE);

			lWarning.setText(getString(R.string.rateapp_prompt, getString(R.string.app_name_branding)));
			
			bRate.setOnClickListener(bRate_click);
		} else {
			panelWarningRateApp.setVisibility(View.GONE);
		}
		
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Starts the polling loop; each handled message posts the next one.
		updatePosition.sendEmptyMessage(0);
	}

	/**
	 * Process-wide formatters, built once on first use under a class lock. todaysDate is also
	 * captured once, at init, and compared later as a formatted string.
	 */
	static class Formatter {
		static boolean formatterInitted = false;
		static DateFormat formatDate = null;
		static DateFormat formatTime = null;
		static String todaysDate = null;
		
		static synchronized void initFormatter(Context context) {
			if (formatterInitted) return;
			else formatterInitted = true;

			String language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
			// For language "ko", or for "in" on API level GINGERBREAD_MR1 or lower, dates use an
			// English long format and times use fixed patterns that follow the 24-hour setting.
			// Every other locale uses the system formats.
			if (U.equals(language, "ko") || (U.equals(language, "in") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)) { //$NON-NLS-1$ //$NON-NLS-2$
				formatDate = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
				if (android.text.format.DateFormat.is24HourFormat(context)) {
					formatTime = new SimpleDateFormat("HH:mm", Locale.US); //$NON-NLS-1$
				} else {
					formatTime = new SimpleDateFormat("h:mm a", Locale.US); //$NON-NLS-1$
				}
			} else {
				formatDate = android.text.format.DateFormat.getLongDateFormat(context);
				formatTime = android.text.format.DateFormat.getTimeFormat(context);
			}
			
			todaysDate = formatDate.format(new Date());
		}
	}
	
	/**
	 * The Boolean is false when the name matches the timestamp pattern and true otherwise. The
	 * shown date always comes from the Entry's date, which listFiles takes from lastModified, not
	 * from the name. Example: a matching name modified today gives the long date plus the today
	 * text, the at_time text, and false; "talk.mp3" gives "talk.mp3", the date_at_time text, and
	 * true. renameOne and deleteOne use the flag to build one label.
	 */
	Pair<String[], Boolean> renderRecordingFilename(String filename, Date date) {
		Formatter.initFormatter(this);

		String[] datetime = new String[2];
		
		originalTimestampMatcher.reset(filename);
		if (originalTimestampMatcher.matches()) {
			String formatDate = Formatter.formatDate.format(date);
			if (formatDate.equals(Formatter.todaysDate)) {
				datetime[0] = formatDate + ' ' + getString(R.string.today_additional_info);
			} else {
				datetime[0] = formatDate;
			}

			datetime[1] = getString(R.string.at_time, Formatter.formatTime.format(date));
			return Pair.create(datetime, false);
		} else {
			datetime[0] = filename;
			datetime[1] = getString(R.string.date_at_time, Formatter.formatDate.format(date), Formatter.formatTime.format(date));
			return Pair.create(datetime, true);
		}
	}
	
	/** 
	 * Sorted from newest to oldest, first int: 0 for success, 1 for no recordings found (but readable), 2 for directory not readable
	 */
	private Pair<Integer, List<Entry>> listFiles() {
		// Accepts names ending in .mp3 in any case and leaves out names starting with "._".
		File[] lfs = U.getRecordingDir().listFiles(new FilenameFilter() {
			@Override public boolean accept(File dir, String filename) {
				boolean mp3 = filename.endsWith(".mp3") || filename.toLowerCase(Locale.US).endsWith(".mp3");   //$NON-NLS-1$//$NON-NLS-2$
				boolean resourcefork = filename.startsWith("._"); //$NON-NLS-1$
				
				return mp3 && !resourcefork;
			}
		});
		
		// listFiles returns null when the directory cannot be listed; code 2 makes onCreate show
		// the not-available message.
		if (lfs == null) return Pair.create(2, null); // directory is not readable (usually because external storage is not accessible)
		
		Arrays.sort(lfs, new Comparator<File>() {
			// Newest first. Files with the same modification time compare equal and keep their
			// listed order.
			@Override public int compare(File lhs, File rhs) {
				// Returns the sign of the long difference rather than casting it, which could
				// overflow an int.
				long diff = rhs.lastModified() - lhs.lastModified();
				return diff > 0? 1: diff < 0? -1: 0;
			}
		});

		List<Entry> recordings = new ArrayList<PlaybackActivity.Entry>(lfs.length);
		
		for (File file: lfs) {
			Entry entry = new Entry();
			entry.file = file;
			entry.date = new Date(file.lastModified());
			entry.durationInSeconds = -1; // will be filled later.
			entry.size = file.length();
			
			recordings.add(entry);
		}
		
		// Started even for an empty list, in which case run ends at once. Only the
		// readable-directory path starts it.
		durationTask = new DurationTask(recordings);
		durationTask.start();
		
		if (lfs.length == 0) {
			return Pair.create(1, null);
		}
		
		return Pair.create(0, recordings);
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_playback, menu);
		return true;
	}

	/**
	 * Each setSortOptionByMenuItem call checks the item id itself, so at most one of them acts.
	 * The sort items can only be reached when adapter is non-null, because onPrepareOptionsMenu
	 * hides the sort menu otherwise.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		
		setSortOptionByMenuItem(item, R.id.menuSortOptionCreatedDesc, SortOption.createdDesc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionCreatedAsc, SortOption.createdAsc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionNameAsc, SortOption.nameAsc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionNameDesc, SortOption.nameDesc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionSizeAsc, SortOption.sizeAsc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionSizeDesc, SortOption.sizeDesc);
		
		return true;
	}
	
	/**
	 * Marks the item for the stored sort option as checked. A stored name that matches no constant
	 * leaves every item unchecked.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		if (adapter == null) {
			menu.findItem(R.id.menuSort).setVisible(false);
		}
		
		String sortBy = PrefUtil.getString(Prefkey.list_sortby, SortOption.createdDesc.name());

		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.createdDesc, R.id.menuSortOptionCreatedDesc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.createdAsc, R.id.menuSortOptionCreatedAsc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.nameAsc, R.id.menuSortOptionNameAsc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.nameDesc, R.id.menuSortOptionNameDesc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.sizeAsc, R.id.menuSortOptionSizeAsc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.sizeDesc, R.id.menuSortOptionSizeDesc);

		return true;
	}
	
	void setMenuItemCheckedForSortOption(Menu menu, String currentSetting, SortOption sortOption, int menuId) {
		if (U.equals(currentSetting, sortOption.name())) {
			MenuItem item = menu.findItem(menuId);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}
	
	/**
	 * Saves the option's name, which onCreate later reads back with valueOf, and re-sorts the list
	 * at once.
	 */
	void setSortOptionByMenuItem(MenuItem menuItem, int menuId, SortOption sortOption) {
		if (menuItem.getItemId() == menuId) {
			PrefUtil.putString(Prefkey.list_sortby, sortOption.name());
			adapter.sortBy(sortOption);
		}
	}

	/**
	 * Tries the market: scheme first and falls back to the https store page when no activity
	 * handles it.
	 */
	View.OnClickListener bRate_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))); //$NON-NLS-1$
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))); //$NON-NLS-1$
			}
		}
	};
	
	/**
	 * An animation alone does not change visibility, so the listener sets GONE when the fade ends;
	 * without it the view would reappear once the animation finished.
	 */
	private void hideWithFadeOut(final View v) {
		final Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
			}
			
			@Override public void onAnimationRepeat(Animation animation) {
			}
			
			@Override public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		v.startAnimation(anim);
	}

	/**
	 * Saving false here makes onCreate hide this panel on later launches.
	 */
	View.OnClickListener bClose_phoneOutput_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			PrefUtil.putBoolean(Prefkey.peringatkanSuaraOutputJelek, false);
			hideWithFadeOut(panelWarningPhoneOutput);
		}
	};

	/**
	 * Saving true here makes onCreate keep the rate panel hidden on later launches.
	 */
	View.OnClickListener bClose_rateApp_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			PrefUtil.putBoolean(Prefkey.neverWarnRateApp, true);
			hideWithFadeOut(panelWarningRateApp);
		}
	};

	/**
	 * Periodically updates the position label and seekbar progress while playing.
	 */
	static class UpdatePosition extends Handler {
		/**
		 * The soft reference lets the activity be collected. When it is gone or finishing,
		 * handleMessage returns without posting again, which ends the loop.
		 */
		SoftReference<PlaybackActivity> ac;
		
		public UpdatePosition(PlaybackActivity activity) {
			ac = new SoftReference<PlaybackActivity>(activity);
		}
		
		@Override public void handleMessage(Message msg) {
			PlaybackActivity activity = ac.get();
			if (activity == null) return;
			if (activity.isFinishing()) return;
			
			// Updates only while actually playing and not being dragged. Example: at 65432 ms the
			// label shows formatDuration(65) and the progress becomes 654.
			if (activity.player != null && activity.player.isPlaying() && activity.maySetProgress) {
				int dur1000 = activity.player.getCurrentPosition(); // dur in millisec
				String s = U.formatDuration(dur1000 / 1000);
				activity.lPosition.setText(s);
				activity.seekbar.setProgress(dur1000 / 100);
			}
			
			// for another updater
			sendEmptyMessageDelayed(0, 100);
		}
	}

	SeekBar.OnSeekBarChangeListener seekbar_seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		// terpasang holds the progress last chosen by the user during a drag, or -1 when there is
		// none. The seek happens only when the finger lifts.
		int terpasang = -1;
		@Override public void onStopTrackingTouch(SeekBar seekBar) {
			if (terpasang != -1 && playing != null) {
				// Progress units are 100 ms, so progress 300 seeks to 30000 ms.
				player.seekTo(terpasang * 100);
			}
			maySetProgress = true;
		}
		
		@Override public void onStartTrackingTouch(SeekBar seekBar) {
			terpasang = -1;
			maySetProgress = false;
		}
		
		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser) {
				return;
			}
			
			if (playing != null) {
				// Example: progress 305 gives 30500 / 1000 = 30 s on the label while dragging.
				String s = U.formatDuration(progress * 100 / 1000);
				lPosition.setText(s);
			}
			
			terpasang = progress;
		}
	};
	
	/**
	 * Marks the finished entry empty, moves the bar to its end unless the user is dragging, and
	 * sets the label to max / 10 seconds; a max of 1254 shows 125 s. playing is cleared before the
	 * next entry in the chain starts, and olde keeps the link to follow.
	 */
	MediaPlayer.OnCompletionListener player_completion = new MediaPlayer.OnCompletionListener() {
		@Override public void onCompletion(MediaPlayer mp) {
			if (playing == null) return;
			
			Entry olde = playing;
			autoPauseWhenCalling = false;
			playing.state = Entry.STATE_empty;
			adapter.notifyDataSetChanged();
			
			int max = seekbar.getMax();
			if (maySetProgress) {
				seekbar.setProgress(max);
			}
			String s = U.formatDuration((max / 10));
			lPosition.setText(s);
			
			playing = null;
			
			if (olde.nextToPlay != null) {
				play(olde.nextToPlay);
			}
		}
	};

	/**
	 * Every player that play creates gets the completion listener, which drives the nextToPlay
	 * chain.
	 */
	MediaPlayer createMediaPlayer() {
		MediaPlayer res = new MediaPlayer();
		res.setOnCompletionListener(player_completion);
		return res;
	}
	
	/**
	 * In action mode a click toggles the row's selection. Otherwise the single-click preference
	 * decides between stopping any current playback and playing the row, or showing the icon
	 * context menu for that position.
	 */
	AdapterView.OnItemClickListener lsRecordings_itemClick = new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (actionMode != null) {
				Entry item = adapter.getItem(position);
				item.selected = !item.selected;
				handleEntrySelectionChange();
				
				return;
			}
			
			if (PrefUtil.getBoolean(getString(R.string.pref_singleClickPlay_key), getResources().getBoolean(R.bool.pref_singleClickPlay_default))) {
				Entry e = adapter.getItem(position);
				
				if (playing != null) {
					stopTheOnePlaying();
				}
				play(e);
			} else {
				// The context menu is built once and reused; only its selected position changes on
				// each click.
				prepareIconContextMenu();
				contextMenu.selectedPosition = position;
				contextMenu.dialog.show();
			}
		}
	};
	
	/**
	 * The first long click starts the action mode with that row selected, and later ones toggle
	 * rows. Returning true consumes the event, so the click listener does not also run.
	 */
	AdapterView.OnItemLongClickListener lsRecordings_itemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Entry item = adapter.getItem(position);
			
			if (actionMode == null) {
				item.selected = true;
				actionMode = startActionMode(actionModeCallback);
				handleEntrySelectionChange();
			} else {
				item.selected = !item.selected;
				handleEntrySelectionChange();
			}
			
			return true;
		}
	};

	ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		// Rename and Open with appear only when exactly one row is selected. The count comes from
		// handleEntrySelectionChange, whose invalidate call makes this run again.
		@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem menuRename = menu.findItem(R.id.menuRename);
			MenuItem menuOpenWith = menu.findItem(R.id.menuOpenWith);
			
			boolean visible = actionModeSelectedItemCount == 1;
			menuRename.setVisible(visible);
			menuOpenWith.setVisible(visible);
			
			return false;
		}
		
		// Clears every selection and nulls actionMode, which the click listeners check to tell
		// whether selection mode is on.
		@Override public void onDestroyActionMode(ActionMode mode) {
			if (adapter.recordings != null) {
				for (Entry e: adapter.recordings) {
					e.selected = false;
				}
				adapter.notifyDataSetChanged();
			}
			actionMode = null;
		}
		
		@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSupportMenuInflater().inflate(R.menu.context_playback, menu);
			return true;
		}
		
		@Override public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			final int itemId = item.getItemId();

			// Collected in the list's current display order, which also sets the order of a play
			// chain.
			final List<Entry> selected_entries = new ArrayList<Entry>();
			for (Entry e: adapter.recordings) {
				if (e.selected) {
					selected_entries.add(e);
				}
			}
			
			if (itemId == R.id.menuDelete) {
				// stop the one playing on the selected items if any
				for (Entry e: selected_entries) {
					if (playing == e) { 
						stopTheOnePlaying();
					}
				}
				
				// A single item goes through deleteOne and its own confirmation. For several
				// items, one confirmation covers all of them, and the mode ends only on OK, so
				// Cancel keeps the selection.
				if (selected_entries.size() == 1) {
					deleteOne(mode, selected_entries.get(0));
				} else if (selected_entries.size() > 1) {
					new AlertDialog.Builder(PlaybackActivity.this)
					.setMessage(getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_n_items, selected_entries.size(), selected_entries.size()))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							mode.finish();

							int failed = 0;
							
							for (Entry e: selected_entries) {
								// An entry leaves the list only when its file was really deleted;
								// failures stay listed and are counted into a single dialog.
								if (e.file.delete()) {
									adapter.remove(e);
									adapter.notifyDataSetChanged();
								} else {
									failed++;
								}
							}
							
							if (failed > 0) {
								new AlertDialog.Builder(PlaybackActivity.this)
								.setMessage(R.string.failed_to_delete_some_items_please_delete_it_manually)
								.setPositiveButton(R.string.ok, null)
								.show();
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
				}
				
				return true;
			} else if (itemId == R.id.menuRename) {
				if (selected_entries.size() == 1) {
					Entry entry = selected_entries.get(0);
					
					// stop the one playing on the selected items if any
					if (playing == entry) {
						stopTheOnePlaying();
					}
					
					renameOne(mode, entry);
				}
				
				return true;
			} else if (itemId == R.id.menuShare) {
				if (selected_entries.size() == 1) {
					shareOne(mode, selected_entries.get(0));
				} else if (selected_entries.size() > 1) {
					mode.finish();

					stopTheOnePlaying();

					Intent intent = EmailIntent.Builder.from(PlaybackActivity.this)
					.setType("audio/mpeg") //$NON-NLS-1$
					.buildIntent();
					
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (Entry e: selected_entries) {
						uris.add(Uri.fromFile(e.file));
					}
					
					// The action is replaced with ACTION_SEND_MULTIPLE so the intent can carry the
					// list of file URIs. The chooser result comes back through onActivityResult.
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					
					Intent share_intent = ShareActivityWithDefaults.createIntent(intent, getResources().getQuantityString(R.plurals.send_n_recordings_to_title, selected_entries.size(), selected_entries.size()));
					startActivityForResult(share_intent, REQCODE_share);
				}
			} else if (itemId == R.id.menuOpenWith) {
				if (selected_entries.size() == 1) {
					stopTheOnePlaying();
					openWithOne(mode, selected_entries.get(0));
				}
				
				return true;
			} else if (itemId == R.id.menuPlay) {
				// Every chain link is cleared first so an earlier chain cannot carry on. The
				// selection A, B, C becomes A to B to C, with C ending the chain, and A starts
				// playing.
				stopTheOnePlaying(); // one at most
				for (Entry _e: adapter.recordings) _e.nextToPlay = null;
				
				final int max = selected_entries.size();
				for (int i = 0; i < max; i++) {
					if (i != max - 1) { // not the last one
						selected_entries.get(i).nextToPlay = selected_entries.get(i + 1);
					}
				}
				
				if (selected_entries.size() > 0) {
					play(selected_entries.get(0));
				}
			}
			
			return false;
		}

	};
	
	/**
	 * Only the button of the playing row responds. Pausing here clears autoPauseWhenCalling, so
	 * the end of a call does not resume a manual pause; resuming sets it again.
	 */
	View.OnClickListener bPlay_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Entry e = (Entry) v.getTag();
			
			if (e != playing) return;
			
			ImageButton bAction = (ImageButton) v;
			
			if (e.state == Entry.STATE_playing) {
				player.pause();
				autoPauseWhenCalling = false;
				
				bAction.setImageResource(R.drawable.btn_inline_play);
				e.state = Entry.STATE_paused;
				adapter.notifyDataSetChanged();
			} else if (e.state == Entry.STATE_paused) {
				player.start();
				autoPauseWhenCalling = true;
				
				bAction.setImageResource(R.drawable.btn_inline_pause_off);
				e.state = Entry.STATE_playing;
				adapter.notifyDataSetChanged();
			}
		}
	};

	IconContextMenu contextMenu;
	
	void prepareIconContextMenu() {
		if (contextMenu == null) {
			contextMenu = new IconContextMenu(this, R.menu.context_playback);
			contextMenu.listener = this;
		}
	}
	
	/**
	 * Written by handleEntrySelectionChange and read by onPrepareActionMode.
	 */
	int actionModeSelectedItemCount;
	ActionMode actionMode;

	/**
	 * Updates the action mode title and menu according to the current item selection count
	 */
	void handleEntrySelectionChange() {
		if (adapter.recordings == null) return;
		
		int count = 0;
		for (Entry e: adapter.recordings) {
			if (e.selected) {
				count++;
			}
		}
		
		actionModeSelectedItemCount = count;
		
		if (count == 0 && actionMode != null) {
			actionMode.finish();
		} else {
			if (count == 1) {
				actionMode.setTitle(""); //$NON-NLS-1$
			} else {
				String selectedStr = getResources().getQuantityString(R.plurals.recordings_selected, count, count);
				actionMode.setTitle(selectedStr);
			}
		}
		
		adapter.notifyDataSetChanged();
		
		if (actionMode != null) {
			// refresh the action mode menu items
			actionMode.invalidate();
		}
	}
	
	/**
	 * info carries the row position as an Integer. Play clears every chain link before starting
	 * the row. Rename and delete stop playback only when it is this row; share and open-with stop
	 * any playback.
	 */
	@Override public void onIconContextItemSelected(android.view.MenuItem item, Object info) {
		final int itemId = item.getItemId();
		final int selectedPosition = (Integer) info;
		final Entry e = adapter.getItem(selectedPosition);

		if (itemId == R.id.menuPlay) {
			stopTheOnePlaying();

			for (Entry _e: adapter.recordings) _e.nextToPlay = null;
			play(e);
		} else if (itemId == R.id.menuRename) {
			if (playing == e) {
				stopTheOnePlaying();
			}
			
			renameOne(null, e);
		} else if (itemId == R.id.menuDelete) {
			if (playing == e) {
				stopTheOnePlaying();
			}
			
			deleteOne(null, e);
		} else if (itemId == R.id.menuShare) {
			stopTheOnePlaying();

			shareOne(null, e);
		} else if (itemId == R.id.menuOpenWith) {
			stopTheOnePlaying();

			openWithOne(null, e);
		}
	}

	void openWithOne(ActionMode mode, Entry e) {
		// Opened through a chooser; when no activity can take the file, the
		// ActivityNotFoundException leads to a dialog.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(e.file), "audio/mpeg"); //$NON-NLS-1$

		try {
			startActivity(Intent.createChooser(intent, getString(R.string.menu_open_with)));
		} catch (ActivityNotFoundException e2) {
			new AlertDialog.Builder(PlaybackActivity.this)
			.setMessage(R.string.no_applications_found_to_open_this_file)
			.setPositiveButton(R.string.ok, null)
			.show();
		}
	}

	void shareOne(ActionMode mode, Entry e) {
		// mode is null when called from the context menu, where there is no action mode to finish.
		if (mode != null) {
			mode.finish();
		}

		Intent intent = EmailIntent.Builder.from(PlaybackActivity.this)
		.setType("audio/mpeg") //$NON-NLS-1$
		.setStream(Uri.fromFile(e.file))
		.buildIntent();
		
		Intent share_intent = ShareActivityWithDefaults.createIntent(intent, getString(R.string.send_recording_to_title));
		startActivityForResult(share_intent, REQCODE_share);
	}

	void renameOne(final ActionMode mode, final Entry e) {
		Pair<String[], Boolean> dateTime = renderRecordingFilename(e.file.getName(), e.date);
		// A non-timestamp name is prefilled as shown; a timestamp name is prefilled as the date
		// label and the time label joined by a space.
		String prefilledBaseFilename = dateTime.second? dateTime.first[0]: dateTime.first[0] + ' ' + dateTime.first[1];
		RenameDialog.show(PlaybackActivity.this, prefilledBaseFilename, e.file, false, new RenameDialog.OnRenameListener() {
			@Override public void onRename(DialogInterface dialog, File from, File to) {
				if (mode != null) {
					mode.finish();
				}
				
				// Compares against the old file before e.file is replaced, so the bold mark moves
				// along with the rename.
				if (U.equals(e.file, lastPlayedFile)) {
					lastPlayedFile = to;
				}
				
				e.file = to;
				adapter.notifyDataSetChanged();
				
				// The renamed file is passed to the media scan unless the scan preference is
				// turned off; it defaults to on.
				if (PrefUtil.getBoolean(getString(R.string.pref_scanMediaEnabled_key), true)) {
					U.scanMedia(to.getAbsolutePath());
				}
			}
			
			@Override public void onNotRenamed(DialogInterface dialog, File from, boolean sourceMissing) {
			}
			
			@Override public void onDeleted(DialogInterface dialog, File from) {
			}
		});
	}

	void deleteOne(final ActionMode mode, final Entry e) {
		Pair<String[], Boolean> dateTime = renderRecordingFilename(e.file.getName(), e.date);
		// Builds the same label as renameOne, for the confirmation text.
		String filename = dateTime.second? dateTime.first[0]: dateTime.first[0] + ' ' + dateTime.first[1]; 
		
		new AlertDialog.Builder(PlaybackActivity.this)
		.setMessage(getString(R.string.are_you_sure_you_want_to_delete_filename, filename))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				if (mode != null) {
					mode.finish();
				}
				
				if (e.file.delete()) {
					adapter.remove(e);
					adapter.notifyDataSetChanged();
				} else {
					new AlertDialog.Builder(PlaybackActivity.this)
					.setMessage(getString(R.string.failed_to_delete_filename_please_delete_it_manually, e.file.getName()))
					.setPositiveButton(R.string.ok, null)
					.show();
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The share activity returns the chosen intent, which is started here. A cancelled result
		// or a null Result does nothing.
		if (requestCode == REQCODE_share && resultCode == RESULT_OK) {
			ShareActivity.Result result = ShareActivity.obtainResult(data);
			if (result != null) {
				startActivity(result.chosenIntent);
			}
		}
	}
	
	/**
	 * Steps: release the old player, create a new one, set the data source, and prepare. If either
	 * step fails, a dialog with the matching error code appears and the method returns before
	 * playing is updated. Only after a successful prepare do the entry, seekbar and flags change.
	 */
	void play(Entry e) {
		Log.d(TAG, "@@play e file=" + e.file.getAbsolutePath() + " length=" + e.size + " duration=" + e.durationInSeconds); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The old player is released before a new one is made for each play.
		if (player != null) {
			player.release();
		}
		player = createMediaPlayer();
		
		try {
			player.setDataSource(e.file.getAbsolutePath());
		} catch (Exception exc) {
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.could_not_play_this_file_code_exception_message, U.errorCode(ErrorCodes.ERROR_mediaplayer_setDataSource, 0), exc.getClass().getSimpleName(), exc.getMessage()))
			.setPositiveButton(R.string.ok, null)
			.show();
			AppLog.e(TAG, "@@play setDataSource exception", exc); //$NON-NLS-1$
			return;
		}
		
		try {
			player.prepare();
		} catch (Exception exc) {
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.could_not_play_this_file_code_exception_message, U.errorCode(ErrorCodes.ERROR_mediaplayer_prepare, 0), exc.getClass().getSimpleName(), exc.getMessage()))
			.setPositiveButton(R.string.ok, null)
			.show();
			AppLog.e(TAG, "@@play setDataSource prepare", exc); //$NON-NLS-1$
			return;
		}
		
		playing = e;
		
		// Replaces the estimate with the prepared duration. 125400 ms gives 125 s for the row and
		// a seekbar max of 1254.
		int dur = player.getDuration();
		playing.durationInSeconds = dur / 1000;
		playing.state = Entry.STATE_playing;
		
		seekbar.setMax(dur / 100);
		if (maySetProgress) {
			seekbar.setProgress(0);
		}
		adapter.notifyDataSetChanged();
		
		player.start();
		seekbar.setEnabled(true);
		autoPauseWhenCalling = true;
		
		lastPlayedFile = e.file;
		
		// Checked after playback has started. A music volume of 0 shows a toast. A null
		// AudioManager is reported through the app's feedback sender and skips the volume check.
		final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (am == null) {
			App.getFeedbackSender().addMessage("[TEMBAK] AudioManager is null :( so strange!"); //$NON-NLS-1$
			App.getFeedbackSender().send();
			return;
		}
        final int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume == 0) {
        	Toast.makeText(PlaybackActivity.this, R.string.warning_music_volume_is_muted_please_use_the_volume_adjustment_buttons_to_increase_the_volume, Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Does nothing when nothing is playing. The player is reset rather than released, so the
	 * object remains for the next play or for onDestroy to release. The bar and label return to
	 * zero.
	 */
	void stopTheOnePlaying() {
		if (playing == null) {
			return;
		}
		
		if (player != null) {
			player.reset();
		}
		autoPauseWhenCalling = false;
		
		playing.state = Entry.STATE_empty;
		adapter.notifyDataSetChanged();
		
		seekbar.setMax(0);
		if (maySetProgress) {
			seekbar.setProgress(0);
		}
		lPosition.setText(U.formatDuration(0L));
		
		playing = null;
	}

	/**
	 * Constant names are stored in preferences and read back with valueOf, so renaming a constant
	 * makes an earlier saved choice fall back to the newest-first order.
	 */
	public enum SortOption {
		createdDesc,
		createdAsc,
		nameAsc,
		nameDesc,
		sizeAsc,
		sizeDesc,
	}
	
    /**
     * Asks DurationTask to stop after its current file, ends the polling loop, releases the
     * player, resets the playing entry and unregisters the call-state listener.
     */
    @Override protected void onDestroy() {
    	super.onDestroy();
    	
    	if (durationTask != null) {
    		durationTask.requestStop();
    	}
    	
    	updatePosition.removeMessages(0);
    	if (player != null) {
    		player.release();
    	}
    	autoPauseWhenCalling = false;
    	
    	if (playing != null) {
    		playing.state = Entry.STATE_empty;
    	}
		
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
}

/*
 * Lists the mp3 recordings in the recording folder, newest first, and plays one of them at a time
 * through a single MediaPlayer. On create, the adapter scans the folder and starts a background
 * thread that fills in each entry's duration, while a handler task repeats once a second to update
 * the position label and seek bar. lagiJalan is the entry loaded in the player, and its state
 * drives the row's inline pause/play button. bolehSetProgress stops code-driven seek bar moves
 * while the user drags the bar.
 */
package yuku.perekammp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.PrefUtil;
import core.IconContextMenu;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.storage.Prefkey;

public class DaftarActivity extends Activity implements IconContextMenu.Listener {
	private static final String TAG = DaftarActivity.class.getSimpleName();
	
	ListView lsRekaman;
	TextView lGaAdaRekaman;
	DaftarRekamanAdapter adapter;
	IconContextMenu cm;
	ImageButton bPlay;
	ImageButton bStop;
	TextView lPosisi;
	SeekBar geseran;
	/**
	 * Volatile because the UI thread writes it and DurasiThread reads it. init sets it true and
	 * onStop sets it false, which ends the thread after its current file.
	 */
	volatile boolean durasiThreadJalanTerus;
	
	/**
	 * One player serves the whole activity; it is reset in onStop and released in onDestroy.
	 */
	MediaPlayer player = new MediaPlayer();
	Entri lagiJalan; // berisi entri yang lagi jalan

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daftar);
		
		bPlay = (ImageButton) findViewById(R.id.bPlay);
		bStop = (ImageButton) findViewById(R.id.bStop);
		lPosisi = (TextView) findViewById(R.id.lPosisi);
		geseran = (SeekBar) findViewById(R.id.geseran);
		lsRekaman = (ListView) findViewById(R.id.lsRekaman);
		lGaAdaRekaman = (TextView) findViewById(R.id.lGaAdaRekaman);
		
		adapter = new DaftarRekamanAdapter();
		// init returns 0 on success, 1 for an empty folder and 2 when the folder cannot be listed.
		// On any nonzero value the list is hidden and a message is shown instead, but the adapter
		// is still attached.
		int ret = adapter.init();
		if (ret != 0) {
			lsRekaman.setVisibility(View.GONE);
			lGaAdaRekaman.setVisibility(View.VISIBLE);
			
			if (ret == 1) {
				lGaAdaRekaman.setText(R.string.no_recordings_yet_in_the_recordings_folder_in_the_external_storage_sd_card);
			}
			
			if (ret == 2) {
				lGaAdaRekaman.setText(R.string.external_storage_sd_card_is_not_available);
			}
		}
		
		lsRekaman.setAdapter(adapter);
		lsRekaman.setItemsCanFocus(true);
		lsRekaman.setOnItemClickListener(lsRekaman_itemClick);
		lsRekaman.setOnItemLongClickListener(lsRekaman_itemLongClick);
		
		player.setOnCompletionListener(player_completion);
		geseran.setKeyProgressIncrement(5);
		geseran.setOnSeekBarChangeListener(geseran_seekBarChange);
		// Starts updatePosisi, which reposts itself every second until onDestroy removes it.
		handler.postDelayed(updatePosisi, 1000);
		
		{ // peringatkan suara output jelek
			boolean peringatkanSuaraOutputJelek = PrefUtil.getBoolean(Prefkey.peringatkanSuaraOutputJelek, true);
			if (peringatkanSuaraOutputJelek) {
				tampilDialogSuaraOutputJelek();
			}
		}
	}
	
	private void tampilDialogSuaraOutputJelek() {
		View v = getLayoutInflater().inflate(R.layout.dialog_suaraoutputjelek, null);
		final CheckBox cJanganUlang = (CheckBox) v.findViewById(R.id.cJanganUlang);
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.information_title)
		.setView(v)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// The preference is written only when OK is pressed with the box ticked, so any
				// other way of closing keeps the warning for the next create.
				if (cJanganUlang.isChecked()) {
					PrefUtil.putBoolean(Prefkey.peringatkanSuaraOutputJelek, false);
				}
			}
		})
		.show();
	}
	
	@Override protected void onStop() {
		super.onStop();
		durasiThreadJalanTerus = false;
		// After reset the player holds no source. The entry is marked idle so its inline button is
		// hidden the next time the row is drawn.
		player.reset();
		
		if (lagiJalan != null) {
			lagiJalan.state = Entri.STATE_kosong;
		}
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(updatePosisi);
		player.release();
	}
	
	private void siapkanIconContextMenu() {
		// The menu is created on first use and reused for later clicks.
		if (cm == null) {
			cm = new IconContextMenu(this, R.menu.context_daftar);
			cm.listener = this;
		}
	}
	
	private AdapterView.OnItemClickListener lsRekaman_itemClick = new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			final boolean singleClickPlay = PrefUtil.getBoolean(getString(R.string.pref_singleClickPlay_key), getResources().getBoolean(R.bool.pref_singleClickPlay_default));
			
			if (singleClickPlay) {
				Entri e = (Entri) parent.getAdapter().getItem(pos);
				// Stopping the loaded entry first resets its state and the seek bar before the new
				// file loads.
				if (lagiJalan != null) berhentikanYangLagiJalan();
				play(e);
			} else {
				siapkanIconContextMenu();
				cm.selectedPosition = pos;
				cm.dialog.show();
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener lsRekaman_itemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
			siapkanIconContextMenu();
			cm.selectedPosition = pos;
			cm.dialog.show();
			return true;
		}
	};
	
	@Override public void onIconContextItemSelected(MenuItem item, Object info) {
		final int menuId = item.getItemId();
		// info is cast to Integer and used as the adapter position.
		final int position = (Integer) info;
		final Entri e = adapter.getItem(position);
		
		if (menuId == R.id.menuPlay) {
			if (lagiJalan != null) {
				berhentikanYangLagiJalan();
			}
			play(e);
		} else if (menuId == R.id.menuRename) {
			if (lagiJalan == e) berhentikanYangLagiJalan();
			RenameDialog.show(this, e.file.getName(), e.file, false, new RenameDialog.OnRenameListener() {
				@Override public void onRename(DialogInterface dialog, File flama, File fbaru) {
					// fbaru may be null; then the entry keeps its old file and only the list is
					// redrawn.
					if (fbaru != null) e.file = fbaru;
					adapter.notifyDataSetChanged();
				}

				@Override public void onNotRenamed(DialogInterface dialog, File flama, boolean isMessageParent) {
				}

				@Override public void onDeleted(DialogInterface dialog, File file) {
				}
			});
		} else if (menuId == R.id.menuDelete) {
			if (lagiJalan == e) berhentikanYangLagiJalan();
			new AlertDialog.Builder(this)
			.setTitle(R.string.delete_title)
			.setMessage(getString(R.string.are_you_sure_you_want_to_delete_filename, e.file.getName()))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					boolean ret = e.file.delete();
					// The entry leaves the list only when the file was really deleted; otherwise
					// the user is asked to delete it by hand.
					if (ret) {
						Toast.makeText(DaftarActivity.this, R.string.recording_has_been_deleted, Toast.LENGTH_SHORT).show();
						adapter.buang(e);
						adapter.notifyDataSetChanged();
					} else {
						new AlertDialog.Builder(DaftarActivity.this)
						.setTitle(R.string.warning_title)
						.setMessage(getString(R.string.failed_to_delete_filename_please_delete_it_manually, e.file.getName()))
						.setPositiveButton(R.string.ok, null)
						.show();
					}
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		} else if (menuId == R.id.menuShare) {
			if (lagiJalan == e) berhentikanYangLagiJalan();
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("audio/mpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(e.file));
			// Both the share and open-with branches catch ActivityNotFoundException so a missing
			// handler gives a toast instead of a crash.
			try {
				startActivity(Intent.createChooser(intent, getString(R.string.send_recording_to_title)));
			} catch (ActivityNotFoundException e1) {
				Log.w(TAG, "no activity for open with", e1);
				Toast.makeText(this, R.string.no_applications_found_to_share_this_file, Toast.LENGTH_SHORT).show();
			}
		} else if (menuId == R.id.menuOpenWith) {
			if (lagiJalan == e) berhentikanYangLagiJalan();
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.fromFile(e.file);
			intent.setDataAndType(data, "audio/mp3");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				Log.w(TAG, "no activity for open with", e1);
				Toast.makeText(this, R.string.no_applications_found_to_open_this_file, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void play(Entri e) {
		// Resetting first puts the player in a state where setDataSource is allowed, whatever it
		// was doing before.
		player.reset();
		
		try {
			player.setDataSource(e.file.getAbsolutePath());
			lagiJalan = e;
			player.prepare();
			// Milliseconds become whole seconds, e.g. 65432 ms gives 65. The seek bar max is in
			// seconds to match updatePosisi.
			e.durasiDalamDetik = player.getDuration() / 1000;
			e.state = Entri.STATE_berjalan;
			geseran.setMax(e.durasiDalamDetik);
			if (bolehSetProgress) geseran.setProgress(0);
		} catch (Exception e1) {
			Toast.makeText(this, e1.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "play", e1);
			return;
		}
		adapter.notifyDataSetChanged();
		player.start();
		
		// tampilkan warning jika volume music dimatikan
		{
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			int volumeMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Only a warning; playback continues even at volume 0.
			if (volumeMusic == 0) {
				Toast.makeText(this, R.string.warning_music_volume_is_muted_please_use_the_volume_adjustment_buttons_to_increase_the_volume, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Requires lagiJalan to be non-null; every caller checks this first.
	 */
	private void berhentikanYangLagiJalan() {
		player.reset();
		lagiJalan.state = Entri.STATE_kosong;
		adapter.notifyDataSetChanged();
		
		//// disable seekbar
		geseran.setMax(0);
		if (bolehSetProgress) {
			geseran.setProgress(0);
		}

		lagiJalan = null;
	}
	
	/**
	 * Reads file durations one at a time with its own MediaPlayer at minimum priority. It works on
	 * a copy of the list, so removals from the adapter do not shift its indices; xfile and the
	 * copy share one order because init builds both from the same array.
	 */
	class DurasiThread extends Thread {
		private final File[] xfile;
		private final ArrayList<Entri> xrekaman;
		MediaPlayer mp = new MediaPlayer();
		
		public DurasiThread(File[] xfile, ArrayList<Entri> xrekaman) {
			this.xfile = xfile;
			this.xrekaman = new ArrayList<Entri>(xrekaman);
		}
		
		@Override public void run() {
			try {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			} catch (Exception e) {}

			int bisaRefreshSebanyak = 0;
			long lastRefresh = 0;
			
			for (int i = 0; i < xfile.length; i++) {
				File f1 = xfile[i];
    			Entri e = xrekaman.get(i);
    			// Skips the entry if its file was replaced by a rename since the thread started.
    			if (f1.equals(e.file)) {
    				try {
    					mp.reset();
    					mp.setDataSource(f1.getAbsolutePath());
    					mp.prepare();
    					int duration = mp.getDuration();
    					// Written on this thread and read by getView on the UI thread.
    					e.durasiDalamDetik = duration / 1000;
    					bisaRefreshSebanyak++;
    				} catch (Exception e1) {
    				}
    			}

    			if (bisaRefreshSebanyak > 0) {
    				final long kini = SystemClock.uptimeMillis();
    				// Redraws at most once per 600 ms. The first success redraws at once, since
    				// lastRefresh is 0, and later successes inside the window are counted until
    				// the next redraw.
    				if (lastRefresh == 0 || kini - lastRefresh > 600) {
    					lastRefresh = kini;
    					bisaRefreshSebanyak = 0;
    					runOnUiThread(notifyDataSetChanged);
    				}
    			}
    			
    			// Checked after each file, so onStop ends the thread within one file plus the
    			// sleep, and the thread's player is released before returning.
    			if (!durasiThreadJalanTerus) {
    				mp.release();
    				return;
    			}
    			SystemClock.sleep(80);
			}
			
			// A final redraw for durations read since the last one.
			if (bisaRefreshSebanyak > 0) {
				runOnUiThread(notifyDataSetChanged);
			}
			mp.release();
		}
		
		Runnable notifyDataSetChanged = new Runnable() {
			@Override public void run() {
				adapter.notifyDataSetChanged();
			}
		};
	};
	
	public class DaftarRekamanAdapter extends BaseAdapter {
		ArrayList<Entri> xrekaman = new ArrayList<Entri>();
		private SimpleDateFormat formatTanggal = new SimpleDateFormat("EEE, MMM d, yyyy");
		private SimpleDateFormat formatJam = new SimpleDateFormat("HH:mm");
		/**
		 * One matcher is reused through reset. Names of the form "recording-", eight digits, a
		 * dash, six digits, ".mp3" show the date; any other name is shown as it is, with the date
		 * after it.
		 */
		private Matcher matcherAsli = Pattern.compile("recording-[0-9]{8}-[0-9]{6}\\.mp3").matcher("");
		/**
		 * Computed once when the adapter is created and compared as a formatted string with each
		 * entry's date.
		 */
		private String tanggalHariIni = formatTanggal.format(new Date());
		
		@Override public int getCount() {
			return xrekaman.size();
		}
		
		/** menghilangkan dari daftar */
		public void buang(Entri e) {
			xrekaman.remove(e);
		}
		
		@Override public Entri getItem(int position) {
			return xrekaman.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			
			if (res == null) {
				res = LayoutInflater.from(DaftarActivity.this).inflate(R.layout.satu_rekaman, null);
			}
			
			TextView lTanggal = (TextView) res.findViewById(R.id.lTanggal);
			TextView lJam = (TextView) res.findViewById(R.id.lJam);
			TextView lDurasi = (TextView) res.findViewById(R.id.lDurasi);
			ImageButton bPlay = (ImageButton) res.findViewById(R.id.bPlay);
			
			Entri e = getItem(position);
			
			matcherAsli.reset(e.file.getName());
			if (matcherAsli.matches()) {
				String tanggal = formatTanggal.format(e.date);
				if (tanggal.equals(tanggalHariIni)) {
					lTanggal.setText(tanggal + " " + getString(R.string.today_additional_info));
				} else {
					lTanggal.setText(tanggal);
				}
				lJam.setText(getString(R.string.at_time, formatJam.format(e.date)));
			} else {
				lTanggal.setText(e.file.getName());
				lJam.setText(getString(R.string.date_at_time, formatTanggal.format(e.date), formatJam.format(e.date)));
			}

			// -1 means the duration is not read yet or could not be read, so the field stays
			// blank.
			if (e.durasiDalamDetik != -1) {
				lDurasi.setText(U.formatDuration(e.durasiDalamDetik));
			} else {
				lDurasi.setText("");
			}
			
			// The tag lets bPlay_click find the row's entry. Making the button non-focusable keeps
			// row clicks working while items can take focus.
			bPlay.setTag(e);
			bPlay.setFocusable(false);
			bPlay.setOnClickListener(bPlay_click);
			// STATE_kosong hides the button. The other two states show pause while playing and
			// play while paused.
			if (e.state == Entri.STATE_kosong) {
				bPlay.setVisibility(View.INVISIBLE);
			} else if (e.state == Entri.STATE_berjalan) {
				bPlay.setVisibility(View.VISIBLE);
				bPlay.setImageResource(R.drawable.btn_inline_pause);
			} else if (e.state == Entri.STATE_dipause) {
				bPlay.setVisibility(View.VISIBLE);
				bPlay.setImageResource(R.drawable.btn_inline_play);
			}

			return res;
		}

		/** @return 0: no error, 1: no recording, 2: media not exist */
		public int init() {
			File dir = U.getRecordingDir();
			File[] xfile = dir.listFiles(new FilenameFilter() {
				@Override public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(".mp3");
				}
			});
			
			// listFiles returns null when the folder is missing or cannot be read.
			if (xfile == null) {
				return 2; // media not exist
			}
			
			Arrays.sort(xfile, new Comparator<File>() {
				@Override public int compare(File object1, File object2) {
					// The comparison takes the sign of the long difference rather than casting it
					// to int, which could overflow. This puts the newest files first.
					long selisih = object2.lastModified() - object1.lastModified();
					return selisih > 0 ? 1 : selisih < 0 ? -1 : 0;
				}
			});
			
			// inisialisasi
			xrekaman.clear();
			
			for (File x: xfile) {
				Entri e = new Entri();
				e.file = x;
				e.date = new Date(x.lastModified());
				e.durasiDalamDetik = -1;
				
        		xrekaman.add(e);
			}
			
    		// jalankan thread untuk membaca durasi
			durasiThreadJalanTerus = true;
    		new DurasiThread(xfile, xrekaman).start();
			
			// The duration thread is started even for an empty folder, and 1 is returned in that
			// case.
			return xfile.length == 0? 1: 0;
		}
		
	}
	
	static class Entri {
		static final int STATE_kosong = 1;
		static final int STATE_berjalan = 2;
		static final int STATE_dipause = 3;
		File file;
		Date date;
		/**
		 * Holds -1 until DurasiThread or play sets a value.
		 */
		int durasiDalamDetik;
		int state = STATE_kosong;
	}

	/**
	 * Set to false between the start and the end of a user drag.
	 */
	boolean bolehSetProgress = true;
	Handler handler = new Handler();
	
	private MediaPlayer.OnCompletionListener player_completion = new MediaPlayer.OnCompletionListener() {
		@Override public void onCompletion(MediaPlayer mp) {
			// On completion the entry becomes idle, and the bar and label jump to the full
			// duration. lagiJalan is cleared so the inline button stops reacting.
			if (lagiJalan != null) {
				lagiJalan.state = Entri.STATE_kosong;
				adapter.notifyDataSetChanged();
				
				///// seek bar 100%
 				int durasi = geseran.getMax();
 				if (bolehSetProgress) geseran.setProgress(durasi);
				String s = U.formatDuration(durasi);
 				lPosisi.setText(s);

				lagiJalan = null;
			}
		}
	};
	
	private SeekBar.OnSeekBarChangeListener geseran_seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		// The last position in seconds the user chose during the current drag, or -1 if the bar
		// was not moved, in which case no seek happens.
		int terpasang = -1;
		
		@Override public void onStopTrackingTouch(SeekBar seekBar) {
			if (terpasang != -1 && DaftarActivity.this.lagiJalan != null) {
				// Converts seconds to milliseconds, e.g. 30 becomes 30000.
				player.seekTo(terpasang * 1000);
			}
			
			bolehSetProgress = true;
		}
		
		@Override public void onStartTrackingTouch(SeekBar seekBar) {
			terpasang = -1;
			bolehSetProgress = false;
		}
		
		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				terpasang = progress;
			}
		}
	};
	
	Runnable updatePosisi = new Runnable() {
		@Override public void run() {
			// Updates only while playing, so a paused position stays on screen.
			if (player.isPlaying()) {
				int posisiDetik = player.getCurrentPosition() / 1000;
				String s = U.formatDuration(posisiDetik);
				lPosisi.setText(s);
				
				
				if (bolehSetProgress) {
					geseran.setProgress(posisiDetik);
				}
			}
			handler.postDelayed(updatePosisi, 1000);
		}
	};

	public View.OnClickListener bPlay_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Entri e = (Entri) v.getTag();
			// Only the loaded entry reacts; other entries' buttons are hidden.
			if (e != lagiJalan) return;
			
			ImageButton bPlay = (ImageButton) v;
			// Toggles between playing and paused. An entry in STATE_kosong is left unchanged.
			if (e.state == Entri.STATE_berjalan) {
				player.pause();
				bPlay.setImageResource(R.drawable.btn_inline_play);
				e.state = Entri.STATE_dipause;
				adapter.notifyDataSetChanged();
			} else if (e.state == Entri.STATE_dipause) {
				player.start();
				bPlay.setImageResource(R.drawable.btn_inline_pause);
				e.state = Entri.STATE_berjalan;
				adapter.notifyDataSetChanged();
			}
		}
	};
}

/*
 * Screen that runs a Wi-Fi server while it is open and shows the URLs for reaching it. onCreate
 * decides whether the device is on a Wi-Fi network or hosting a hotspot, and keeps the network
 * name in currentSsid. If so, it starts and binds WifiServerService and listens for server status
 * broadcasts and connectivity changes. Otherwise it shows a dialog that offers Wi-Fi settings and
 * then closes the screen. Every event leads to refreshDisplay, which rewrites four text views from
 * service.status and the service's address list. onDestroy undoes the binding and the
 * registrations only when they were made.
 */
package yuku.perekammp3.ac;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import o.WifiServerService;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.util.AppLog;

public class WifiServerActivity extends BaseActivity {
	private static final String TAG = WifiServerActivity.class.getSimpleName();

	/**
	 * Null until onServiceConnected runs and again after a disconnect; refreshDisplay treats null
	 * as "show nothing".
	 */
	WifiServerService service;
	/**
	 * Set only when onCreate bound the service and registered both receivers. This keeps onDestroy
	 * from unbinding or unregistering what was never registered, which Android rejects with an
	 * exception.
	 */
	boolean bindingNeedsCleanup;
	/**
	 * Network name shown in the first instruction. It comes from the connection info on Wi-Fi, or
	 * from the hotspot configuration when the device is hosting an access point.
	 */
	String currentSsid;

	Button bStop;
	TextView tInstructions1;
	TextView tInstructions2;
	TextView tInstructions3;
	TextView tOtherAddresses;

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			service = WifiServerService.asInterface(binder);
			refreshDisplay();
		}
	
		@Override public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	BroadcastReceiver wifiServerStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDisplay();
		}
	};

	BroadcastReceiver networkChangeReceiver= new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			refreshDisplay();
		}
	};

	public static Intent createIntent() {
		return new Intent(App.context, WifiServerActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_server);
	
		bStop = (Button) findViewById(R.id.bStop);
		tInstructions1 = (TextView) findViewById(R.id.tInstructions1);
		tInstructions2 = (TextView) findViewById(R.id.tInstructions2);
		tInstructions3 = (TextView) findViewById(R.id.tInstructions3);
		tOtherAddresses = (TextView) findViewById(R.id.tOtherAddresses);
	
		bStop.setOnClickListener(bStop_click);
	
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	
		int wifiOn; // 0: off, 1: on, 2: ap on
		// Plain Wi-Fi is checked first, so a device that reports both Wi-Fi and hotspot ends up as
		// 1.
		if (wm.isWifiEnabled()) {
			wifiOn = 1;
		} else if (WifiManagerReflections.isWifiApEnabled(wm)) {
			wifiOn = 2;
		} else {
			wifiOn = 0;
		}
	
		AppLog.d(TAG, "wifiOn: " + wifiOn); //$NON-NLS-1$
	
		boolean wifiConnected = false;
	
		if (wifiOn != 0) {
			WifiInfo connectionInfo = wm.getConnectionInfo();
			AppLog.d(TAG, "connectionInfo: " + connectionInfo); //$NON-NLS-1$
	
			if (connectionInfo != null) {
				if (wifiOn == 1 /* on */) {
					String ssid = connectionInfo.getSSID();
					AppLog.d(TAG, "ssid: " + ssid); //$NON-NLS-1$
					// ignore missing or placeholder SSIDs
					if (!TextUtils.isEmpty(ssid) && !"<unknown ssid>".equals(ssid) && !"0x".equalsIgnoreCase(ssid)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						wifiConnected = true;
						currentSsid = ssid;
					}
				} else { // wifiOn == 2, ap on
					// While hosting there is no client connection, so the SSID comes from the
					// hotspot configuration, read through reflection. A null result, including one
					// caused by a missing hidden method, counts as not connected.
					WifiConfiguration wc = WifiManagerReflections.getWifiApConfiguration(wm);
					AppLog.d(TAG, "wc: " + wc); //$NON-NLS-1$
					if (wc != null) {
						wifiConnected = true;
						currentSsid = wc.SSID;
					}
				}
			}
		}
	
		AppLog.d(TAG, "wifiConnected: " + wifiConnected); //$NON-NLS-1$
	
		if (wifiConnected) { // wifi connected
			// Starting the service before binding it means the service is not destroyed merely
			// because this screen unbinds later.
			startService(WifiServerService.createIntent());
			bindService(WifiServerService.createIntent(), serviceConnection, BIND_AUTO_CREATE);
			// Server status arrives through the local broadcast manager, while connectivity
			// changes are system broadcasts, hence the two registration paths.
			App.getLbm().registerReceiver(wifiServerStatusChangeReceiver, new IntentFilter(WifiServerService.ACTION));
	
			registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	
			bindingNeedsCleanup = true;
		} else { // wifi not connected
			new AlertDialog.Builder(this)
			.setMessage(R.string.wifi_server_wifi_not_on)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					final String ACTION_WIFI_SETTINGS = "android.settings.WIFI_SETTINGS"; //$NON-NLS-1$
					Intent intent = new Intent(ACTION_WIFI_SETTINGS);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no action
					}
				}
			})
			.show()
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
	
		// Called here while service is still null, it blanks all texts until the binding connects.
		refreshDisplay();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		if (bindingNeedsCleanup) {
			unbindService(serviceConnection);
	
			App.getLbm().unregisterReceiver(wifiServerStatusChangeReceiver);
	
			unregisterReceiver(networkChangeReceiver);
		}
	}

	void refreshDisplay() {
		if (service == null) {
			tInstructions1.setText(""); //$NON-NLS-1$
			tInstructions2.setText(""); //$NON-NLS-1$
			tInstructions3.setText(""); //$NON-NLS-1$
			tOtherAddresses.setText(""); //$NON-NLS-1$
			return;
		}

		switch (service.status) {
		case 1: // not started yet
			tInstructions1.setText(R.string.wifi_server_not_started_yet);
			tInstructions2.setText(""); //$NON-NLS-1$
			tInstructions3.setText(""); //$NON-NLS-1$
			tOtherAddresses.setText(""); //$NON-NLS-1$
			break;
		case 2: // started
			List<String> addresses = service.getAddresses();
			if (addresses.size() == 0) { // can't find address
				tInstructions1.setText(R.string.wifi_server_error_message);
				tInstructions2.setText(""); //$NON-NLS-1$
				tInstructions3.setText(""); //$NON-NLS-1$
				tOtherAddresses.setText(""); //$NON-NLS-1$
			} else { // found at least one address
				String mainAddress = addresses.get(0);

				tInstructions1.setText(getString(R.string.wifi_server_instructions_1, currentSsid));
				tInstructions2.setText(R.string.wifi_server_instructions_2);
				tInstructions3.setText(getString(R.string.wifi_server_instructions_3, "http://" + mainAddress + ":7112")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (addresses.size() == 1) { // there is only one address
					tOtherAddresses.setText(""); //$NON-NLS-1$
				} else { // there are multiple addresses
					// join places its separator only between items, so the leading prefix and the
					// trailing suffix are added by hand for the first and last entries.
					String otherAddresses = "http://" + TextUtils.join(":7112\nhttp://", addresses.subList(1, addresses.size())) + ":7112"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					tOtherAddresses.setText(getString(R.string.wifi_server_alternative_addresses, otherAddresses));
				}
			}
			break;
		case 3: // stopped
			tInstructions1.setText(R.string.wifi_server_stopped);
			tInstructions2.setText(""); //$NON-NLS-1$
			tInstructions3.setText(""); //$NON-NLS-1$
			tOtherAddresses.setText(""); //$NON-NLS-1$
			break;
		case 4: // error
			tInstructions1.setText(R.string.wifi_server_error_message);
			tInstructions2.setText(""); //$NON-NLS-1$
			tInstructions3.setText(""); //$NON-NLS-1$
			tOtherAddresses.setText(""); //$NON-NLS-1$
			break;
		}
	}

	private View.OnClickListener bStop_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// The service is still bound at this point, so it is not destroyed until onDestroy
			// releases this screen's binding.
			stopService(WifiServerService.createIntent());
			finish();
		}
	};

	/**
	 * Calls hidden WifiManager hotspot methods by reflection, looking them up once when the class
	 * is first used. If the first lookup fails, the second is never attempted, so both stay null
	 * and the wrappers return false or null. Invocation failures are logged and give the same
	 * fallback.
	 */
	static class WifiManagerReflections {
		static Method isWifiApEnabled;
		static Method getWifiApConfiguration;

		static {
			try {
				isWifiApEnabled = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
				isWifiApEnabled.setAccessible(true);
				getWifiApConfiguration = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
				getWifiApConfiguration.setAccessible(true);
			} catch (NoSuchMethodException e) {
				AppLog.e(TAG, "a reflected method is not found", e);
			}
		}

		public static boolean isWifiApEnabled(WifiManager wifiManager) {
			if (isWifiApEnabled == null) return false;
			try {
				return (Boolean) isWifiApEnabled.invoke(wifiManager);
			} catch (IllegalAccessException | InvocationTargetException e) {
				AppLog.e(TAG, "isWifiApEnabled invocation error", e);
				return false;
			}
		}

		public static WifiConfiguration getWifiApConfiguration(WifiManager wifiManager) {
			if (getWifiApConfiguration == null) return null;
			try {
				return (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
			} catch (IllegalAccessException | InvocationTargetException e) {
				AppLog.e(TAG, "getWifiApConfiguration invocation error", e);
				return null;
			}
		}
	}
}

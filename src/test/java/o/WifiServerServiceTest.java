package o;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import app.core.PrefUtil;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.ac.WifiServerActivity;

@RunWith(RobolectricTestRunner.class)
public class WifiServerServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ShadowApplication app;
	File dir;
	WifiManager wm;
	ServiceController<WifiServerService> service;
	ActivityController<WifiServerActivity> activity;

	@Before public void setUp() throws Exception {
		app = shadowOf(RuntimeEnvironment.getApplication());
		dir = tmp.newFolder();
		PrefUtil.putString(App.context.getString(R.string.pref_storageDir_key), dir.getPath());
		wm = (WifiManager) App.context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(wm).setConnectionInfo(info);
		// the service the activity's bindService reaches, as the system would create it
		service = Robolectric.buildService(WifiServerService.class).create();
		app.setComponentNameAndServiceForBindService(new ComponentName(App.context, WifiServerService.class), service.get().onBind(null));
	}

	@After public void tearDown() {
		service.destroy(); // frees port 7112
	}

	/** Starts the screen; the started service gets its start command as the system would deliver it. */
	WifiServerActivity start() {
		activity = Robolectric.buildActivity(WifiServerActivity.class, WifiServerActivity.createIntent()).setup();
		Intent started = app.getNextStartedService();
		assertEquals(WifiServerService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.get();
	}

	static String text(WifiServerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static HttpURLConnection get(String path) throws IOException {
		return (HttpURLConnection) new URL("http://127.0.0.1:7112" + path).openConnection();
	}

	static String body(HttpURLConnection c) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		}
		return out.toString("ISO-8859-1");
	}

	@Test public void servesRecordings() throws Exception {
		File older = new File(dir, "recording-20240101-100000.mp3"), newer = new File(dir, "my talk & notes.mp3");
		Files.write(older.toPath(), new byte[] {1, 2, 3});
		Files.write(newer.toPath(), new byte[] {(byte) 0xff, (byte) 0xfb, 0, 9, 8});
		Files.write(new File(dir, "notes.txt").toPath(), new byte[] {0});
		older.setLastModified(1_000_000_000_000L);
		newer.setLastModified(1_500_000_000_000L);

		WifiServerActivity a = start();
		assertEquals(2, service.get().status);
		List<String> addresses = service.get().getAddresses();
		assertFalse(addresses.contains("127.0.0.1"));
		// the machine may have no non-loopback address: the screen then shows the error
		if (addresses.isEmpty()) {
			assertEquals(a.getString(R.string.wifi_server_error_message), text(a, R.id.tInstructions1));
		} else {
			assertTrue(text(a, R.id.tInstructions1).contains("HomeNet"));
			assertEquals(a.getString(R.string.wifi_server_instructions_3, "http://" + addresses.get(0) + ":7112"), text(a, R.id.tInstructions3));
		}

		String page = body(get("/"));
		String newerLink = "<a href=\"/my%20talk%20%26%20notes.mp3\">my talk &amp; notes.mp3</a>";
		int i = page.indexOf(newerLink);
		assertTrue(page, i >= 0 && i < page.indexOf("<a href=\"/recording-20240101-100000.mp3\">"));
		assertFalse(page.contains("notes.txt"));

		HttpURLConnection c = get("/my%20talk%20%26%20notes.mp3");
		assertEquals("audio/mpeg", c.getContentType());
		assertEquals(5, c.getContentLengthLong());
		assertEquals("\u00ff\u00fb\0\u0009\u0008", body(c));
		assertEquals(404, get("/notes.txt").getResponseCode());
	}

	@Test public void stopClosesPort() throws Exception {
		WifiServerActivity a = start();
		assertEquals(200, get("/").getResponseCode());
		a.findViewById(R.id.bStop).performClick();
		assertEquals(WifiServerService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
		activity.destroy(); // unbinds; stopped and unbound, the system destroys the service
		service.destroy();
		assertEquals(3, service.get().status);
		try {
			get("/").getResponseCode();
			fail("port 7112 still open");
		} catch (ConnectException expected) {
		}
	}

	@Test public void takenPortGivesError() throws Exception {
		try (ServerSocket taken = new ServerSocket(7112)) {
			WifiServerActivity a = start();
			assertEquals(4, service.get().status);
			assertEquals(a.getString(R.string.wifi_server_error_message), text(a, R.id.tInstructions1));
		}
	}

	@Test public void wifiOffShowsDialog() {
		wm.setWifiEnabled(false);
		WifiServerActivity a = Robolectric.buildActivity(WifiServerActivity.class, WifiServerActivity.createIntent()).setup().get();
		assertNull(app.getNextStartedService());
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.wifi_server_wifi_not_on), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(a.isFinishing());
	}
}

/*
 * Serves the .mp3 recordings over a NanoHTTPD server on port 7112 while the service is started:
 * "/" returns an HTML list and "/name" streams that file. onStartCommand starts the server once,
 * and onDestroy stops it. Every change goes through setStatus, which stores the code in the public
 * status field and sends a local broadcast. A bound screen reads that field through asInterface,
 * and can use getAddresses to show the IPv4 addresses to browse to. Each request rescans the
 * folder, so what is served follows the files on disk.
 */
package o;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;

import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.util.AppLog;

/**
 * Serves the recordings folder over HTTP on port 7112 while started. Every status change is sent
 * as a local broadcast of {@link #ACTION}.
 */
public class WifiServerService extends Service {
	public static final String TAG = WifiServerService.class.getSimpleName();

	/**
	 * The broadcast carries no extras, so a receiver reads status from the service itself.
	 */
	public static final String ACTION = WifiServerService.class.getName() + ".STATUS";

	/** 1 not started yet, 2 started, 3 stopped, 4 error */
	public int status = 1;

	Server server;

	public static Intent createIntent() {
		return new Intent(App.context, WifiServerService.class);
	}

	/**
	 * Only a binder returned by onBind in this process can be cast here.
	 */
	public static WifiServerService asInterface(IBinder binder) {
		return ((LocalBinder) binder).service;
	}

	class LocalBinder extends Binder {
		final WifiServerService service = WifiServerService.this;
	}

	@Override public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Started again while running (the screen opened again): keep the running server.
		if (server == null) {
			server = new Server();
			try {
				server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
				setStatus(2);
			} catch (IOException e) {
				AppLog.e(TAG, "server could not start", e); //$NON-NLS-1$
				// Clearing the field lets a later start command try again.
				server = null;
				setStatus(4);
			}
		}
		// If the process is killed, the system does not recreate the service, so the server stays
		// down until it is started again.
		return START_NOT_STICKY;
	}

	@Override public void onDestroy() {
		super.onDestroy();

		if (server != null) {
			server.stop();
			server = null;
		}
		setStatus(3);
	}

	void setStatus(int status) {
		this.status = status;
		App.getLbm().sendBroadcast(new Intent(ACTION));
	}

	/**
	 * @return this device's IPv4 addresses, leaving out loopback.
	 */
	public List<String> getAddresses() {
		List<String> res = new ArrayList<String>();
		try {
			for (NetworkInterface ni: Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address: Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						res.add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			AppLog.e(TAG, "network interfaces could not be listed", e); //$NON-NLS-1$
		}
		return res;
	}

	/** The .mp3 files in the recordings folder, newest first. */
	static List<File> listRecordings() {
		// listFiles gives null for a missing or unreadable folder; the page is then empty and
		// every file request gets 404.
		File[] files = U.getRecordingDir().listFiles();
		if (files == null) return Collections.emptyList();

		List<File> res = new ArrayList<File>();
		for (File file: files) {
			// Locale.US keeps lower-casing stable in any device locale, so TALK.MP3 still matches.
			if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".mp3")) { //$NON-NLS-1$
				res.add(file);
			}
		}
		Collections.sort(res, new Comparator<File>() {
			@Override public int compare(File lhs, File rhs) {
				// Comparing rhs to lhs sorts newest first: a file modified at 2000 ms comes before
				// one modified at 1000 ms.
				return Long.compare(rhs.lastModified(), lhs.lastModified());
			}
		});
		return res;
	}

	static class Server extends NanoHTTPD {
		Server() {
			super(7112);
		}

		@Override public Response serve(IHTTPSession session) {
			String uri = session.getUri();
			List<File> recordings = listRecordings();

			if ("/".equals(uri)) { //$NON-NLS-1$
				StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Recordings</title></head><body><ul>"); //$NON-NLS-1$
				for (File file: recordings) {
					String name = file.getName();
					// The href is URI-encoded and the link text HTML-escaped, so names with spaces
					// or angle brackets still work as links.
					sb.append("<li><a href=\"/").append(Uri.encode(name)).append("\">").append(TextUtils.htmlEncode(name)).append("</a></li>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				sb.append("</ul></body></html>"); //$NON-NLS-1$
				return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", sb.toString()); //$NON-NLS-1$
			}

			// Only a listed recording is served, so no other file can be reached by its path.
			for (File file: recordings) {
				if (uri.equals("/" + file.getName())) { //$NON-NLS-1$
					try {
						return newFixedLengthResponse(Response.Status.OK, "audio/mpeg", new FileInputStream(file), file.length()); //$NON-NLS-1$
					} catch (FileNotFoundException e) {
						AppLog.e(TAG, "recording could not be opened", e); //$NON-NLS-1$
						// break falls through to the 404 reply, for example when the file vanished
						// between the listing and the open.
						break;
					}
				}
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found"); //$NON-NLS-1$
		}
	}
}

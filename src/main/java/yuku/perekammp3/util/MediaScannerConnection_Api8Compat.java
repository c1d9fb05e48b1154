/*
 * Starts a MediaScannerConnection whose client is a ClientProxy; once connected, each completed
 * scan triggers the next path, and after the last one the proxy disconnects.
 */
package yuku.perekammp3.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Scans the given files one after another through a single {@link MediaScannerConnection}.
 */
public class MediaScannerConnection_Api8Compat {
	public static void scanFile(Context context, String[] paths, String[] mimeTypes) {
		ClientProxy proxy = new ClientProxy(paths, mimeTypes);
		// mConnection must be set before connect, since the callbacks use it to scan and
		// disconnect.
		proxy.mConnection = new MediaScannerConnection(context, proxy);
		proxy.mConnection.connect();
	}
	
	static class ClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {
		final String[] mPaths;
		final String[] mMimeTypes;
		
		int mNextPath;
		MediaScannerConnection mConnection;
		
		ClientProxy(String[] paths, String[] mimeTypes) {
			mPaths = paths;
			mMimeTypes = mimeTypes;
		}
		
		@Override
		public void onMediaScannerConnected() {
			scanNextPath();
		}

		@Override
		public void onScanCompleted(String s, Uri uri) {
			scanNextPath();
		}
		
		void scanNextPath() {
			// With an empty paths array the first callback disconnects straight away.
			if (mNextPath >= mPaths.length) {
				mConnection.disconnect();
				return;
			}
			
			// When mimeTypes is given it needs an entry for each path; a null type lets the
			// scanner infer it from the file extension.
			String mimeType = mMimeTypes != null? mMimeTypes[mNextPath]: null;
			String path = mPaths[mNextPath++];
			mConnection.scanFile(path, mimeType);
		}
	}
}

package o;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import yuku.perekammp3.App;

// SKELETON: to be written (issue 7)
public class WifiServerService extends Service {
	public static final String ACTION = WifiServerService.class.getName() + ".STATUS";

	public int status = 1;

	public static Intent createIntent() {
		return new Intent(App.context, WifiServerService.class);
	}

	public static WifiServerService asInterface(IBinder binder) {
		return ((LocalBinder) binder).service;
	}

	class LocalBinder extends Binder {
		final WifiServerService service = WifiServerService.this;
	}

	@Override public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public List<String> getAddresses() {
		return new ArrayList<String>();
	}
}

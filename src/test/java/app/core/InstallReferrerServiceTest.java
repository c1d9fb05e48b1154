/*
 * Checks the install-referrer path under Robolectric. A store INSTALL_REFERRER broadcast must make
 * the app's receiver start InstallReferrerService. That service must then write the referrer
 * string to the private file gaInstallData. The test runs the started service itself and polls for
 * the file, because the write happens off the test thread.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerServiceTest {
	@Test public void storesTheReferrerOfTheStoresBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=test"));
		shadowOf(Looper.getMainLooper()).idle();
		// the receiver starts the service; the host runs it
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(InstallReferrerService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(InstallReferrerService.class, intent).create().startCommand(0, 1);
		File file = RuntimeEnvironment.getApplication().getFileStreamPath("gaInstallData");
		// IntentService writes it on its own thread
		String stored = "";
		// Polls up to 250 times at 20 ms, about five seconds, stopping early once the file holds
		// the expected text.
		for (int i = 0; i < 250 && !stored.equals("utm_source=test"); i++) {
			Thread.sleep(20);
			if (file.exists()) stored = new String(Files.readAllBytes(file.toPath()));
		}
		assertEquals("utm_source=test", stored);
	}
}

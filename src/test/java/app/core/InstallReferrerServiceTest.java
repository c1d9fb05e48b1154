package app.core;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerServiceTest {
	@Test public void storesTheReferrerItIsStartedWith() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallReferrerService.class).putExtra("referrer", "utm_source=test");
		Robolectric.buildService(InstallReferrerService.class, intent).create().startCommand(0, 1);
		File file = RuntimeEnvironment.getApplication().getFileStreamPath("gaInstallData");
		// IntentService writes it on its own thread
		String stored = "";
		for (int i = 0; i < 250 && !stored.equals("utm_source=test"); i++) {
			Thread.sleep(20);
			if (file.exists()) stored = new String(Files.readAllBytes(file.toPath()));
		}
		assertEquals("utm_source=test", stored);
	}
}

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
		for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(20);
		Thread.sleep(50);
		assertEquals("utm_source=test", new String(Files.readAllBytes(file.toPath())));
	}
}

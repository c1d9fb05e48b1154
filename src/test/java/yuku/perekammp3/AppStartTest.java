package yuku.perekammp3;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.PrefUtil;
import yuku.perekammp3.storage.Prefkey;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test public void appStarts() {
		assertEquals(44100, PrefUtil.getInt(Prefkey.lulus_samplerate, 0));
		Intent launch = App.context.getPackageManager().getLaunchIntentForPackage(App.context.getPackageName());
		assertNotNull(launch);
		RekamActivity a = Robolectric.buildActivity(RekamActivity.class, launch).setup().get();
		assertNotNull(a.getSupportActionBar());
	}
}

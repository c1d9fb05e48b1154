package yuku.perekammp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.core.RecordService;

/**
 * The start command (mvn test -Pstart): starts the launcher activity as Android's launcher would
 * and saves a PNG of its window as start-screen.png in the build folder (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenshot {
	@Test public void start() throws Exception {
		// Android's part: binding the recording service reaches the app's own service
		RecordService service = Robolectric.buildService(RecordService.class).create().get();
		// Robolectric hands a bound service's binder only for a component registered here, so the
		// service is created first and its own onBind binder is what the launcher activity
		// receives.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(App.context, RecordService.class), service.onBind(null));

		// getLaunchIntentForPackage returns null when the manifest names no launcher activity, and
		// the next line then fails.
		Intent launch = App.context.getPackageManager().getLaunchIntentForPackage(App.context.getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// visible() attaches the window so the decor view is laid out; createBitmap below rejects
		// a zero width or height.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The buildDir system property, when set, replaces target as the output folder.
		File out = new File(System.getProperty("buildDir", "target"), "start-screen.png");
		out.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("Saved " + out.getAbsolutePath());
	}
}

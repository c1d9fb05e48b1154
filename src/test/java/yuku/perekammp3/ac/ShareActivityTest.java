/*
 * Drives the share picker activity under Robolectric and checks which apps it lists and what it
 * returns. The first test registers activities in the shadow package manager, opens the picker for
 * a send intent with an audio stream, and checks the listed apps, their order and the intent
 * returned for the picked app. The second test works the options menu, types values into each
 * item's dialog and reads them back through PrefUtil. Apps are registered before open() is called,
 * because the list is checked straight after setup.
 */
package yuku.perekammp3.ac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.PrefUtil;
import lib.EmailIntent;
import yuku.mp3recorder.lite.R;
import yuku.perekammp3.App;
import yuku.perekammp3.storage.Prefkey;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	/**
	 * Every send intent carries this stream, and the test expects it back unchanged as
	 * EXTRA_STREAM on the chosen intent.
	 */
	static final Uri STREAM = Uri.parse("file:///sdcard/Recordings/a.mp3");

	/**
	 * Registers an activity named after the given name, with the given label and a filter for the
	 * given action. For example, app("zed", "Zed Mail", ACTION_SEND) gives the component
	 * com.example.zed/com.example.zed.Main.
	 */
	static ComponentName app(String name, String label, String action) throws Exception {
		ComponentName cn = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		shadowOf(App.context.getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("audio/*");
		shadowOf(App.context.getPackageManager()).addIntentFilterForActivity(cn, filter);
		return cn;
	}

	/**
	 * Builds a send intent with the given MIME type and STREAM, then wraps it with the title.
	 * setup() runs the activity through create, start and resume before returning it.
	 */
	static ShareActivityWithDefaults open(String type) {
		Intent send = EmailIntent.Builder.from(null).setType(type).setStream(STREAM).buildIntent();
		return Robolectric.buildActivity(ShareActivityWithDefaults.class, ShareActivityWithDefaults.createIntent(send, "Send recording to")).setup().get();
	}

	@Test public void listsTheAppsThatTakeTheIntentAndReturnsItAimedAtThePickedOne() throws Exception {
		ComponentName zed = app("zed", "Zed Mail", Intent.ACTION_SEND);
		app("alpha", "Alpha Drive", Intent.ACTION_SEND);
		app("viewer", "Viewer", Intent.ACTION_VIEW);

		ShareActivityWithDefaults ac = open("audio/mpeg");
		assertEquals("Send recording to", ac.getTitle().toString());
		// The app list is the first child of the content view.
		ListView apps = (ListView) ((android.view.ViewGroup) ac.findViewById(android.R.id.content)).getChildAt(0);
		// Two apps, not three: Viewer only handles ACTION_VIEW.
		assertEquals(2, apps.getCount());
		// Alpha Drive is first even though Zed Mail was registered first, so the order does not
		// follow registration order.
		assertEquals("Alpha Drive", ((TextView) apps.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		// Position 1 is Zed Mail, given the order checked above.
		shadowOf(apps).performItemClick(1);
		assertTrue(ac.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
		// obtainResult unpacks the result intent; chosenIntent is the send intent aimed at the
		// picked component.
		Intent chosen = ShareActivity.obtainResult(shadowOf(ac).getResultIntent()).chosenIntent;
		assertEquals(zed, chosen.getComponent());
		assertEquals(STREAM, chosen.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(chosen.hasExtra(Intent.EXTRA_SUBJECT) || chosen.hasExtra(Intent.EXTRA_EMAIL)); // no defaults set

		// no app takes it: the screen closes without a result
		ac = open("text/x-none");
		assertTrue(ac.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ac).getResultCode());
	}

	/** Enters value in the dialog of the menu item; returns what the dialog showed first. */
	static String edit(Activity ac, int menuId, String value) {
		shadowOf(ac).clickMenuItem(menuId);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText t = (EditText) shadowOf(d).getView();
		String shown = t.getText().toString();
		t.setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the OK click, so the caller reads
		// preferences only after they are saved.
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	@Test public void menuSetsTheDefaultSubjectAndRecipientAndAnEmptyEntryClearsIt() {
		ShareActivityWithDefaults ac = open("audio/mpeg");
		edit(ac, R.id.menuEmailDefaultSubject, "Minutes");
		edit(ac, R.id.menuEmailDefaultTo, "boss@example.com");
		assertEquals("Minutes", PrefUtil.getString(Prefkey.email_default_subject));
		assertEquals("boss@example.com", PrefUtil.getString(Prefkey.email_default_to));
		// Opening the subject dialog again shows "Minutes", so the dialog starts with the saved
		// value; saving an empty entry then removes it.
		assertEquals("Minutes", edit(ac, R.id.menuEmailDefaultSubject, ""));
		assertNull(PrefUtil.getString(Prefkey.email_default_subject));
	}
}

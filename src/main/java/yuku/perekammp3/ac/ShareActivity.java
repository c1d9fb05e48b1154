/*
 * Acts as an in-app chooser. It lists the activities that handle the wrapped intent, sorted by
 * display name, and returns a copy of that intent pinned to the picked component. The caller reads
 * the reply through obtainResult. A subclass can change the copy by overriding
 * processChosenIntent. With no matching app it shows a toast and finishes without setting a
 * result.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import core.ListAdapterBase;

import yuku.mp3recorder.lite.R;

/**
 * Lists the apps that take the intent in EXTRA_INTENT, titled with EXTRA_TITLE. Picking one
 * finishes with RESULT_OK and the intent aimed at that app, as processChosenIntent leaves it.
 */
public class ShareActivity extends Activity {
	private static final String EXTRA_chosenIntent = "chosenIntent";

	public static class Result {
		public Intent chosenIntent;
	}

	public static Result obtainResult(Intent data) {
		// Null data, as after the user backs out, gives null rather than an empty Result.
		if (data == null) return null;
		Result res = new Result();
		res.chosenIntent = data.getParcelableExtra(EXTRA_chosenIntent);
		return res;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));

		final PackageManager pm = getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities in the DEFAULT category, the ones an implicit
		// start could reach.
		final List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (apps.isEmpty()) {
			Toast.makeText(this, R.string.no_applications_found_to_share_this_file, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The adapter and the click handler index this same sorted list, so their positions agree.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

		ListView lsApps = new ListView(this);
		lsApps.setAdapter(new ListAdapterBase() {
			@Override public int getCount() {
				return apps.size();
			}

			@Override public ResolveInfo getItem(int position) {
				return apps.get(position);
			}

			@Override public View newView(int position, ViewGroup parent) {
				return LayoutInflater.from(ShareActivity.this).inflate(android.R.layout.activity_list_item, parent, false);
			}

			@Override public void bindView(View view, int position, ViewGroup parent) {
				ResolveInfo app = getItem(position);
				((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(app.loadIcon(pm));
				((TextView) view.findViewById(android.R.id.text1)).setText(app.loadLabel(pm));
			}
		});
		lsApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityInfo ai = apps.get(position).activityInfo;
				// The copy keeps the original action, type and extras; the component makes it open
				// only the chosen activity.
				Intent chosenIntent = new Intent(intent);
				chosenIntent.setComponent(new ComponentName(ai.packageName, ai.name));

				Intent data = new Intent();
				data.putExtra(EXTRA_chosenIntent, processChosenIntent(chosenIntent));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		setContentView(lsApps);
	}

	protected Intent processChosenIntent(Intent chosenIntent) {
		return chosenIntent;
	}
}

/*
 * Builds the about screen and wraps it in an alert dialog with one OK button. getAboutView
 * inflates the layout and shows the other-apps button only for market or debug builds. It renders
 * the translator list with a bold heading and tappable links, and fills the version and
 * package-name text. getAboutView is public and static, so it can be called without the dialog;
 * show() displays the dialog built in the constructor.
 */
package yuku.perekammp3.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppContextHolder;
import app.core.BuildFlags;

import yuku.mp3recorder.lite.R;

public class AboutDialog {
	private final AlertDialog dialog;

	public AboutDialog(final Context context) {
		View aboutView = getAboutView(context);
		
		dialog = new AlertDialog.Builder(context)
		.setView(aboutView)
		.setPositiveButton(R.string.ok, null)
		.create();
	}

	public static View getAboutView(final Context context) {
		View res = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);
		
		TextView lVersion = (TextView) res.findViewById(R.id.lVersion);
		TextView lPackageName = (TextView) res.findViewById(R.id.lPackageName);
		TextView lTranslators = (TextView) res.findViewById(R.id.lTranslators);
		
		boolean market;
		final String dist;
		
		{ // read build_dist
			String build_dist = context.getString(R.string.build_dist);
			// A build counts as market when the build_dist string contains "market"; debug builds
			// always count as well.
			market = build_dist.contains("market") || BuildFlags.debug;
			dist = build_dist;
		}

		{ // otherApps
			if (market) {
				View bSeeOtherApps = res.findViewById(R.id.bSeeOtherApps);
				bSeeOtherApps.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDeveloper"));
							// NEW_TASK lets the intent start from a context that may not be an
							// activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, R.string.android_market_is_not_installed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				res.findViewById(R.id.bSeeOtherApps).setVisibility(View.GONE);
			}
		}
		
		{ // translators
			String[] translators = context.getResources().getStringArray(R.array.translators_list);
			SpannableStringBuilder sb = new SpannableStringBuilder();
			
			sb.append(context.getString(R.string.about_translators)).append('\n');
			// The bold span ends at the current length, so it covers only the heading and its
			// newline, not the entries appended later.
			sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 0);
			
			for (String t: translators) {
				sb.append("\u2022 "); // bullet
				// For an entry "Ana [u] Spanish", the shown text is "Ana  Spanish" and only "
				// Spanish" links to u; without a '[' before a ']', the entry is shown unchanged.
				int openBracket = t.indexOf('[');
				int closeBracket = t.indexOf(']');
				if (openBracket != -1 && closeBracket > openBracket) {
					sb.append(t.substring(0, openBracket));
					int len = sb.length();
					sb.append(t.substring(closeBracket + 1));
					sb.setSpan(new URLSpan(t.substring(openBracket + 1, closeBracket)), len, sb.length(), 0);
				} else {
					sb.append(t);
				}
				sb.append('\n');
			}
			
			lTranslators.setText(sb);
			// Without LinkMovementMethod, the URLSpans would be drawn but would not respond to
			// taps.
			lTranslators.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		String version_product = AppContextHolder.getVersionName();
		// Serial reads as versionCode.commitHash-dist, so version code 42 in a market build gives
		// "42.<hash>-market".
		String version_serial = String.valueOf(AppContextHolder.getVersionCode()) + "." + context.getString(R.string.last_commit_hash) + "-" + dist;
		
		lVersion.setText(AppContextHolder.context.getString(R.string.version_vername_vercode, version_product, version_serial));
		// The layout's existing text serves as the format pattern, and its placeholder takes the
		// package name, with " D.EBUG" appended in debug builds.
		lPackageName.setText(String.format(lPackageName.getText().toString(), AppContextHolder.context.getPackageName() + (BuildFlags.debug ? " D.EBUG" : "")));
		return res;
	}
	
	public void show() {
		dialog.show();
	}
}

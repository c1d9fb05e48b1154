/*
 * Builds an about dialog whose version and package labels are filled in from the app's package
 * info. It has two extra buttons: one opens a second dialog that shows a bundled license page in a
 * WebView, and the other opens a market search, showing a toast when no app can handle it. The
 * dialog is created once in the constructor, so show() only displays it and can be called again.
 */
package yuku.perekammp3;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import yuku.lamelib.R;

public class AboutDialog {
	private final Context context;
	private final AlertDialog dialog;

	public AboutDialog(Context context) {
		this.context = context;
		
		PackageInfo pi = U.getPackageInfo(context);
		
		View isi = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);
		
		TextView lVersi = (TextView) isi.findViewById(R.id.lVersi);
		TextView lPackageName = (TextView) isi.findViewById(R.id.lPackageName);
		// The listener fields declared below are instance initializers, which run before this
		// constructor body, so they are already non-null here.
		isi.findViewById(R.id.bAboutLame).setOnClickListener(bAboutLame_click);
		isi.findViewById(R.id.bSeeOtherApps).setOnClickListener(bSeeOtherApps_click);
		
		// The label's layout text is used as the format string and gets versionName, then
		// versionCode, so the resource must expect them in that order; with "%s (%d)" and version
		// 1.2, code 12 it shows "1.2 (12)".
		lVersi.setText(String.format(lVersi.getText().toString(), pi.versionName, pi.versionCode));
		lPackageName.setText(String.format(lPackageName.getText().toString(), pi.packageName));

		dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.about_title)
		.setView(isi)
		.setPositiveButton(R.string.ok, null)
		.create();
	}
	
	public void show() {
		dialog.show();
	}

	private View.OnClickListener bAboutLame_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WebView webView = new WebView(context);
			webView.loadUrl("file:///android_asset/license/lame.html");
			new AlertDialog.Builder(context)
			.setTitle(R.string.about_lame_title)
			.setView(webView)
			.setPositiveButton(R.string.ok, null)
			.show();
		}
	};
	
	private View.OnClickListener bSeeOtherApps_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
				// The new-task flag lets startActivity work even when context is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.android_market_is_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	};
}

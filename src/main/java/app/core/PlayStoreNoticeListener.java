/*
 * On click, shows an alert with a reinstall notice. Its OK button is handled by a
 * MarketClickListener built from this listener, which exposes the activity through a field.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

final class PlayStoreNoticeListener implements View.OnClickListener {
    /**
     * Package-visible, so code given this listener can reach the activity.
     */
    final ActivationActivity activity;

    PlayStoreNoticeListener(ActivationActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onClick(View view) {
        new AlertDialog.Builder(activity)
                .setMessage("Note: If you obtained this app from sources other than Google Play, you'll have to uninstall this app first before installing it again from Google Play.")
                .setPositiveButton("OK", new MarketClickListener(this))
                .show();
    }
}

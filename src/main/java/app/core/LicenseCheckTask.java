/*
 * Follows up a license result for the owning screen. For one specific code it shows a
 * non-cancelable dialog with Retry, Manual and Close; for any other code it starts the activation
 * screen and finishes the current activity. The activity is fetched each time by a reflective
 * static call given the owner's activity handle. Checked exceptions are rethrown unchecked through
 * sneakyThrow, since run cannot declare them.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

final class LicenseCheckTask implements Runnable {
    final LicenseActivity owner;
    private int code;

    LicenseCheckTask(LicenseActivity owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    public final void run() {
        try {
            if(this.code == 388910) {
                // One-element array so the retry and dismiss listeners share one mutable flag; the
                // dismiss listener finishes the activity only while it is false.
                boolean[] handled = new boolean[]{false};
                Object handle = this.owner.activityHandle;
                Context context;
                try {
                    context = (Context) ActivityLocator.DexLoader.loadDelegateClass("o.\u3900").getMethod("\u9ded", ActivityLocator.DexLoader.loadDelegateClass("o.\u3900")).invoke(null, handle);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                // setCancelable(false) keeps the back key from closing the dialog, so it closes
                // through a button, and every dismissal then reaches DismissFinishListener.
                new AlertDialog.Builder(context).setMessage("Unable to validate app license. Check to see if a network connection is available. Tap Manual to verify license manually.").setPositiveButton("Retry", new RetryListener(this, handled)).setNeutralButton("Manual", new RelaunchOnClick(this)).setNegativeButton("Close", new CloseListener(this)).setCancelable(false).show().setOnDismissListener(new DismissFinishListener(this, handled));
                return;
            }

            Object handle = this.owner.activityHandle;
            Activity activity;
            try {
                activity = (Activity) ActivityLocator.DexLoader.loadDelegateClass("o.\u3900").getMethod("\u9ded", ActivityLocator.DexLoader.loadDelegateClass("o.\u3900")).invoke(null, handle);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // The activation screen is started first and the current activity finished after, so
            // the user moves on to activation.
            activity.startActivity(ActivationActivity.createIntent());

            Object sameHandle = this.owner.activityHandle;
            Activity sameActivity;
            try {
                sameActivity = (Activity) ActivityLocator.DexLoader.loadDelegateClass("o.\u3900").getMethod("\u9ded", ActivityLocator.DexLoader.loadDelegateClass("o.\u3900")).invoke(null, sameHandle);
            } catch (Throwable e) {
                throw e.getCause();
            }
            sameActivity.finish();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * On dialog click, finishes the current activity and starts ActivationActivity's intent from it.
 * Each step resolves the activity from owner.listener.activityRef through the reflective delegate
 * lookup. Checked throwables are rethrown unchecked.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

final class RelaunchOnClick implements DialogInterface.OnClickListener {
    private DialogHost owner;

    RelaunchOnClick(DialogHost listener) {
        this.owner = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            Object ref = this.owner.listener.activityRef;
            Activity activity;
            try {
                Object[] args = {ref};
                activity = (Activity) DexLoader.loadDelegateClass("o.\u3900")
                        .getMethod("\u9ded", DexLoader.loadDelegateClass("o.\u3900")).invoke(null, args);
            } catch (Throwable cause) {
                // The underlying cause is thrown instead of the reflection wrapper.
                throw cause.getCause();
            }
            // Finish is requested before the relaunch. The activity stays usable for startActivity
            // until it is actually destroyed.
            activity.finish();
            // The reference is read and resolved again, so any value stored there after the first
            // lookup is used.
            Object ref2 = this.owner.listener.activityRef;
            Activity activity2;
            try {
                Object[] args = {ref2};
                activity2 = (Activity) DexLoader.loadDelegateClass("o.\u3900")
                        .getMethod("\u9ded", DexLoader.loadDelegateClass("o.\u3900")).invoke(null, args);
            } catch (Throwable cause2) {
                throw cause2.getCause();
            }
            // The new activity is started from the resolved activity, using the intent built by
            // ActivationActivity.createIntent.
            activity2.startActivity(ActivationActivity.createIntent());
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

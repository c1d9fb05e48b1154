/*
 * Unconditionally finishes an activity when a dialog is dismissed. It reads the activity reference
 * from the owner's listener at dismissal time and resolves it to an Activity through the same
 * reflective delegate lookup. Unlike the flag-checking variant, it looks the method up with
 * getMethod, so only a public method is found.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnDismiss implements DialogInterface.OnDismissListener {
    private DismissHolder owner;

    FinishOnDismiss(DismissHolder listener_) {
        this.owner = listener_;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        try {
            // Read through owner.listener on each dismissal, so a reference replaced after
            // construction is the one used.
            Object ref = this.owner.listener.activityRef;
            Activity activity;
            try {
                Object[] args = {ref};
                activity = (Activity) DexLoader.loadDelegateClass("o.\u3900")
                        .getMethod("\u9ded", DexLoader.loadDelegateClass("o.\u3900")).invoke(null, args);
            } catch (Throwable cause) {
                // The cause is rethrown instead of the reflection wrapper.
                throw cause.getCause();
            }
            activity.finish();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Audio effect listener that writes a debug log line whenever an effect is enabled or disabled,
 * prefixed with the record thread's tag and a caller-supplied label.
 */
package app.core;

import android.media.audiofx.AudioEffect;

import yuku.perekammp3.util.AppLog;

final class EnableStatusLogger
implements AudioEffect.OnEnableStatusChangeListener
{
    private Recorder.RecordThread owner;
    private String tag;

    EnableStatusLogger(Recorder.RecordThread thread, String tag)
    {
        this.owner = thread;
        this.tag = tag;
    }

    public final void onEnableStatusChange(AudioEffect effect, boolean enabled)
    {
        AppLog.d(Recorder.RecordThread.getTag(this.owner), this.tag + " @@onEnableStatusChange effect=" + effect + " enabled=" + enabled);
    }
}

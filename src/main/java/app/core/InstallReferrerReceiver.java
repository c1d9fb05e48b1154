package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes the store's INSTALL_REFERRER broadcast and hands its extras on to InstallReferrerService. */
public final class InstallReferrerReceiver extends BroadcastReceiver
{
  public final void onReceive(Context context, Intent intent)
  {
    // All extras are copied, so the service reads the referrer from its own intent.
    context.startService(new Intent(context, InstallReferrerService.class).putExtras(intent));
  }
}

/*
 * Background service that saves the referrer extra of each handled intent as raw bytes in a
 * private app file. A write failure is logged and the stream closed without rethrowing.
 */
package app.core;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

import yuku.perekammp3.util.AppLog;

public final class InstallReferrerService extends IntentService
{
  public InstallReferrerService()
  {
    // The name given to the superclass labels the worker thread that runs onHandleIntent.
    super("CampaignIntentService");
  }

  protected final void onHandleIntent(Intent intent)
  {
    String campaign = intent.getStringExtra("referrer");

    OutputStream out = null;
    try
    {
      // Private mode does not append, so each new referrer replaces the stored one.
      out = openFileOutput("gaInstallData", MODE_PRIVATE);
      out.write(campaign.getBytes());
      out.close();
    }
    catch (IOException e)
    {
      AppLog.w("InstallReferrerService", "Error storing install campaign.");
      if (out != null) try { out.close(); } catch (IOException e1) {}
    }
  }
}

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
    super("CampaignIntentService");
  }

  protected final void onHandleIntent(Intent intent)
  {
    String campaign = intent.getStringExtra("referrer");

    OutputStream out = null;
    try
    {
      // Mode 0 is private and not append, so each new referrer replaces the stored one.
      out = openFileOutput("gaInstallData", 0);
      // Uses the platform default charset, which is UTF-8 on Android.
      byte[] bytes = campaign.getBytes();
      out.write(bytes);
      out.close();
    }
    catch (IOException e)
    {
      AppLog.w("InstallReferrerService", "Error storing install campaign.");
      if (out != null) try { out.close(); } catch (IOException e1) {}
    }
  }
}

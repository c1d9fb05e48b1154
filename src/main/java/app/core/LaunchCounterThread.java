/*
 * Background thread that waits a fixed delay, then increments a stored integer preference by one.
 */
package app.core;

import android.os.SystemClock;

import yuku.perekammp3.storage.Prefkey;

final class LaunchCounterThread extends Thread
{
  private RecordService host;

  LaunchCounterThread(RecordService recorder)
  {
    super();
    this.host = recorder;
  }

  public final void run()
  {
    // SystemClock.sleep keeps sleeping through interrupts.
    SystemClock.sleep(5456L);

    int timesLaunched = PrefUtil.getInt(Prefkey.trs, 0);
    PrefUtil.putInt(Prefkey.trs, timesLaunched + 1);
  }
}

/*
 * TimeSource backed by System.currentTimeMillis, so now() returns wall-clock milliseconds since
 * the epoch.
 */
package app.core;

public final class ClockImpl implements TimeSource
{
  private AppContext base;

  public ClockImpl()
  {
  }

  ClockImpl(AppContext context)
  {
    super();
    this.base = context;
  }

  public final long now()
  {
    return System.currentTimeMillis();
  }
}

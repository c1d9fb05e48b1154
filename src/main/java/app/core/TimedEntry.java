package app.core;

public final class TimedEntry
{
  long startMs;
  long endMs;
  String name;
  String path = null;

  public TimedEntry()
  {
  }

  /**
   * Leaves path unset; path stays null until assigned.
   */
  TimedEntry(String name, long startMs, long endMs)
  {
    super();
    this.name = name;
    this.startMs = startMs;
    this.endMs = endMs;
  }
}

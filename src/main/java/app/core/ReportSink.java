/*
 * Callback interface that receives reports of values, time, label and items, plus completion and
 * cancellation.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;

interface ReportSink
{
  public abstract void onCancel();

  public abstract void onComplete();

  public abstract void onReport(HashMap values, long time, String label, ArrayList items);
}

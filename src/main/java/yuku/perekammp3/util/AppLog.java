/*
 * Records every log call made through this class in an in-memory list before passing it on to
 * Android's Log, so recent entries can later be replayed with dumpAllToLog or copied out with
 * getEntries. Entry objects are pooled: the list only grows, and nentries marks how many of them
 * hold live data. Once more than 3000 are in use, addEntry keeps the newest 2000 at the front and
 * moves the older objects, cleared, to the back for reuse. Every method that touches the list is
 * synchronized on the class.
 */
package yuku.perekammp3.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
	public static final String TAG = AppLog.class.getSimpleName();

	static final int ENTRIES_CLEANUP_THRESHOLD = 3000;
	static final int ENTRIES_CLEANUP_TRIM_TO = 2000;
	
	public static class Entry {
		long timestamp;
		int priority;
		String tag, msg;
		Throwable ex;
		
		public void clear() {
			timestamp = 0;
			priority = 0;
			tag = null;
			msg = null;
			ex = null;
		}
	}
	
	static ArrayList<Entry> entries = new ArrayList<Entry>(1000);
	static int nentries = 0; // number of entries in use, never more than entries.size()
	
	public static void d(final String tag, final String msg) {
		addEntry(Log.DEBUG, tag, msg, null);
		
		Log.d(tag, msg);
	}
	
	public static void i(final String tag, final String msg) {
		addEntry(Log.INFO, tag, msg, null);
		
		Log.i(tag, msg);
	}
	
	public static void i(final String tag, final String msg, final Throwable throwable) {
		addEntry(Log.INFO, tag, msg, throwable);
		
		Log.i(tag, msg, throwable);
	}
	
	public static void w(final String tag, final String msg) {
		addEntry(Log.WARN, tag, msg, null);
		
		Log.w(tag, msg);
	}
	
	public static void w(final String tag, final String msg, final Throwable throwable) {
		addEntry(Log.WARN, tag, msg, throwable);
		
		Log.w(tag, msg, throwable);
	}
	
	////////////////////////////////////////////////////////////////////// Error
	
	public static void e(final String tag, final String msg) {
		addEntry(Log.ERROR, tag, msg, null);
		
		Log.e(tag, msg);
	}
	
	public static void e(final String tag, final String msg, final Throwable throwable) {
		addEntry(Log.ERROR, tag, msg, throwable);
		
		Log.e(tag, msg, throwable);
	}
	
	/**
	 * Reuses the Entry at index nentries if the pool already has one there, and only allocates
	 * when every pooled object is in use.
	 */
	private static synchronized void addEntry(int priority, String tag, String msg, Throwable ex) {
		Entry entry;
		
		// first, try to use the existing object pooled
		if (entries.size() > nentries) {
			entry = entries.get(nentries);
		} else {
			entries.add(entry = new Entry());
		}
		
		// use the entry
		entry.timestamp = System.currentTimeMillis();
		entry.priority = priority;
		entry.tag = tag;
		entry.msg = msg;
		entry.ex = ex;
		
		nentries++;
		
		// cleanup?
		if (nentries > ENTRIES_CLEANUP_THRESHOLD) {
			// With nentries at 3001, this copies indices 1001..3000 (the newest 2000) to the
			// front, then appends the oldest 1001 objects, which the loop below clears so they can
			// be refilled.
			ArrayList<Entry> newEntries = new ArrayList<Entry>(entries.subList(nentries - ENTRIES_CLEANUP_TRIM_TO, nentries));
			newEntries.addAll(entries.subList(0, nentries - ENTRIES_CLEANUP_TRIM_TO));
			
			int i = ENTRIES_CLEANUP_TRIM_TO, count = newEntries.size();
			for (; i < count; i++) {
				newEntries.get(i).clear();
			}
			entries = newEntries;
			nentries = ENTRIES_CLEANUP_TRIM_TO;
		}
	}
	
	public static synchronized void dumpAllToLog() {
		for (int i = 0; i < nentries; i++) {
			Entry entry = entries.get(i);
			// Only the message is replayed; a stored throwable is not printed here.
			Log.println(entry.priority, entry.tag, entry.msg);
		}
	}
	
	public static synchronized List<Entry> getEntries() {
		// The returned list is a copy of the references, so the Entry objects are still shared and
		// may later be cleared and refilled by addEntry.
		return new ArrayList<Entry>(entries.subList(0, nentries));
	}
}

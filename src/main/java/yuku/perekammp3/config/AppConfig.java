/*
 * Loads build-time feature flags from the app_config XML resource once and caches them in a static
 * field. get() returns the cached object when one exists; otherwise it parses the resource through
 * loadConfig. loadConfig walks pull-parser events and fills fields from the limit, feedback and
 * menu tags until it reaches END_DOCUMENT.
 */
package yuku.perekammp3.config;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.AppContextHolder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.util.AppLog;

public class AppConfig {
	public static final String TAG = AppConfig.class.getSimpleName();
	
	/**
	 * Set only after a successful load; a failed load leaves it null, so the next get() tries
	 * again.
	 */
	private static AppConfig lastConfig;

	/**
	 * Each flag stays false when its tag or attribute is absent from the resource.
	 */
	public boolean limit_time;
	public Date limit_expire;
	public boolean feedback_calibration;
	public boolean menu_buy;
	
	private AppConfig() {
	}
	
	public static AppConfig get() {
		if (lastConfig != null) return lastConfig;
		
		try {
			return lastConfig = loadConfig(AppContextHolder.context, AppContextHolder.context.getResources().getXml(R.xml.app_config)); 
		} catch (Exception e) {
			// Any read or parse failure is logged and turned into a null result, so callers must
			// handle null.
			AppLog.e(AppConfig.TAG, "error in loading build config", e);
			return null;
		}
	}
	
	private static AppConfig loadConfig(Context context, XmlResourceParser xml) throws IOException, ParseException, XmlPullParserException {
		AppConfig res = new AppConfig();
		
		// The only normal exit is END_DOCUMENT; a repeated tag overwrites earlier values, and
		// unknown tags are skipped.
		while (true) {
			int xmlEventType = xml.next();
			if (xmlEventType == XmlPullParser.START_TAG && "limit".equals(xml.getName())) {
				res.limit_time = xml.getAttributeBooleanValue(null, "time", false);
				String expire_s = xml.getAttributeValue(null, "expire");
				// Only an eight-character value is parsed, as year, month and day in US locale;
				// any other length leaves limit_expire null, and a malformed eight-character value
				// throws ParseException up to get().
				if (expire_s != null && expire_s.length() == 8) {
					res.limit_expire = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(expire_s);
				}
			} else if (xmlEventType == XmlPullParser.START_TAG && "feedback".equals(xml.getName())) {
				res.feedback_calibration = xml.getAttributeBooleanValue(null, "calibration", false);
			} else if (xmlEventType == XmlPullParser.START_TAG && "menu".equals(xml.getName())) {
				res.menu_buy = xml.getAttributeBooleanValue(null, "buy", false);
			} else if (xmlEventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		
		return res;
	}
}

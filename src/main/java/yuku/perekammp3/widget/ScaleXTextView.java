/*
 * Text view that stretches or squeezes its glyphs horizontally by a whole-number percentage. The
 * percentage is read from the first attribute of UrlParams.UrlParam.ATTRS, and 100 leaves the text
 * unchanged.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import app.core.UrlParams;

public class ScaleXTextView extends TextView {
	public static final String TAG = ScaleXTextView.class.getSimpleName();
	
	public ScaleXTextView(final Context context) {
		super(context);
		init(context, null);
	}

	public ScaleXTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaleXTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(final Context context, final AttributeSet attrs) {
		// Without attributes, as with the one-argument constructor, the text scale is left at its
		// default.
		if (attrs == null) return;
		
		TypedArray ta = context.obtainStyledAttributes(attrs, UrlParams.UrlParam.ATTRS);
		int percent = ta.getInteger(0, 100);
		ta.recycle();
		
		// For example, 80 gives a scale of 0.8, and a missing attribute gives 100, so 1.0.
		float scale = percent / 100.f;

		setTextScaleX(scale);
	}
	
}

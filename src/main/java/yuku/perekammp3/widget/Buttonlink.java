/*
 * Text view that draws its text underlined, with R.attr.buttonlinkStyle as the default style when
 * none is given.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import yuku.mp3recorder.lite.R;

/**
 * A TextView with buttonlinkStyle and underlined text.
 */
public class Buttonlink extends TextView {
	public static final String TAG = Buttonlink.class.getSimpleName();

	public Buttonlink(final Context context) {
		// Constructors chain from one argument to three, so init can run up to three times. Adding
		// the same flag with OR again leaves the paint flags unchanged.
		this(context, null);
		init();
	}

	public Buttonlink(final Context context, final AttributeSet attrs) {
		this(context, attrs, R.attr.buttonlinkStyle);
		init();
	}

	public Buttonlink(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
}

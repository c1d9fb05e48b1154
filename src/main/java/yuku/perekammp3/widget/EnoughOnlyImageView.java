/*
 * Image view that draws its image only while its height is at least its width, and otherwise
 * leaves its area undrawn.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EnoughOnlyImageView extends ImageView {
	public static final String TAG = EnoughOnlyImageView.class.getSimpleName();
	
	private boolean enough = true;

	public EnoughOnlyImageView(Context context, AttributeSet attrs) {
		super(context, attrs); 
	}
	
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, 200 wide by 100 tall hides the image, while 100 by 100 shows it. The view
		// is invalidated so the new choice appears at once.
		if (h < w) {
			enough = false;
		} else {
			enough = true;
		}
		invalidate();
	}
	
	@Override protected void onDraw(Canvas canvas) {
		if (enough) {
			super.onDraw(canvas);
		}
	}
}

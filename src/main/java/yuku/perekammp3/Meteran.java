/*
 * Draws a horizontal level meter of ten equal segments, lighting a segment for each threshold in
 * xmin that the current level kini exceeds and stopping at the first it does not. The first six
 * segments use one paint, the next three another and the last a third. update stores a new level
 * and keeps a held peak that decays after maxSisaPeak calls, but onDraw reads only kini. update
 * does not invalidate the view, so the caller must request a redraw.
 */
package yuku.perekammp3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Meteran extends View {
	/**
	 * Ascending thresholds, one per segment; a level must be strictly greater than xmin[i] to
	 * light segment i.
	 */
	static int[] xmin = {1096, 2410, 3985, 5871, 8122, 10806, 13997, 17782, 22260, 27545};
	/**
	 * Number of quieter update calls a peak is held for before it may fall.
	 */
	int maxSisaPeak = 10;
	
	Paint paintIjo = new Paint();
	Paint paintKuning;
	Paint paintMerah;
	
	public Meteran(Context context) {
		super(context);
		paintIjo.setStyle(Paint.Style.FILL);
		paintIjo.setColor(0xff80ff80);
		
		paintKuning = new Paint();
		paintKuning.setStyle(Paint.Style.FILL);
		paintKuning.setColor(0xffffff25);
		
		paintMerah = new Paint();
		paintMerah.setStyle(Paint.Style.FILL);
		paintMerah.setColor(0xffe70000);
	}
	public Meteran(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintIjo.setStyle(Paint.Style.FILL);
		paintIjo.setColor(0xff80ff80);
		
		paintKuning = new Paint();
		paintKuning.setStyle(Paint.Style.FILL);
		paintKuning.setColor(0xffffff25);
		
		paintMerah = new Paint();
		paintMerah.setStyle(Paint.Style.FILL);
		paintMerah.setColor(0xffe70000);
	}
	public Meteran(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paintIjo.setStyle(Paint.Style.FILL);
		paintIjo.setColor(0xff80ff80);
		
		paintKuning = new Paint();
		paintKuning.setStyle(Paint.Style.FILL);
		paintKuning.setColor(0xffffff25);
		
		paintMerah = new Paint();
		paintMerah.setStyle(Paint.Style.FILL);
		paintMerah.setColor(0xffe70000);
	}
	
	int kini;
	int peak;
	int sisaPeak;
	
	@Override protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xff202020);
		
		final int bagi = 10;
		final int width = getWidth();
		final int height = getHeight();
		
		final int sepBagi = width / bagi;
		for (int i = 0; i < bagi; i++) {
			// Because thresholds ascend, the first unmet one ends the loop; kini 5000 passes 1096,
			// 2410 and 3985, then stops at 5871, lighting three segments.
			if (kini <= xmin[i]) {
				break;
			}
			
			float left = width * i / (float)bagi;
			canvas.drawRect(left + 2, 2, left + sepBagi - 2, height - 2, i < 6? paintIjo: i < 9? paintKuning: paintMerah);
		}
	}
	
	public void setMaxSisaPeak(int maxSisaPeak) {
		this.maxSisaPeak = maxSisaPeak;
	}
	
	/**
	 * A higher level resets the hold counter and becomes the peak; otherwise the counter counts
	 * down and, once at zero, the peak follows every new level. With maxSisaPeak 10, a peak
	 * survives nine quieter calls and the tenth replaces it.
	 */
	public void update(int kini) {
		if (kini > peak) {
			sisaPeak = maxSisaPeak;
			peak = kini;
		} else {
			// kalau peak sudah reda sampai 0, harus segera refresh kalau kebetulan tiba-tiba muncul suara kencang ke sekian kalinya
			if (sisaPeak > 0) sisaPeak--;
			if (sisaPeak == 0) {
				peak = kini;
			}
		}
		
		this.kini = kini;
	}
}

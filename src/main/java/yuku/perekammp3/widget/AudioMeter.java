/*
 * Draws a ten-segment horizontal level meter, with each segment covering one amplitude band from
 * the mins table and coloured green, yellow or red by position. Callers feed peak values through
 * update, which clamps negatives to zero, stores the value as current, keeps a held peak that
 * decays after a countdown, and requests a redraw. onDraw then fills segments left to right up to
 * current, with the last reached segment drawn partly filled.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioMeter extends View {
	public static final String TAG = AudioMeter.class.getSimpleName();
	
	// lower bound of each segment's amplitude, the last entry is the maximum
	static int[] mins = {1096, 2410, 3985, 5871, 8122, 10806, 13997, 17782, 22260, 27545, 32767};
	
	int current;
	
	Paint paintGreen;
	Paint paintYellow;
	Paint paintRed;
	int displayPeak;
	int recentMaxTimeLeft;
	int recentMaxLifetime = 10;
	
	float density;
	
	public AudioMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	private void init() {
		density = getResources().getDisplayMetrics().density;
		
		paintGreen = new Paint();
		paintGreen.setStyle(Paint.Style.FILL);
		paintGreen.setColor(0xff80ff80);
		paintYellow = new Paint();
		paintYellow.setStyle(Paint.Style.FILL);
		paintYellow.setColor(0xffffff25);
		paintRed = new Paint();
		paintRed.setStyle(Paint.Style.FILL);
		paintRed.setColor(0xffe70000);
	}
	
	@Override protected void onDraw(Canvas c) {
		c.drawColor(0xff202020);
		int width = getWidth();
		int height = getHeight();
		
		float cellWidth = width / 10.f;
		
		// Inset of about 1.33 dp, converted to pixels, applied on every side so that neighbouring
		// cells show a gap.
		float margin = 1.33f * density;
		
		for (int i = 0; i < 10; i++) {
			int min = mins[i];
			int max = mins[i+1];
			// For example, current 3000 fills segment 0 (1096 to 2410) completely, fills segment 1
			// (2410 to 3985) by 590/1575, about 0.37 of a cell, and stops at segment 2.
			if (current <= min) break;
			float startX = cellWidth * i;
			
			Paint paint;
			// Segments 0 to 5 are green, 6 to 8 are yellow and 9 is red.
			if (i < 6) {
				paint = paintGreen;
			} else if (i < 9) {
				paint = paintYellow;
			} else {
				paint = paintRed;
			}
			
			if (current >= max) {
				c.drawRect(startX+margin, margin, startX + cellWidth - margin, height-margin, paint);
			} else {
				// partially filled segment, proportional to the level within it
				c.drawRect(startX + margin, margin, startX + cellWidth * ((float)(current - min) / (max-min)) - margin, height-margin, paint);
			}
		}
	}

	public void update(int newPeakValue) {
		if (newPeakValue < 0) newPeakValue = 0;
		
		// A new higher value restarts the hold countdown at recentMaxLifetime updates, which is 10
		// by default. Otherwise each lower value counts down, and once the countdown reaches zero
		// displayPeak follows every new value.
		if (newPeakValue > displayPeak) {
			recentMaxTimeLeft = recentMaxLifetime;
			displayPeak = newPeakValue;
		} else {
			if (recentMaxTimeLeft > 0) {
				recentMaxTimeLeft -= 1;
			}
			if (recentMaxTimeLeft == 0) {
				displayPeak = newPeakValue;
			}
		}
		
		current = newPeakValue;
		invalidate();
	}
}

/*
 * Draws a gray full ring, a blue arc for the share progress / max of it, and white text in the
 * middle, all sized from the view's own width and height. The setters may be called from any
 * thread: they share a lock with onDraw and request the redraw with postInvalidate.
 */
package com.cyvolio.neowallpaper.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top as far as progress / max, with a text in its middle.
 */
public class RoundProgressBar extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * max starts at 100, so setProgress alone reads as a percentage.
	 */
	private int max = 100;
	private int progress;
	private String text = "";

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		// Values above max are clamped to max when they are set.
		this.progress = Math.min(progress, max);
		postInvalidate();
	}

	public synchronized void setText(String text) {
		this.text = text;
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the width, and the oval is inset by one stroke on each side:
		// at 120 px wide the stroke is 10 px and the ring's centre line runs from 10 to 110.
		float stroke = getWidth() / 12f;
		RectF oval = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.GRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		// The sweep starts at -90, the top, and spans 360 × progress / max degrees: 25 of 100
		// gives 90°, a quarter ring. A max of 0 or less draws no arc instead of dividing by zero.
		canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() / 6f);
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline sits a third of the text size below the middle, which roughly centres the
		// glyphs vertically.
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3, paint);
	}
}

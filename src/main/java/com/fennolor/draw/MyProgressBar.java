/*
 * Fills a rectangle from the left edge in the paint colour, which is green until setProgreesColor
 * changes it; the rest shows the view's background.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向进度条，背景为View背景色
 * 
 */
public class MyProgressBar extends View {

	private Paint paint = new Paint();
	private int max = 100;
	private int progress = 0;

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GREEN);
	}

	public void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public void setProgreesColor(int color) {
		paint.setColor(color);
		postInvalidate();
	}

	public void setProgrees(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Progress above max is clamped to a full bar, and with max 200, a progress of 50 fills a
		// quarter of the width.
		canvas.drawRect(0, 0, getWidth() * Math.min(progress, max) / (float) max, getHeight(), paint);
	}
}

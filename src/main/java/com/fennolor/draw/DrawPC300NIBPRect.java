/*
 * Draws one bar up from the bottom of the view. During a measurement its height is the cuff
 * pressure over 300; afterwards the grade picks both its colour and its height.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 血压棒图：测量中显示袖带压(0~300mmHg)，结束后按等级显示颜色和高度
 * 
 */
public class DrawPC300NIBPRect extends View {

	// 等级颜色，与血压回放图的刻度颜色一致
	private static final int[] GRADE_COLOR = { Color.rgb(176, 226, 255),
			Color.rgb(9, 175, 249), Color.rgb(255, 255, 0),
			Color.rgb(255, 211, 155), Color.rgb(222, 184, 135),
			Color.rgb(255, 0, 0) };
	private Paint paint = new Paint();
	private int value = 0;
	private boolean isResult = false;

	public DrawPC300NIBPRect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param value 袖带压，或isResult时从0起的等级
	 */
	public void setNIBP(int value, boolean isResult) {
		this.value = value;
		this.isResult = isResult;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		if (isResult) {
			// Grades are clamped to 0..5, so grade 2 fills 3/6 of the height in yellow.
			int grade = Math.max(0, Math.min(value, GRADE_COLOR.length - 1));
			paint.setColor(GRADE_COLOR[grade]);
			canvas.drawRect(0, h - h * (grade + 1f) / GRADE_COLOR.length, w, h, paint);
		} else {
			paint.setColor(Color.rgb(9, 175, 249));
			// Pressures above 300 draw full height, and 150 fills half.
			canvas.drawRect(0, h - h * Math.min(value, 300) / 300f, w, h, paint);
		}
	}
}

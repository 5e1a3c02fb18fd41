/*
 * Draws one filled circle centred in the view, its diameter the view's shorter side, in a colour
 * read from the dr_color layout attribute or later given to setColor. The constructors build a
 * single Paint through init. onSizeChanged stores the size that onDraw reads, so the circle has
 * real size only after the first layout pass.
 */
package com.fennolor.draw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.fennolor.CMIHealth.R;

/**
 * 画圆
 * 
 */
public class DrawRound extends View {

	/**
	 * base paint
	 */
	protected Paint mBasePaint;
	/**
	 * Base circle stroke width, 20dp
	 */
	protected float mBasePaintWidth;
	/**
	 * view height
	 */
	protected int mBaseHeight;
	/**
	 * view width
	 */
	protected int mBaseWidth;
	/**
	 * screen metrics
	 */
	protected DisplayMetrics metrics;

	private int targetColor = Color.BLACK;

	public DrawRound(Context context) {
		super(context);
		init(context, null);
	}

	public DrawRound(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DrawRound(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * initial the parent data
	 */
	private void init(final Context context, AttributeSet attrs) {
		TypedArray m = context.obtainStyledAttributes(attrs,
				R.styleable.DrawRound);
		// When dr_color is absent the circle stays black.
		targetColor = m.getColor(R.styleable.DrawRound_dr_color, Color.BLACK);
		// 获取屏幕尺寸
		metrics = this.getContext().getResources().getDisplayMetrics();
		// 每个圈的宽
		mBasePaintWidth = metrics.density * 20;
		// 画圆的画笔
		mBasePaint = new Paint();
		mBasePaint.setAntiAlias(true);
		mBasePaint.setStrokeWidth(mBasePaintWidth);
		mBasePaint.setColor(targetColor);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Until the first size change both values are 0, so onDraw draws a circle of radius 0.
		mBaseHeight = h;
		mBaseWidth = w;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Integer division truncates the centre and radius, e.g. a 301x200 view gives centre
		// (150,100) and radius 100.
		canvas.drawCircle(mBaseWidth / 2, mBaseHeight / 2,
				Math.min(mBaseWidth, mBaseHeight) / 2, mBasePaint);
	}

	/**
	 * Replaces whatever colour came from the layout attribute and asks for a redraw.
	 */
	public void setColor(int color) {
		targetColor = color;
		mBasePaint.setColor(targetColor);
		invalidate();
	}

}

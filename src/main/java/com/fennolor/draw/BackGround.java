/*
 * Draws a millimetre grid outward from the vertical centre so the baseline falls on a 5 mm line,
 * and optionally a calibration pulse whose height is gridHeigh millimetres times the gain. The
 * static mm/pixel converters use the display's ydpi and are shared with DrawSPOWave, which places
 * ECG samples on the same scale.
 */
package com.fennolor.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 心电/血氧波形的背景网格：小格1mm，大格5mm，定标方波高gridHeigh（1mV）乘增益
 * 
 */
public class BackGround extends View {

	/**
	 * 1mV对应的毫米数（80B的416个采样值、8位数据的114.3个采样值）
	 */
	public static float gridHeigh = 10f;
	/**
	 * Static so the converters work before any view exists; each constructor's init replaces it
	 * with the view's resources.
	 */
	private static DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

	private Paint paint;
	private float gain = 1f;
	private boolean isDrawScale = true;

	public BackGround(Context context) {
		super(context);
		init();
	}

	public BackGround(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BackGround(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		metrics = getResources().getDisplayMetrics();
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public static float fPXgetMMforY(float px) {
		return px * 25.4f / metrics.ydpi;
	}

	public static float fMMgetPxfory(float mm) {
		return mm * metrics.ydpi / 25.4f;
	}

	/**
	 * 增益，0为x1/2
	 */
	public void setGain(int gain) {
		// A gain of 0 or less maps to 0.5, and any other value is used as it is, so 2 makes the
		// pulse 20 mm high.
		this.gain = gain <= 0 ? 0.5f : gain;
		postInvalidate();
	}

	public void setDrawScale(boolean isDrawScale) {
		this.isDrawScale = isDrawScale;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		// One millimetre in pixels from ydpi, which is about 6.3 px at 160 dpi.
		float mm = fMMgetPxfory(1);
		canvas.drawColor(Color.WHITE);
		// 由中线向上下画格，保证基线落在大格线上
		for (int i = 0; i * mm <= Math.max(w, h / 2f); i++) {
			paint.setColor(i % 5 == 0 ? Color.rgb(240, 150, 150) : Color.rgb(250, 215, 215));
			// Every fifth line is darker and one density unit wide.
			paint.setStrokeWidth(i % 5 == 0 ? metrics.density : 1);
			canvas.drawLine(i * mm, 0, i * mm, h, paint);
			canvas.drawLine(0, h / 2f - i * mm, w, h / 2f - i * mm, paint);
			canvas.drawLine(0, h / 2f + i * mm, w, h / 2f + i * mm, paint);
		}
		if (!isDrawScale)
			return;
		// 定标方波：宽5mm，高为1mV乘增益
		float y0 = h / 2f, y1 = y0 - fMMgetPxfory(gridHeigh * gain), x = 2 * mm;
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(metrics.density * 1.5f);
		// Five segments: 2 mm flat, up, 5 mm across the top, down, then 2 mm out.
		float[] pts = { 0, y0, x, y0, x, y0, x, y1, x, y1, x + 5 * mm, y1,
				x + 5 * mm, y1, x + 5 * mm, y0, x + 5 * mm, y0, x + 7 * mm, y0 };
		canvas.drawLines(pts, paint);
	}
}

/*
 * Draws a shrunken overview of a whole ECG sample list, with a green frame marking the stretch the
 * main playback view is showing. setData picks a stride of samples per horizontal pixel from the
 * list size and screen width, and derives the pixels-per-sample rate used to place the frame.
 * onDraw renders the trace into an offscreen bitmap, draws it, then draws the frame starting at
 * rectStart. Touches are mapped back to sample positions and posted to the handler as
 * PLAYBACK_MSG_TH_DOWN, so setmHandler must be called before the first touch.
 */
package com.fennolor.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

/***
 * 
 * @ClassName: DataPlayBackECGThumbnail
 * @Description: 回放缩图
 */
public class DataPlayBackECGThumbnail extends View {

	protected DisplayMetrics dm;
	protected float gain = 2;
	protected int width = 0;
	private int height = 0;
	private boolean is80BMode = false;
	/**
	 * Samples per thumbnail pixel, set by setData; 4000 samples on a 1000-pixel-wide screen gives
	 * 4.
	 */
	private int extPoint = 1;
	private float scaleY = 1;
	private Paint paint;
	private List<Integer> drawData; // 画图数据
	private int rectStart = 0; // 绿框绘制的起点
	private float zoom4Thum = 0f; // 缩图上绿色框的流动速率，同曲线绘制的比率一样
	protected int[] data2draw; // 绿框框住的长度
	private Handler mHandler;
	private float preX = 0f;

	public DataPlayBackECGThumbnail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public DataPlayBackECGThumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DataPlayBackECGThumbnail(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		dm = new DisplayMetrics();
		wmManager.getDefaultDisplay().getMetrics(dm);

		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 获取控件宽高
		width = w;
		height = h;

		// scaleY is derived only here, so the mode in force at the last size change decides which
		// divisor is used.
		if (is80BMode) {
			scaleY = height / 6f / 416f;
		} else {
			scaleY = height / 6f / 114.3f;
		}

		// Only this array's length is read, as the frame width in samples: a 720-pixel view at
		// density 2 gives 360 samples, drawn 360 * zoom4Thum pixels wide.
		data2draw = new int[(int) (w / dm.density)];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawData != null) {
			Bitmap bitmap = drawBitmap();
			Matrix matrix = new Matrix();
			float scalew = ((float) width) / bitmap.getWidth();
			matrix.postScale(scalew, 1.0f); // 进行缩放
			canvas.drawBitmap(bitmap, matrix, paint);
			drawRect(canvas);
		}
	}

	/**
	 * 
	 * @Description: 设置绘制到缩图上的数据
	 */
	public void setData(List<Integer> ecgData) {
		drawData = ecgData;
		// Integer division, so the stride rounds down; resetting the frame to 0 also triggers a
		// redraw.
		extPoint = drawData.size() / dm.widthPixels;
		// Pixels per sample; with extPoint 4 this is 0.25, so rectStart 400 puts the frame's left
		// edge at x = 100.
		zoom4Thum = 1f / extPoint;
		setRectStart(0);
	}

	/**
	 * 
	 * @Description: 设置绿框起点并重绘
	 */
	public void setRectStart(int drawPost) {
		rectStart = drawPost;
		postInvalidate();
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * 
	 * @Description: 设置图的放大倍数
	 */
	public void setGain(int nGain) {
		// A gain of 0 maps to half scale, matching the "1/2" label the activity shows for it.
		gain = nGain == 0 ? 0.5f : nGain;
	}

	/**
	 * 
	 * @Description: 绘制缩图位图
	 */
	private Bitmap drawBitmap() {
		paint.setStrokeWidth(dm.density);
		paint.setColor(0xFFFFFF00);
		paint.setStyle(Paint.Style.FILL);

		Bitmap bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bit);
		canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
		// j advances one pixel per extPoint samples, and the loop stops extPoint short of the end
		// so i + extPoint stays in range; a segment touching a -1 sample is skipped, leaving a
		// gap.
		for (int i = 0, j = 0; i < drawData.size() - extPoint; i += extPoint, j++) {
			int temp1 = drawData.get(i);
			int temp2 = drawData.get(i + extPoint);
			if (temp1 != -1 && temp2 != -1) {
				canvas.drawLine(j, getY(temp1), j + 1, getY(temp2), paint);
			}
		}
		return bit;
	}

	/**
	 * 
	 * @Description: 绘制绿色的框
	 */
	private void drawRect(Canvas canvas) {
		paint.setStrokeWidth(dm.density * 2);
		paint.setColor(0xFF00FF00);
		paint.setStyle(Paint.Style.STROKE);
		// Both edges turn sample positions into pixels with zoom4Thum; the frame spans
		// data2draw.length samples from rectStart.
		canvas.drawRect(zoom4Thum * rectStart, 0, zoom4Thum * (data2draw.length + rectStart), height, paint);
	}

	/**
	 * 
	 * @Description: 映射每个点的Y坐标值
	 */
	private float getY(int data) {
		// Subtracts the mode's baseline, scales by gain and scaleY, and measures from the vertical
		// middle so larger values plot higher.
		int i = is80BMode ? (data - 2048) : (data - 128);
		return height / 2 - scaleY * (i * gain);
	}

	public void setIs80BMode(boolean is80bMode) {
		this.is80BMode = is80bMode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A move seeks only once x is at least 10 pixels from the down point, since preX is set
		// only on down; returning true keeps move events coming.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The touch x is shifted left by half the view height before it is mapped to a sample.
			mHandler.obtainMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_TH_DOWN,
					fromXgetPosition(event.getX() - height / 2), 0).sendToTarget();
			preX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - preX) >= 10) {
				mHandler.obtainMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_TH_DOWN,
						fromXgetPosition(event.getX() - height / 2), 0).sendToTarget();
			}
			break;
		}
		return true;
	}

	/**
	 * 
	 * @Description: 由X坐标映射指定点
	 */
	private int fromXgetPosition(float x) {
		// Negative x clamps to sample 0; otherwise x / zoom4Thum, so x = 100 with zoom4Thum 0.25
		// gives sample 400.
		float temp = x < 0 ? 0f : x;
		return (int) (temp / zoom4Thum);
	}
}

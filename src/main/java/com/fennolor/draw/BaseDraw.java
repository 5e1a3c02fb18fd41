/*
 * Base for views driven by their own thread: a subclass's run loop reads samples and calls
 * addData, which writes them into a ring buffer and requests a redraw. stop and pause are volatile
 * flags the loop polls, and Continue also wakes any thread waiting on this view's monitor. addData
 * needs the buffer, which exists only after onSizeChanged.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Arrays;

/**
 * 波形绘制基类：一个可由线程驱动的View
 * 
 */
public class BaseDraw extends View implements Runnable {

	protected Paint paint;
	protected DisplayMetrics dm;
	protected PathEffect cornerPathEffect = new CornerPathEffect(10);
	protected Handler mHandler;
	protected volatile boolean stop = false;
	protected volatile boolean pause = false;
	// 每个点的横向间距
	protected float stepx;
	protected int width, height;
	// 屏幕上的点，arraycnt为写入位置
	protected int[] data2draw;
	protected int arraycnt = 0;

	public BaseDraw(Context context) {
		super(context);
		init();
	}

	public BaseDraw(Context context, int width, int height) {
		super(context);
		init();
		this.width = width;
		this.height = height;
	}

	public BaseDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BaseDraw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		dm = getResources().getDisplayMetrics();
		paint = new Paint();
		paint.setAntiAlias(true);
		// One sample per dp, so a 720 px wide view at density 2 holds 360 samples.
		stepx = dm.density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// A resize discards the buffer and starts again from slot 0 with every point empty.
		data2draw = new int[(int) (w / stepx)];
		cleanWaveData();
	}

	@Override
	public void run() {
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * 写入一个点，写满后从头覆盖
	 */
	protected void addData(int data) {
		data2draw[arraycnt] = data;
		// Wraps around: with 360 slots, the point after slot 359 goes to slot 0.
		arraycnt = (arraycnt + 1) % data2draw.length;
		postInvalidate();
	}

	public void cleanWaveData() {
		arraycnt = 0;
		if (data2draw != null)
			Arrays.fill(data2draw, -1);
		postInvalidate();
	}

	public void Stop() {
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}

	public void Pause() {
		pause = true;
	}

	/**
	 * synchronized is required because notify must hold this object's monitor.
	 */
	public synchronized void Continue() {
		pause = false;
		notify();
	}

	public boolean isPause() {
		return pause;
	}
}

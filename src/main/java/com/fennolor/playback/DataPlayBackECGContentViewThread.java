/*
 * Plays back a stored list of ECG samples as a scrolling trace. The thread loop in run feeds one
 * sample every 8 ms through the inherited addData into the data2draw buffer, and onDraw turns that
 * buffer into a red path with a cursor bar at arraycnt. moveCanvas jumps straight to a position by
 * refilling the buffer, and it moves drawPost so that playback resumes after that window. Call
 * setData before samples can flow. onSizeChanged sets the vertical scaling that gethMm uses.
 */
package com.fennolor.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.fennolor.CMIHealth.R;
import com.fennolor.draw.BackGround;
import com.fennolor.draw.BaseDraw;

import java.util.List;

public class DataPlayBackECGContentViewThread extends BaseDraw {
	private List<Integer> ecgData;
	/**
	 * Index of the next sample in ecgData to feed; run advances it, moveCanvas sets it past the
	 * copied window, and Stop resets it to 0.
	 */
	private int drawPost;
	protected float gain = 2f;
	private float heightMm = 0;
	private float zoomECGforMm = 0;
	private boolean is80BMode=false;
	private boolean isRuning=false;
	public DataPlayBackECGContentViewThread(Context context) {
		super(context);
	}

	public DataPlayBackECGContentViewThread(Context context, int width,
			int height) {
		super(context, width, height);
	}

	public DataPlayBackECGContentViewThread(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public DataPlayBackECGContentViewThread(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setData(List<Integer> data) {
		ecgData = data;
	}

	public boolean isRuning(){
		return isRuning;
	}
	
	public int getDrawPost() {
		return drawPost;
	}

	/**
	 * Copies from pos until either the buffer or the list runs out; e.g. a 500-slot buffer, an
	 * 800-sample list and pos 600 copy 200 samples, leave drawPost at 800 and keep the remaining
	 * slots cleared.
	 */
	public void moveCanvas(int pos) {
		cleanWaveData();
		int j = pos;
		for (int i = 0; i < data2draw.length && j < ecgData.size(); i++, j++) {
			data2draw[i] = ecgData.get(j);
		}
		drawPost = j;
		// Reports the requested position to the handler as message 3, arg1 = pos.
		mHandler.obtainMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_SCREEN, pos, 0).sendToTarget();
		postInvalidate();
	}

	public void setGain(int nGain) {
		// A gain of 0 is replaced by 0.5, so the trace is never multiplied to a flat line.
		if (nGain != 0)
			gain = nGain;
		else
			gain = 0.5f;
	}

	@Override
	public void Stop() {
		super.Stop();
		drawPost = 0;
		cleanWaveData();
		// A thread paused in wait() is woken, so that it sees stop and ends.
		if (pause)
			synchronized (this) {
				notifyAll();
			}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The scale factor depends on is80BMode at this moment, so setIs80BMode must be called
		// before the size is set for it to take effect.
		heightMm = BackGround.fPXgetMMforY(h);
		if(is80BMode)
			zoomECGforMm = BackGround.gridHeigh / 416f;
		else
			zoomECGforMm = BackGround.gridHeigh / 114.3f;
	}
	
	@Override
	public void run() {
		super.run();
		drawPost=0;
		isRuning=false;
		// The lock is held for the whole loop so the wait() below is legal; while paused the
		// thread blocks until notified.
		synchronized (this) {
			while (!stop) {
				isRuning=true;
				if (pause) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// With no data or buffer yet, polls every 10 ms instead of ending the thread.
				if (ecgData == null || data2draw == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} else if (drawPost >= ecgData.size())
					break;
				addData(ecgData.get(drawPost++));
				// When the buffer's write index reaches its last slot, message 3 is sent with
				// drawPost + 1.
				if (arraycnt == data2draw.length - 1)
					mHandler.obtainMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_SCREEN, drawPost + 1, 0)
							.sendToTarget();
				try {
					Thread.sleep(8);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isRuning=false;
			// Message 1 goes out only when every sample was consumed, not when stop ended the
			// loop.
			if(drawPost==ecgData.size())
				mHandler.sendEmptyMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_DRAWOVER);
		}
	}


	public void goOn() {
		pause = false;
		stop = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setPathEffect(this.cornerPathEffect);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(dm.density);
		Path path = new Path();
		path.moveTo(0f, gethPx(data2draw[0]));
		for (int i = 0; i < data2draw.length; i++) {
			path.lineTo(i * stepx, gethPx(data2draw[i]));
		}
		canvas.drawPath(path, paint);
		paint.setColor(getResources().getColor(R.color.wavebackground));
		paint.setStrokeWidth(dm.density * 3f);
		// The cursor is a thick line in the background colour at the write position, which
		// separates new samples from old ones.
		canvas.drawLine(stepx * arraycnt, 0, stepx * arraycnt, height, paint);
	}

	private float gethPx(int data) {
		return BackGround.fMMgetPxfory(gethMm(data));
	}

	/**
	 * Removes the fixed baseline for the mode, then scales around mid-height; e.g. not in 80B mode
	 * with data 138 and gain 2 gives 10*2 = 20 units, times zoomECGforMm, above the centre line,
	 * since y grows downward.
	 */
	protected float gethMm(int data) {
		if(is80BMode){
			data-=2048;
		}else
			data -= 128;
		return heightMm / 2 - zoomECGforMm * (data
				* gain);
	}

	/**
	 * 设置是否为80B模式
	 * @param is80bMode
	 */
	public void setIs80BMode(boolean is80bMode) {
		is80BMode = is80bMode;
	}
}

/*
 * Every 20 ms the run loop moves all points of the shared DRAWDATA list into the ring buffer under
 * the list's lock and clears the list. For each flagged point it sends MSG_DATA_PULSE to the
 * handler. onDraw draws the buffer as one path, leaving gaps at empty points and just after the
 * write position, and getY maps each value to a height by mode.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.fennolor.CMIHealth.R;
import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

import java.util.List;

/**
 * 实时波形：取走StaticReceive.DRAWDATA中的点扫描绘制，遇到脉搏标记发527
 * 
 */
public class DrawSPOWave extends BaseDraw {

	protected boolean isECGMode = false;
	protected float gain = 1f;
	private String msg = "";

	public DrawSPOWave(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 在波形上显示提示文字，""清除
	 */
	public void drawMsg(String msg) {
		this.msg = msg;
		postInvalidate();
	}

	public void setECGMode(boolean isECGMode) {
		this.isECGMode = isECGMode;
	}

	@Override
	public void run() {
		List<BaseDate.Wave> list = StaticReceive.DRAWDATA;
		while (!stop) {
			// The buffer is null until the first layout, and points wait in the list until then.
			if (!pause && data2draw != null) {
				try {
					synchronized (list) {
						for (BaseDate.Wave w : list) {
							addData(w.data);
							if (w.flag == 1 && mHandler != null)
								mHandler.sendEmptyMessage(StaticReceive.MSG_DATA_PULSE);
						}
						list.clear();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] d = data2draw;
		if (d != null) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(cornerPathEffect);
			paint.setStrokeWidth(dm.density * 1.5f);
			paint.setColor(isECGMode ? Color.RED : getResources().getColor(R.color.data_spo2));
			Path path = new Path();
			boolean gap = true;
			// 空点(-1)和写入位置后的几个点不画，形成扫描缺口
			for (int i = 0; i < d.length; i++) {
				// (i - arraycnt + length) % length is how far slot i lies past the write slot, so
				// with arraycnt 100, slots 100 to 104 stay blank.
				if (d[i] < 0 || (i - arraycnt + d.length) % d.length < 5) {
					gap = true;
				} else if (gap) {
					path.moveTo(i * stepx, getY(d[i]));
					gap = false;
				} else
					path.lineTo(i * stepx, getY(d[i]));
			}
			canvas.drawPath(path, paint);
		}
		if (msg != null && !msg.equals("")) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);
			paint.setTextSize(16 * dm.density);
			canvas.drawText(msg, 10 * dm.density, 20 * dm.density, paint);
		}
	}

	/**
	 * 血氧波形0~127占满高度；心电按1mV对应gridHeigh毫米，12位基线2048（416/mV），8位基线128（114.3/mV）
	 */
	private float getY(int data) {
		if (!isECGMode)
			return height - data * height / 128f;
		// Values above 255 are treated as 12-bit samples.
		boolean is12Bit = data > 255;
		float mv = (data - (is12Bit ? 2048 : 128)) / (is12Bit ? 416f : 114.3f);
		// At 12 bits, 2464 is (2464-2048)/416 = 1 mV, drawn 10 mm (gridHeigh) above the centre at
		// gain 1.
		return height / 2f - BackGround.fMMgetPxfory(BackGround.gridHeigh * mv * gain);
	}
}

/*
 * Every 20 ms the run loop takes only the newest point of the shared SPOWAVE list, clears the list
 * and redraws, so the bar follows the latest wave value.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.fennolor.CMIHealth.R;
import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

import java.util.List;

/**
 * 血氧脉搏强度棒图：取走StaticReceive.SPOWAVE中的点，棒高随波形值(0~127)变化
 * 
 */
public class DrawPC300SPO2Rect extends BaseDraw {

	private int value = 0;

	public DrawPC300SPO2Rect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clean() {
		value = 0;
		postInvalidate();
	}

	@Override
	public void run() {
		List<BaseDate.Wave> list = StaticReceive.SPOWAVE;
		while (!stop) {
			if (!pause) {
				try {
					synchronized (list) {
						// Every other point in the list is dropped; only the last one sets the
						// bar.
						if (!list.isEmpty()) {
							value = list.get(list.size() - 1).data;
							list.clear();
							postInvalidate();
						}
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
		paint.setColor(getResources().getColor(R.color.data_spo2));
		// A value of 127 fills the full height and 0 draws nothing; width and height come from
		// onSizeChanged.
		canvas.drawRect(0, height - value * height / 127f, width, height, paint);
	}
}

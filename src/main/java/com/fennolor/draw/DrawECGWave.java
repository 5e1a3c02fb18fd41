/*
 * Same sweep as DrawSPOWave, switched to ECG scaling, where the gain also scales the drawn trace.
 */
package com.fennolor.draw;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PC-80B实时心电波形（12位，基线2048）
 * 
 */
public class DrawECGWave extends DrawSPOWave {

	public DrawECGWave(Context context, AttributeSet attrs) {
		super(context, attrs);
		isECGMode = true;
	}

	/**
	 * 增益，0为x1/2
	 */
	public void setGain(int gain) {
		this.gain = gain <= 0 ? 0.5f : gain;
		postInvalidate();
	}
}

/*
 * Open state lives in one flag: open and close both go through setOpen, which lays out again and
 * tells the listener only when the state really changes, and onLayout reads the flag to place the
 * content. While the menu is open, touches to the right of the content's left edge are intercepted
 * unless the listener refuses them, and a finger lifted there closes the menu.
 */
package com.fennolor.CMIHealth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slide menu: the first child is the menu, laid at the left; the second is the content, which
 * moves right by the menu's width while the menu is open. A tap on the moved content closes it.
 */
public class LeftSliderLayout extends ViewGroup
{
	public interface OnLeftSliderLayoutStateListener
	{
		void OnLeftSliderLayoutStateChanged(boolean isOpen);
		boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev);
	}

	private OnLeftSliderLayoutStateListener listener;
	private boolean open = false;

	public LeftSliderLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnLeftSliderLayoutListener(OnLeftSliderLayoutStateListener l)
	{
		listener = l;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void open()
	{
		setOpen(true);
	}

	public void close()
	{
		setOpen(false);
	}

	private void setOpen(boolean isOpen)
	{
		// Returning here means repeated open or close calls neither lay out again nor reach the
		// listener.
		if (open == isOpen)
			return;
		open = isOpen;
		requestLayout();
		if (listener != null)
			listener.OnLeftSliderLayoutStateChanged(open);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Needs at least two children: index 0 is placed as the menu and index 1 as the content.
		View menu = getChildAt(0);
		View content = getChildAt(1);
		int menuWidth = menu.getMeasuredWidth();
		menu.layout(0, 0, menuWidth, b - t);
		// The content keeps the layout's full width, so when open its right part runs past the
		// edge: a 320 px layout with an 80 px menu places it at 80..400.
		int x = open ? menuWidth : 0;
		content.layout(x, 0, x + r - l, b - t);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Intercepts only while open, and only touches whose x lies on the shifted content; a
		// listener, if set, can still refuse.
		return open && ev.getX() > getChildAt(1).getLeft()
				&& (listener == null || listener.OnLeftSliderLayoutInterceptTouch(ev));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (open && ev.getAction() == MotionEvent.ACTION_UP)
			close();
		// Returning open consumes the down event while open, so the later up reaches this method;
		// after close it returns false.
		return open;
	}
}

package com.fennolor.base;

import android.os.Handler;

/**
 * Base for worker threads: subclasses poll stop and pause and send results through mHandler, and
 * Continue wakes a thread that waits on this object while paused.
 */
public class BaseThread extends Thread
{
	protected Handler mHandler;
	protected boolean stop = false;
	protected boolean pause = false;
	
	/**
	 * stop thread
	 */
	public void Stop()
	{
		stop = true;
	}
	
	/**
	 * pause thread
	 */
	public void Pause()
	{
		pause = true;
	}
	
	/**
	 * continue thread
	 */
	public synchronized void Continue() 
	{
		pause = false;
		notify();
	}
	
	/**
	 * set handler
	 * @param _handler:the handler for the thread
	 */
	public void setHandler(Handler _handler)
	{
		mHandler = _handler;
	}
}

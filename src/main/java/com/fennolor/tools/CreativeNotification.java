/*
 * Builds and posts status-bar notifications whose layout is a RemoteViews, with either a progress
 * bar and text or text alone. Each create call replaces the one held Notification and returns the
 * next value of a per-instance counter. Callers pass that number back as the manager id for
 * startNotification, UpdateNotification and the cancel methods. A create call must come before
 * startNotification or UpdateNotification, because both use the held notification, so an update
 * always goes to the most recently built one.
 */
package com.fennolor.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * my notification 
 * 
 *
 */
public class CreativeNotification 
{
	private Context context;
	
	private NotificationManager notiManager; 
	private Notification notification;

	/**
	 * Starts at 0, so the first id handed out is 1.
	 */
	private int notificationID = 0;

	/**
	 * Saved by createProNotification so that UpdateNotification can redraw the same progress bar
	 * with the same maximum.
	 */
	private int proviewid;
	private int proMax;
	
	public CreativeNotification(Context con)
	{
		this.context = con;
		notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
	}
	
	/**
	 * 创建下载的notification通知
	 * 
	 * @param layoutID:进度条布局的id
	 * @param proID:progressBar的id
	 * @param proMax:progressBar的最大值
	 * @param tvID:显示文本的控件的id
	 * @param tvMsg:文本信息
	 * @param msg:第一次信息提示
	 * @param iconID:显示notification的图标
	 * @param intent:显示进度的intent  如果intent为空，则通知无事件 
	 * @return
	 */
	public int createProNotification(int layoutID,int proID,int proMax,int tvID,String tvMsg,String msg,int iconID,Intent intent)
	{
		proviewid = proID;
		this.proMax = proMax;
		notification = new Notification();
		
		notification.icon = iconID;
		notification.tickerText = msg;
		notification.when = System.currentTimeMillis();
		// FLAG_NO_CLEAR stops the clear-all action from removing it; cancelNotification or
		// cancelNotificationall removes it.
		notification.flags = Notification.FLAG_NO_CLEAR;
		
		// 设置RemoteViews到Notification
		notification.contentView = new RemoteViews(context.getPackageName(), layoutID);
		
		//设置进度条
		notification.contentView.setProgressBar(proID, proMax, 0, false); 
		/**
		 * 设置文本显示
		 */
		notification.contentView.setTextViewText(tvID, tvMsg);

		// With no intent, no content intent is set, so tapping does nothing; all such
		// PendingIntents share request code 4369, and FLAG_UPDATE_CURRENT refreshes the extras of
		// a matching one.
		if(intent != null)
		{
			// 设置通知的点击跳转
			PendingIntent pi = PendingIntent.getActivity(context, 4369, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pi;
		}
		
		// Incremented before it is returned; the id is only used once startNotification posts the
		// notification.
		notificationID += 1;
		return notificationID;
	}
	
	/**
	 * 创建文本型的notification通知
	 * 
	 * @param layoutID:显示文本的布局的id
	 * @param tvID:显示文本的控件的id
	 * @param tvMsg:文本信息
	 * @param msg:第一次信息提示
	 * @param iconID:显示notification的图标
	 * @param intent:显示进度的intent 如果intent为空，则通知无事件 
	 * @return
	 */
	public int createTextNotification(int layoutID,int tvID,String tvMsg,String msg,int iconID,Intent intent)
	{
		notification = new Notification();
		
		notification.icon = iconID;
		notification.tickerText = msg;
		notification.when = System.currentTimeMillis();
		notification.flags = Notification.FLAG_NO_CLEAR;
		
		// 设置RemoteViews到Notification
		notification.contentView = new RemoteViews(context.getPackageName(), layoutID);
		/**
		 * 设置文本显示
		 */
		notification.contentView.setTextViewText(tvID, tvMsg);
		
		if(intent != null)
		{
			// 设置通知的点击跳转
			PendingIntent pi = PendingIntent.getActivity(context, 4369, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pi;
		}
		
		notificationID += 1;
		return notificationID;
	}
	
	/**
	 * 显示notification
	 * @param notificationID：notification的id
	 */
	public void startNotification(int notificationID)
	{
		notiManager.notify(notificationID, notification);
	}
	
	/**
	 * 更新notification
	 * @param notificationID:notification的ID
	 * @param proVal:当前的进度值
	 */
	public void UpdateNotification(int notificationID,int proVal)
	{
		// Redraws the progress on the held views and posts the whole notification again under the
		// id; for example, proMax 100 with proVal 40 shows 40 percent.
		notification.contentView.setProgressBar(proviewid, proMax,proVal , false);
		notiManager.notify(notificationID, notification);
	}
	
	/**
	 * 取消通知
	 * @param notificationID:notification的ID
	 */
	public void cancelNotification(int notificationID)
	{
		notiManager.cancel(notificationID);
	}
	
	/**
	 * 取消所有通知
	 */
	public void cancelNotificationall()
	{
		notiManager.cancelAll();
	}
}

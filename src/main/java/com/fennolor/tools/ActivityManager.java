package com.fennolor.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open screens, so they can all be closed at once.
 */
public class ActivityManager
{
	private static ActivityManager instance;
	private List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ActivityManager getInstance()
	{
		if(instance == null)
			instance = new ActivityManager();
		return instance;
	}

	public void pushActivity(Activity activity)
	{
		activities.add(activity);
	}

	/**
	 * finishes every kept screen and forgets them
	 */
	public void popAllActivity()
	{
		for(Activity activity : activities)
		{
			if(!activity.isFinishing())
				activity.finish();
		}
		activities.clear();
	}
}

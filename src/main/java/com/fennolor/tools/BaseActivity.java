package com.fennolor.tools;

import android.app.Activity;

/**
 * Base of the app's screens: a plain Activity (StartUserLog uses a layout id as a request code,
 * which FragmentActivity refuses).
 */
public class BaseActivity extends Activity
{
}

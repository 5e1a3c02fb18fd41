/*
 * Shows the signed-in user's name and avatar from MainActivity.userInfo and sends taps to profile
 * editing or the backup screen; on logout it broadcasts a userexit intent and closes. The widgets
 * are looked up and filled in onResume rather than onCreate, so edits made elsewhere show on
 * return.
 */
package com.fennolor.CMIHealth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.tools.BaseActivity;

/**
 * 用户中心
 */

public class UserCenter extends BaseActivity {
	private TextView tvUserName;
	private ImageView imgUserHead;
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stays null for back and logout, so only the two navigation cases start an activity.
			Intent i = null;
			switch (v.getId()) {
			case R.id.title_back:
				UserCenter.this.finish();
				break;
			case R.id.usercenter_modif:
				i = new Intent();
				i.setClass(UserCenter.this, UserInfomationChange.class);
				break;
			case R.id.usercenter_back:
				i = new Intent();
				i.setClass(UserCenter.this, UserBackUps.class);
				break;
			case R.id.usercenter_exit:
				sendBroadcast(new Intent("userexit"));
				System.out.println("startactivity");
				UserCenter.this.finish();
				break;
			}
			if (i != null) {
				startActivity(i);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter);
	}

	private void intiWidget() {
		findViewById(R.id.title_more).setVisibility(View.INVISIBLE);;
		((TextView) findViewById(R.id.title_title)).setText(R.string.usercentre_title);;
		findViewById(R.id.title_back).setOnClickListener(myOnClickListener);
		tvUserName = (TextView) findViewById(R.id.usercenter_username);
		imgUserHead = (ImageView) findViewById(R.id.usercenter_userhead);
		findViewById(R.id.usercenter_modif).setOnClickListener(
				myOnClickListener);
		findViewById(R.id.usercenter_data).setOnClickListener(myOnClickListener);
		findViewById(R.id.usercenter_opinion).setOnClickListener(
				myOnClickListener);
		findViewById(R.id.usercenter_exit).setOnClickListener(myOnClickListener);
		findViewById(R.id.usercenter_back).setOnClickListener(myOnClickListener);
		// The name is set only when userInfo exists, and the avatar only when a head bitmap is
		// available; otherwise the layout's defaults remain.
		if (MainActivity.userInfo != null) {
			tvUserName.setText(MainActivity.userInfo.username);
			if (MainActivity.userInfo.getUserHead() != null) {
				imgUserHead.setImageBitmap(MainActivity.userInfo.getUserHead());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		intiWidget();
	}
}

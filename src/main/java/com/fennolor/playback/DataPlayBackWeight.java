/*
 * Shows the current user's saved weight records as a list, with each record's change from the next
 * one, and lets the user check rows and delete them. Loading and deletion run on background
 * threads that report through mHandler, which does all view work on the UI thread. STARTINIT or
 * DEL_START shows the spinner, ENDINIT installs a fresh MyAdapter over showListData, DEL_END
 * reloads, and the bare code 4 ends the activity with a toast. Row positions in the adapter match
 * indexes in weightList, and this is how checked rows map back to record ids for deletion.
 */
package com.fennolor.playback;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.R;
import com.fennolor.CMIHealth.WeightActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.tools.AnimationFactory;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.MyDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataPlayBackWeight extends BaseActivity {
	private SQLManager sqlManager;
	private List<BaseData.WEIGHT> weightList;
	private List<Map<String, String>> showListData = new ArrayList<Map<String, String>>();
	private MyAdapter adapter;
	
	private TextView tvTitleDValue;
	private ImageView titleBack,titleMore;
	private ListView listView;
	private ProgressBar progressBar;
	
	private boolean isDelMode = false;
	private SettingEdit setEdit;
	/**
	 * Read once in onCreate. When false, every weight and difference is converted with
	 * WeightActivity.fromKg2Lb and labelled lb.
	 */
	private boolean weightUnitIsKg = true;//KG or LB
	/**
	 * Message codes for mHandler. The handler and getData also use the bare value 4, which
	 * means no records.
	 */
	private static final int DATA_MSG_STARTINIT = 0;
	private static final int DATA_MSG_ENDINIT = 1;
	private static final int DATA_MSG_DEL_START = 2;
	private static final int DATA_MSG_DEL_END = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback_weigh);
		
		//Init var
		sqlManager = SQLManager.getSQLManger(this);
		setEdit = SettingEdit.getSharedPre(this);
		weightUnitIsKg = setEdit.getWeightUnit();
		
		//Init view
		progressBar = (ProgressBar) findViewById(R.id.playback_weight_progressBar);
		listView = (ListView) findViewById(R.id.playback_weight_listview);
		tvTitleDValue = (TextView) findViewById(R.id.playback_weight_title_dvalue);
		((TextView)findViewById(R.id.title_title))
				.setText(R.string.playback_weight_title);
		titleBack = (ImageView) findViewById(R.id.title_back);
		titleMore = (ImageView) findViewById(R.id.title_more);
		titleBack.setOnClickListener(myOnClickListener);
		titleMore.setOnClickListener(myOnClickListener);
		titleMore.setImageResource(R.drawable.abc_ic_del);
		// listview animation
		listView.setLayoutAnimation(new LayoutAnimationController(
				AnimationFactory.RightIn(0)));
		
		initData();
	}
	
	/**
	 * Switches between browsing and delete mode. In delete mode the back icon becomes a confirm
	 * mark that opens the delete dialog, and the right icon toggles select-all. The call does
	 * nothing until ENDINIT has created the adapter, since every later step goes through it.
	 */
	private void setDelMode(boolean delMode){
		if (adapter == null) {// 数据未加载完
			return;
		}
		isDelMode = delMode;
		adapter.setSelectMode(isDelMode);
		if (!isDelMode) {
			titleMore.setImageResource(R.drawable.abc_ic_del);
			titleBack.setImageResource(R.drawable.bt_title_back);
		}else {
			titleMore.setImageResource(R.drawable.abc_ic_menu_selectall_mtrl_alpha);
			titleBack.setImageResource(R.drawable.abc_ic_yes);
		}
		listView.startLayoutAnimation();
		adapter.notifyDataSetChanged();
	}

	//返回键判断   
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in delete mode clears all checks and leaves delete mode instead of closing the
		// activity.
		if (keyCode==KeyEvent.KEYCODE_BACK&&isDelMode) {
			adapter.selectAll(false);
			setDelMode(false);
			return true;
		}else {
			return super.onKeyDown(keyCode, event);		
		}
	}
	
	private void showDelDataDialog(){
		MyDialog dialog = new MyDialog(DataPlayBackWeight.this,R.style.Theme_dialog);
		dialog.setTitle(R.string.data_deldata);
		String msg = getResources().getString(R.string.data_dialog_msg);
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.const_submit,
				new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// delData must run before selectAll(false). It copies the checked positions into a
				// new list first, so clearing the flags afterwards doesn't touch what the worker
				// thread deletes.
				delData();
				setDelMode(false);//初始模式
				adapter.selectAll(false);
			}
		});
		dialog.setNegativeButton(R.string.const_cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDelMode(false);//初始模式
				adapter.selectAll(false);
			}
		});
		dialog.createDialog().show();
	}
	
	/**
	 * Deletes each checked record by the id at the same index in weightList, then DEL_END makes
	 * the handler reload through initData. The indexes stay valid because weightList isn't
	 * replaced until that reload.
	 */
	private void delData(){
		final List<Integer> delList = adapter.getChecked();
		new Thread(){
			@Override
			public void run() {
				super.run();
				mHandler.sendEmptyMessage(DATA_MSG_DEL_START);
				for (int i = 0; i < delList.size(); i++) {
					sqlManager.delWEIGHTbyID(weightList.get(delList.get(i)).id);
				}
				mHandler.sendEmptyMessage(DATA_MSG_DEL_END);
			}}.start();
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				if (!isDelMode) {
					finish();
				}else {
					showDelDataDialog();
				}
				break;
			case R.id.title_more:
				if (!isDelMode) {
					setDelMode(true);
				}else {
					// In delete mode the right icon flips between all rows checked and none
					// checked.
					adapter.selectAll(!adapter.isSelectAll() );
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs getData off the UI thread. ENDINIT is sent only when records were found; otherwise
	 * getData has already sent code 4.
	 */
	private void initData(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				mHandler.sendEmptyMessage(DATA_MSG_STARTINIT);
				if (getData()) {
					mHandler.sendEmptyMessage(DATA_MSG_ENDINIT);
				}
			}}.start();
	}
	
	
	/**
	 * Builds a new showListData with one map per record, using the keys TIME, WEIGHT and DVALUE;
	 * the list the shown adapter holds is left alone until ENDINIT replaces the adapter on the UI
	 * thread. Requires MainActivity.userInfo to be set.
	 */
	private boolean getData(){
		if (weightList != null) {	
			weightList.clear();
			weightList = null;
		}
		showListData = new ArrayList<Map<String, String>>();
		weightList = sqlManager.getWeightData(MainActivity.userInfo.username);
		
		if (weightList != null && !weightList.isEmpty()) {
			
			Map<String, String> item;
			// Every record except the last gets the difference between its weight and the next
			// record's weight, both in the chosen unit. For example, kg weights 70.5 then 70.2
			// give a difference that getFloatHALF_UP rounds near 0.3, shown as "+0.3 Kg".
			for (int i = 0; i < weightList.size() - 1; i++) {
				BaseData.WEIGHT w = weightList.get(i);
				float mw = Float.valueOf(w.WEIGHT);
				float weight = Float.valueOf(weightList.get(i+1).WEIGHT);
				if (! weightUnitIsKg) {
					mw = WeightActivity.fromKg2Lb(mw);
				}
				if (! weightUnitIsKg) {
					weight = WeightActivity.fromKg2Lb(weight);
				}
				item = new HashMap<String, String>();
				item.put("TIME", w.TIME);
				if (weightUnitIsKg) {
					item.put("WEIGHT", w.WEIGHT+" Kg");
				}else {
					item.put("WEIGHT", WeightActivity.fromKg2Lb(Float.valueOf(w.WEIGHT))+" lb");
				}
				System.out.println("item:"+mw+" "+weight);
				float dvalue = BaseData.getFloatHALF_UP(mw-weight);
				String value ;
				// Only positive differences get an explicit plus sign, because negatives already
				// carry their minus. MyAdapter colours rows by these signs.
				if (dvalue > 0) {			
					value = "+"+dvalue;
				}else {
					value = dvalue+"";
				}
				
				// Keeps at most one digit after the decimal point by cutting, not rounding, so
				// "-0.75" becomes "-0.7".
				if (value.split("\\.")[1].length() > 1) {
					value = value.split("\\.")[0]+"."+value.split("\\.")[1].substring(0, 1);
				}
				
				if (weightUnitIsKg) {
					item.put("DVALUE", value + " Kg");
				}else {
					item.put("DVALUE", value + " lb");
				}
				
				showListData.add(item);
			}
			// The last record has no following record to compare with, so its difference is fixed
			// at 0.0, which MyAdapter shows as blank.
			item = new HashMap<>();
			item.put("TIME", weightList.get(weightList.size() - 1).TIME);
			if (weightUnitIsKg) {
				item.put("WEIGHT",
						weightList.get(weightList.size() - 1).WEIGHT + " Kg");
			} else {
				item.put("WEIGHT",
						WeightActivity.fromKg2Lb(Float
								.valueOf(weightList.get(weightList.size() - 1).WEIGHT))
								+ " lb");
			}
			
			if (weightUnitIsKg) {
				item.put("DVALUE", "0.0"+" Kg");
			}else {
				item.put("DVALUE", "0.0"+" lb");
			}
			showListData.add(item);				
			return true;
		}else {
			// Code 4 makes the handler show a no-data toast and finish. This also happens when a
			// delete removes every record, because the reload then finds nothing.
			mHandler.sendEmptyMessage(4);
			return false;
		}		
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DATA_MSG_STARTINIT://update start
			case DATA_MSG_DEL_START://start del
				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				break;
			case DATA_MSG_ENDINIT://update end
				// A new adapter is built for each load, so its checked flags and view cache start
				// empty and match the new list size.
				adapter = null;
				adapter = new MyAdapter(getApplicationContext(), showListData);
				listView.setAdapter(adapter);

				progressBar.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.startLayoutAnimation();
				adapter.notifyDataSetChanged();
				// The header shows the weight at index 0 and its difference from index 1, worked
				// out the same way as the rows. With a single record the header is hidden.
				if (weightList.size() > 1) {
					float first = Float.valueOf(weightList.get(0).WEIGHT);
					float second = Float.valueOf(weightList.get(1).WEIGHT);
					if (!weightUnitIsKg) {
						first = WeightActivity.fromKg2Lb(first);
					}
					if (!weightUnitIsKg) {
						second = WeightActivity.fromKg2Lb(second);
					}
					System.out.println(first+" "+second);
					float dvalue = BaseData.getFloatHALF_UP(first - second);
					tvTitleDValue.setVisibility(View.VISIBLE);				
					tvTitleDValue.setText(getString(R.string.playback_weight_listtitle_1)+first+"\n"+getString(R.string.playback_weight_listtitle_2)+dvalue);
				}else {
					tvTitleDValue.setVisibility(View.GONE);
				}
				break;
			case DATA_MSG_DEL_END://del end
				initData();
				break;
			case 4://no data			
				Toast.makeText(getApplicationContext(),	R.string.playback_nodata, Toast.LENGTH_SHORT).show();
				finish();
				break;			
			default:
				break;
			}
		}
	};
}

/*
 * Backs the weight history list. Each row shows the date, time, weight and a coloured change from
 * the maps built by DataPlayBackWeight, plus a checkbox in select mode. Check states live in
 * hasChecked, indexed by row position. Rows are not recycled: each position's view is built once
 * and cached. setSelectMode, selectAll and counterselect empty that cache, so the next
 * notifyDataSetChanged rebuilds every row with the current mode and checks.
 */
package com.fennolor.playback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennolor.CMIHealth.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, String>> listData;
	/**
	 * Holds one flag per row, sized once from the list, so the list must not change size while
	 * this adapter is in use.
	 */
	private boolean[] hasChecked;
	private boolean selectAll = false;
	private boolean selectMode = false;
	/**
	 * Date of the last row built, so a following row with the same date hides its date label. It
	 * is cleared along with the cache, so a rebuild starts by showing the date.
	 */
	private String preTime = "";
	
	public MyAdapter(Context context,List<Map<String, String>> li){
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		listData = li;
		hasChecked = new boolean[listData.size()];
		if (viewList != null) {
			viewList.clear();
			viewList = null;
		}
		viewList = new ArrayList<View>();
		if (posList != null) {
			posList.clear();
			posList = null;
		}
		posList = new ArrayList<Integer>();
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sets every flag, then empties the view cache so the rebuilt rows show the new checkbox
	 * states.
	 */
	public void selectAll(boolean selectall){
		selectAll = selectall;
		for (int i = 0; i < hasChecked.length; i++) {
			hasChecked[i] = selectall;
		}
		setSelectMode(selectMode);
		notifyDataSetChanged();
	}
	
	public void counterselect(){
		for (int i = 0; i < hasChecked.length; i++) {
			hasChecked[i] = (!hasChecked[i]);
		}
		setSelectMode(selectMode);
		notifyDataSetChanged();
	}
	
	/**
	 * Toggles the flag without notifying, since the tapped CheckBox has already changed its own
	 * checked state.
	 */
	private void selectItem(int position){
		hasChecked[position] = (!hasChecked[position]);
	}
	
	public boolean hasChecked(int checkedID){
		return hasChecked[checkedID];
	}
	
	public List<Integer> getChecked(){
		List<Integer> arry = new ArrayList<Integer>();
		for (int i = 0; i < hasChecked.length; i++) {
			if (hasChecked(i)) {
				arry.add(i);
			}
		}
		return arry;
	}
	
	public int getcheckedcnt(){
		int cnt = 0;
		for (int i = 0; i < hasChecked.length; i++) {
			if (hasChecked(i)) {
				cnt++;
			}
		}
		return cnt;
	}

	public boolean isSelectAll() {
		return selectAll;
	}

	public void setSelectAll(boolean isSelectAll) {
		this.selectAll = isSelectAll;
	}

	public boolean isSelectMode() {
		return selectMode;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		preTime = "";
		if (posList != null) {
			posList.clear();
		}
		if (viewList != null) {
			viewList.clear();
		}
	}

	private List<View> viewList;
	private List<Integer> posList;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
 	
		// A position built before gets its cached view back. convertView is ignored, so each row
		// keeps its own views and checkbox.
		if (!posList.contains(position)) {
			Holder holder;
			posList.add(position);
			holder = new Holder();
			convertView = inflater.inflate(R.layout.playback_weight_item,null);
			holder.tv_Data = (TextView) convertView.findViewById(R.id.playback_weight_item_tv_data);
			holder.tv_Time = (TextView) convertView.findViewById(R.id.playback_weight_item_tv_time);
			holder.tv_Weight = (TextView) convertView.findViewById(R.id.playback_weight_item_tv_weight);
			holder.tv_Dvalue = (TextView) convertView.findViewById(R.id.playback_weight_item_tv_dvalue);
			holder.cb_select = (CheckBox) convertView.findViewById(R.id.playback_weight_item_cb_select);
			
			String time = listData.get(position).get("TIME").trim();
			// TIME needs at least 11 characters. Characters 0 to 9 become the date label and
			// everything from index 11 on becomes the time, skipping the separator at index 10.
			String data = time.substring(0, 10);
			String t = time.substring(11);
			
			if(data.equals(preTime)){
				holder.tv_Data.setVisibility(View.GONE);
			}else{
				holder.tv_Data.setVisibility(View.VISIBLE);
				holder.tv_Data.setText(data);
				preTime = data;
			}
			holder.tv_Time.setText(t);
			holder.tv_Weight.setText(listData.get(position).get("WEIGHT"));
			String dValue = listData.get(position).get("DVALUE");
			// The sign picks the colour: "+0.3 Kg" is red and "-0.3 Kg" is green. Anything else,
			// such as the last row's "0.0 Kg", is black with its text cleared.
			if (dValue.contains("+")) {
				holder.tv_Dvalue.setTextColor(0xFFFF0000);
			}else if (dValue.contains("-")) {
				holder.tv_Dvalue.setTextColor(0xFF00ff00);
			}else {
				holder.tv_Dvalue.setTextColor(0xFF000000);
				dValue = "";
			}
			holder.tv_Dvalue.setText(dValue);
			
			if (selectMode) {		
				holder.cb_select.setVisibility(View.VISIBLE);
				holder.cb_select.setChecked(hasChecked(position));
				final int selectID = position;
				holder.cb_select.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						selectItem(selectID);
					}
				});
			}else {
				holder.cb_select.setVisibility(View.GONE);
			}
			viewList.add(convertView);
		} else {
			// views are cached in the order they were first built, parallel to posList
			convertView = viewList.get(posList.indexOf(position));
		}
		return convertView;
	}
	
	public final class Holder {
		public TextView tv_Data;
		public TextView tv_Time;
		public TextView tv_Weight;
		public TextView tv_Dvalue;
		public CheckBox cb_select;
	}
}

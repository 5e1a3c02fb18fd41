/*
 * Supplies image tiles for a grid from maps that may hold "bg" and "icon" drawable ids and a
 * "name". Every tile starts focused. setItemFocus turns a tile's background gray, or back to its
 * own, and redraws the grid.
 */
package com.fennolor.playback;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fennolor.CMIHealth.R;

import java.util.HashMap;
import java.util.List;

public class GridViewItemAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> data;
	private Context context;
	public final int ADAPTER_ITEM_ONCLICK= 16;//adapter的item点击事件	
	private LayoutInflater inflater;
	/**
	 * Holds one flag per item, all true, sized from the list at construction. Positions passed to
	 * setItemFocus or getView must stay below that size.
	 */
	private boolean[] focusPosition;
	private Handler mHandler;
	public GridViewItemAdapter(List<HashMap<String, Object>> data, Context context) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(this.context);	
		//初始all is true
		focusPosition = new boolean[this.data.size()];
		for (int i = 0; i < data.size(); i++) {
			focusPosition[i] = true;
		}
	}

	@Override
	public int getCount() {
		return data.size();

	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemLayout itemLayout ;	
		if (convertView == null) {	//判断是否为第一次进来
			itemLayout = new ItemLayout();
			convertView = inflater.inflate(R.layout.main_item_adapter, null);
			itemLayout.itemImg = (ImageView) convertView.findViewById(R.id.gridview_item_img);
			convertView.setTag(itemLayout);
		} else {//重复加载时			
			itemLayout = (ItemLayout) convertView.getTag();
		}
		
		//给itemView赋值
		if (data.get(position).get("icon") == null && 
				data.get(position).get("bg") == null &&
				data.get(position).get("name") == null) {
			// An item with no icon, bg or name counts as an empty slot. At the last position its
			// image is hidden; at other positions the view is left untouched.
			if (position == data.size() - 1) {//最后一个item 
				itemLayout.itemImg.setVisibility(View.GONE);
			}
		}else {
			itemLayout.itemImg.setVisibility(View.VISIBLE);
			if (data.get(position).get("bg")!= null) {
				// Focus only changes items that have a bg; an icon is set either way.
				if (focusPosition[position]) {
					itemLayout.itemImg.setBackgroundResource((Integer)data.get(position).get("bg"));	
				}else {
					itemLayout.itemImg.setBackgroundResource(R.drawable.item_bg_gray);
				}			
			}
			if (data.get(position).get("icon") != null) {
				itemLayout.itemImg.setImageResource((Integer)data.get(position).get("icon"));
			}
		}

		return convertView;
	}

	public void setItemFocus(int position,boolean isfocus){
		focusPosition[position] = isfocus;
		this.notifyDataSetChanged();
	}
	
	public class ItemLayout {
		public ImageView itemImg;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
}

/*
 * Help screen whose content is picked by the "flag" extra: "about" swaps in a layout showing the
 * app version, "explain" swaps in an expandable question-and-answer list, and "knowledge" or
 * "introduce" set a title and load a page into the WebView. A null or empty flag closes the screen
 * at once. For the list, question strings and answer strings from resources are held in two fields
 * that the inner adapter reads by position, so the answers at index i belong to question i.
 */
package com.fennolor.CMIHealth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.VersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingHelp extends BaseActivity {
	
	private List<String> fatherString;
	private List<List<String>> childString;

	private QuestionAdapter adapter;
	private ExpandableListView expandableListView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help);
		
		String flag = this.getIntent().getExtras().getString("flag");
		
		// Nothing can be shown without a flag, so the activity ends; the return skips the rest of
		// setup.
		if(flag==null || flag.equals("")){
			finish();
			return;
		}		
		// url stays null for "about" and "explain", which skips the WebView load below.
		String url = null;
		WebView webView = (WebView)findViewById(R.id.more_help_webview);
		TextView title = (TextView)findViewById(R.id.main_title);
		
		if(flag.equals("about")){//关于
			setContentView(R.layout.setting_about);
			String ver = new VersionManager(this).getLocalInfo().versionname;
			((TextView)findViewById(R.id.setting_help_about_ver)).setText(ver);
		}else if(flag.equals("explain")){//使用说明
			loadingQuestionActivity();
		}else if(flag.equals("knowledge")){//健康小知识
			title.setText(R.string.setting_help_tips);
			url = "file:///android_asset/setting_html/zh/knowledge.html";
			
		}else if(flag.equals("introduce")){//公司介绍
			title.setText(R.string.setting_help_introduce);
			url ="http://www.vendor.example/";
		}
		
		if(url!=null)
		webView.loadUrl(url);
		findViewById(R.id.main_title_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingHelp.this.finish();
			}
		});
	}
	private void loadingQuestionActivity() {
		setContentView(R.layout.setting_help_explain);
		expandableListView = (ExpandableListView) findViewById(R.id.questionList);
		// Passing null removes the default expand indicator; getGroupView draws its own arrow
		// instead.
		expandableListView.setGroupIndicator(null);
		// 获取父项标题
		fatherString =Arrays.asList( getResources().getStringArray(R.array.help_q));
		//载入原始答案串
		List<String> mString = Arrays.asList(getResources().getStringArray(R.array.help_a));
		// 将答案串作为转化成二位数组字符串
		childString = getTwoDimensionalArray(mString);
		// 绑定适配器
		adapter = new QuestionAdapter(this);
		expandableListView.setAdapter(adapter);
	}

	/**
	 * 将原始答案串转化成二维数组字符串
	 */
	private List<List<String>> getTwoDimensionalArray(List<String> array) {
		// Each answer string becomes one group's children: it is trimmed and split on "|", escaped
		// because split takes a regex. For example " A|B " gives [A, B], "A|B|" also gives [A, B]
		// because trailing empty pieces are dropped, and an empty string gives one empty child.
		List<List<String>> twoDimensionalArray = new ArrayList<List<String>>();
		for (int i = 0; i < array.size(); i++) {
			String str = array.get(i).trim();
			String[] tempArray = str.split("\\|");
			List<String> tmp = Arrays.asList(tempArray);
			twoDimensionalArray.add(tmp);
		}
		return twoDimensionalArray;
	}

	// *******************************适配器*******************************************************************************
	private class QuestionAdapter extends BaseExpandableListAdapter {
		
		private LayoutInflater inflater;

		public QuestionAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public int getGroupCount() {
			return fatherString.size();
		}

		/**
		 * Children are looked up by group position, so help_a needs at least as many entries as
		 * help_q.
		 */
		public int getChildrenCount(int groupPosition) {
			return childString.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return fatherString.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return childString.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are just positions, which is why hasStableIds returns false.
		 */
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return false;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder father = null;
			// New rows inflate the layout and cache their views in a holder stored as the tag;
			// recycled rows take the holder back from the tag and skip the lookups.
			if (convertView == null) {
				father = new GroupViewHolder();
				convertView = this.inflater.inflate(R.layout.playback_grouplist,null);//加载父项的组件
				father.gv_arrows = (ImageView) convertView.findViewById(R.id.playback_grouplist_arrows);
				father.question = (TextView) convertView.findViewById(R.id.playback_grouplist_text);
				convertView.setTag(father);
			} else {
				father = (GroupViewHolder) convertView.getTag();
			}
			// The arrow is set on every bind because a recycled row may still show the other
			// state.
			if(isExpanded){//父项打开
				father.gv_arrows.setImageResource(R.drawable.arrows_up);//设置打开的图片
			}else{
				father.gv_arrows.setImageResource(R.drawable.arrows_down_normal);//设置未打开的图片
			}
			father.question.setText(fatherString.get(groupPosition));
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			ChildView child = null;
			if (convertView == null) {
				child = new ChildView();
				convertView = this.inflater.inflate(R.layout.playback_childother, null);
				child.answer = (TextView) convertView.findViewById(R.id.pb_childlist_othertext);
				convertView.setTag(child);
			} else {
				child = (ChildView) convertView.getTag();
			}
			child.answer.setText(childString.get(groupPosition).get(childPosition));
			return convertView;
		}

		/**
		 * Answers are display-only and can't be selected.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * 父项布局
	 */
	private class GroupViewHolder {
		ImageView gv_arrows;
		TextView question;
	}

	/**
	 * 子项布局
	 */
	private class ChildView {
		TextView answer;
	}
}

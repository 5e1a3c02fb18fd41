/*
 * Feeds an expandable list with one group row per label in groupArray and one child row per record
 * in the inner list at the same index of childArray. All children are of a single record type,
 * chosen by childType. Two boolean arrays hold the checked state of groups and children, and
 * initCheck sizes them from the lists as they stand. The selection methods change these flags and
 * call notifyDataSetChanged. The two view methods read the flags back, showing checkboxes and
 * highlighted rows only while selection mode is on.
 */
package com.fennolor.playback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.CMIHealth.MainPC300;
import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SettingEdit;

import java.io.File;
import java.util.List;

public class MyExpandableListAdapter extends BaseExpandableListAdapter {
	private List<String> groupArray;
	/**
	 * Inner list i holds the records for group label i; getChildView casts each entry to the
	 * BaseData subtype that matches childType, so mixing record types in one adapter fails with a
	 * ClassCastException.
	 */
	private List<List<Object>> childArray;
	/**
	 * Picks which BaseData.DATATYPE_* case in getChildView binds the rows; a value that matches no
	 * case returns convertView unchanged.
	 */
	private int childType;
	private LayoutInflater inflater;
	private boolean[] groupHasChecked; // group选中情况
	private boolean[][] childHasChecked; // child选中情况
	private boolean selectMode = false; // 选择模式

	private SettingEdit setEdit;

	public MyExpandableListAdapter(Context context, List<String> groupArray, List<List<Object>> childArray, int childType) {
		this.groupArray = groupArray;
		this.childArray = childArray;
		this.childType = childType;

		inflater = LayoutInflater.from(context);

		// Unit settings are read from this on every bind, so a changed unit shows up on the next
		// redraw without rebuilding the adapter.
		setEdit = SettingEdit.getSharedPre(context);
		initCheck();
	}

	/**
	 * Allocates every flag as false, with one child row per group sized to that group's current
	 * child count. Calling it again throws away any selection, and it must be called after the
	 * lists change size so that the flag indexes still line up.
	 */
	public void initCheck() {
		groupHasChecked = new boolean[getGroupCount()];
		childHasChecked = new boolean[getGroupCount()][];

		for (int i = 0; i < getGroupCount(); i++) {
			childHasChecked[i] = new boolean[getChildrenCount(i)];
		}
	}

	public void selectAll() {
		for (int i = 0; i < groupHasChecked.length; i++) {
			groupHasChecked[i] = true;
		}

		for (int i = 0; i < childHasChecked.length; i++) {
			for (int j = 0; j < childHasChecked[i].length; j++) {
				childHasChecked[i][j] = true;
			}
		}

		notifyDataSetChanged();
	}

	public void noselectAll() {
		for (int i = 0; i < childHasChecked.length; i++) {
			for (int j = 0; j < childHasChecked[i].length; j++) {
				childHasChecked[i][j] = false;
			}
		}

		for (int i = 0; i < groupHasChecked.length; i++) {
			groupHasChecked[i] = false;
		}

		notifyDataSetChanged();
	}

	/**
	 * Checks the group and all of its children. Nothing derives a group flag from its children, so
	 * after single-child toggles the group flag and child flags can disagree.
	 */
	public void selectGroup(int groupID) {
		for (int i = 0; i < childHasChecked[groupID].length; i++) {
			childHasChecked[groupID][i] = true;
		}

		groupHasChecked[groupID] = true;

		notifyDataSetChanged();
	}

	/**
	 * Clears the group and all of its children; it is the inverse of selectGroup.
	 */
	public void noselectChildAll(int groupID) {
		for (int i = 0; i < childHasChecked[groupID].length; i++) {
			childHasChecked[groupID][i] = false;
		}

		groupHasChecked[groupID] = false;

		notifyDataSetChanged();
	}

	/**
	 * Each flag is inverted on its own. A group with two of three children checked ends with one
	 * checked, and its group flag flips whatever it was.
	 */
	public void counterselect() {
		for (int i = 0; i < childHasChecked.length; i++) {
			for (int j = 0; j < childHasChecked[i].length; j++) {
				childHasChecked[i][j] = !childHasChecked[i][j];
			}
		}

		for (int i = 0; i < groupHasChecked.length; i++) {
			groupHasChecked[i] = !groupHasChecked[i];
		}

		notifyDataSetChanged();
	}

	public void counterselectChild(int groupID) {
		for (int i = 0; i < childHasChecked[groupID].length; i++) {
			childHasChecked[groupID][i] = !childHasChecked[groupID][i];
		}

		groupHasChecked[groupID] = !groupHasChecked[groupID];

		notifyDataSetChanged();
	}

	/**
	 * Toggles rather than sets, so two calls restore the original state. The group flag is left as
	 * it was.
	 */
	public void selectChild(int group, int child) {
		childHasChecked[group][child] = !childHasChecked[group][child];
		notifyDataSetChanged();
	}

	/**
	 * Entering or leaving selection mode clears every flag, so no selection survives a mode
	 * switch. One index i serves both arrays, which relies on initCheck having given them the same
	 * length.
	 */
	public void setSelectMode(boolean isSelectMode) {
		selectMode = isSelectMode;

		for (int i = 0; i < childHasChecked.length; i++) {
			for (int j = 0; j < childHasChecked[i].length; j++) {
				childHasChecked[i][j] = false;
			}
			groupHasChecked[i] = false;
		}
		notifyDataSetChanged();
	}

	public boolean isSelectMode() {
		return selectMode;
	}

	/**
	 * Returns the live array, so later toggles show through any reference a caller keeps. After
	 * initCheck, that old reference no longer tracks the adapter.
	 */
	public boolean[][] getSelectItem() {
		return childHasChecked;
	}

	@Override
	public int getGroupCount() {
		return groupArray.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childArray.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupArray.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childArray.get(groupPosition).get(childPosition);
	}

	/**
	 * IDs are plain positions, and child IDs repeat across groups; hasStableIds returning false
	 * tells the list not to rely on them across data changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public int[] RankRes = { R.drawable.emoji_001, R.drawable.emoji_002, R.drawable.emoji_003, R.drawable.emoji_004, R.drawable.emoji_005, R.drawable.emoji_006 };

	// ECG RANK 对应的结果图标
	private int[] ecgRank = { R.drawable.result_0, R.drawable.result_2, R.drawable.result_2, R.drawable.result_2, R.drawable.result_2, R.drawable.result_2, R.drawable.result_2,
			R.drawable.result_2, R.drawable.result_2, R.drawable.result_2, R.drawable.result_2, 
			R.drawable.result_1, R.drawable.result_2, R.drawable.result_2, R.drawable.result_2, R.drawable.result_2, R.drawable.result_1 };

	/**
	 * Uses a holder stored in the view tag, so recycled rows skip findViewById. The arrow icon
	 * follows the expanded state on every bind.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder groupView = null;
		if (convertView == null) {
			groupView = new GroupViewHolder();

			convertView = inflater.inflate(R.layout.playback_grouplist, null);

			groupView.gv_arrows = (ImageView) convertView.findViewById(R.id.playback_grouplist_arrows);
			groupView.gv_date = (TextView) convertView.findViewById(R.id.playback_grouplist_text);
			groupView.gv_cb = (CheckBox) convertView.findViewById(R.id.playback_grouplist_check);
			convertView.setTag(groupView);
		} else {
			groupView = (GroupViewHolder) convertView.getTag();
		}

		if (isExpanded) {
			groupView.gv_arrows.setImageResource(R.drawable.arrows_up);

		} else {
			groupView.gv_arrows.setImageResource(R.drawable.arrows_down_normal);
		}

		// Outside selection mode the checkbox is made INVISIBLE rather than GONE, so the row keeps
		// its layout. Its checked state is not refreshed while it is hidden.
		if (selectMode) {
			groupView.gv_cb.setVisibility(View.VISIBLE);
			groupView.gv_cb.setChecked(groupHasChecked[groupPosition]);
		} else {
			groupView.gv_cb.setVisibility(View.INVISIBLE);
		}

		// The listener is set again on every bind, so a recycled row acts on its current
		// groupPosition. It decides from the stored flag, not from the checkbox's own state.
		groupView.gv_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groupHasChecked[groupPosition]) {
					noselectChildAll(groupPosition);
				} else {
					selectGroup(groupPosition);
				}
			}
		});

		groupView.gv_date.setText(groupArray.get(groupPosition));

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Each case follows the same steps: inflate and cache a holder on first use, fill the
		// fields from the record, then highlight the background only in selection mode when the
		// child is checked. Casting the tag is sound because childType is fixed, so every recycled
		// child view came from the same case.
		switch (childType) {
		case BaseData.DATATYPE_NIBP: // NIBP
			ChildViewNIBP cv = null;
			if (convertView == null) {
				cv = new ChildViewNIBP();

				convertView = inflater.inflate(R.layout.playback_childnibp, null);
				cv.cv_time = (TextView) convertView.findViewById(R.id.pb_childlist_time);
				cv.cv_sys = (TextView) convertView.findViewById(R.id.pb_childlist_nibp_sys);
				cv.cv_dia = (TextView) convertView.findViewById(R.id.pb_childlist_nibp_dia);
				cv.cv_pr = (TextView) convertView.findViewById(R.id.pb_childlist_nibp_pr);
				cv.cv_bg = (LinearLayout) convertView.findViewById(R.id.pb_childlist_view);

				convertView.setTag(cv);
			} else {
				cv = (ChildViewNIBP) convertView.getTag();
			}

			// Drops the first five characters of TIME and turns underscores into colons. The other
			// cases do the same two steps in the reverse order, which gives the same text because
			// replace keeps the length.
			cv.cv_time.setText(((BaseData.NIBP) childArray.get(groupPosition).get(childPosition)).TIME.substring(5).replace("_", ":"));

			// SYS and DIA are converted to the NIBP unit stored in settings, while PR is shown as
			// stored.
			String sys = MainPC300.changeNibpUnit((((BaseData.NIBP) childArray.get(groupPosition).get(childPosition)).SYS) + "", setEdit.getNIBPUnit());
			String dia = MainPC300.changeNibpUnit((((BaseData.NIBP) childArray.get(groupPosition).get(childPosition)).DIA) + "", setEdit.getNIBPUnit());
			cv.cv_sys.setText(sys);
			cv.cv_dia.setText(dia);
			cv.cv_pr.setText((((BaseData.NIBP) childArray.get(groupPosition).get(childPosition)).PR) + "");

			if (selectMode) {
				if (childHasChecked[groupPosition][childPosition]) {
					cv.cv_bg.setBackgroundResource(R.color.main_item_pressed);
				} else {
					cv.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
				}
			} else {
				cv.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
			}
			break;

		case BaseData.DATATYPE_TEMP: // TMP
			ChildViewTMP cv1 = null;
			if (convertView == null) {
				cv1 = new ChildViewTMP();

				convertView = inflater.inflate(R.layout.playback_childtmp, null);
				cv1.cv_time = (TextView) convertView.findViewById(R.id.pb_childlist_time);
				cv1.cv_tmp = (TextView) convertView.findViewById(R.id.pb_childlist_temp_temp);
				cv1.cv_bg = (LinearLayout) convertView.findViewById(R.id.pb_childlist_view);

				convertView.setTag(cv1);
			} else {
				cv1 = (ChildViewTMP) convertView.getTag();
			}

			String temp = MainPC300.tempUnitConvert(Float.valueOf(((BaseData.TMP) childArray.get(groupPosition).get(childPosition)).TMP1), setEdit.getTEMPUnit());

			cv1.cv_time.setText(((BaseData.TMP) childArray.get(groupPosition).get(childPosition)).TIME.replace("_", ":").substring(5));
			cv1.cv_tmp.setText(temp);
			if (selectMode) {
				if (childHasChecked[groupPosition][childPosition]) {
					cv1.cv_bg.setBackgroundResource(R.color.main_item_pressed);
				} else {
					cv1.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
				}
			} else {
				cv1.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
			}
			break;

		case BaseData.DATATYPE_GLU: // GLU
			ChildViewGLU cv2 = null;
			if (convertView == null) {
				cv2 = new ChildViewGLU();

				convertView = inflater.inflate(R.layout.playback_childglu, null);
				cv2.cv_time = (TextView) convertView.findViewById(R.id.pb_childlist_time);
				cv2.cv_glu = (TextView) convertView.findViewById(R.id.pb_childlist_glu_glu);
				cv2.cv_bg = (LinearLayout) convertView.findViewById(R.id.pb_childlist_view);

				convertView.setTag(cv2);
			} else {
				cv2 = (ChildViewGLU) convertView.getTag();
			}

			cv2.cv_time.setText(((BaseData.GLU) childArray.get(groupPosition).get(childPosition)).TIME.replace("_", ":").substring(5));

			String glu = "";
			// When getGLUUnit is true, the stored value is shown as a parsed float. Otherwise it
			// is converted by MainPC300.setGLUUnit and cut at the decimal point, which truncates
			// rather than rounds: 99.9 shows as 99.
			if (setEdit.getGLUUnit())
				glu = Float.valueOf(((BaseData.GLU) childArray.get(groupPosition).get(childPosition)).GLU)+"";
			else {
				glu = String.valueOf(MainPC300.setGLUUnit(false, Float.valueOf(((BaseData.GLU) childArray.get(groupPosition).get(childPosition)).GLU).floatValue()));
				glu = glu.substring(0, glu.indexOf("."));
			}

			cv2.cv_glu.setText(glu);
			if (selectMode) {
				if (childHasChecked[groupPosition][childPosition]) {
					cv2.cv_bg.setBackgroundResource(R.color.main_item_pressed);
				} else {
					cv2.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
				}
			} else {
				cv2.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
			}
			break;

		case BaseData.DATATYPE_SPO_S: // SPO2 单次
			ChildViewSPO_S cv3 = null;
			if (convertView == null) {
				cv3 = new ChildViewSPO_S();

				convertView = inflater.inflate(R.layout.playback_childspo, null);
				cv3.cv_time = (TextView) convertView.findViewById(R.id.pb_childlist_time);
				cv3.cv_spo = (TextView) convertView.findViewById(R.id.pb_childlist_spo_spo);
				cv3.cv_pr = (TextView) convertView.findViewById(R.id.pb_childlist_spo_pr);
				cv3.cv_pi = (TextView) convertView.findViewById(R.id.pb_childlist_spo_pi);
				cv3.cv_bg = (LinearLayout) convertView.findViewById(R.id.pb_childlist_view);

				convertView.setTag(cv3);
			} else {
				cv3 = (ChildViewSPO_S) convertView.getTag();
			}

			cv3.cv_time.setText(((BaseData.SPO2_S) childArray.get(groupPosition).get(childPosition)).TIME.replace("_", ":").substring(5));
			cv3.cv_spo.setText((((BaseData.SPO2_S) childArray.get(groupPosition).get(childPosition)).SPO2) + "");
			cv3.cv_pr.setText((((BaseData.SPO2_S) childArray.get(groupPosition).get(childPosition)).PR) + "");
			cv3.cv_pi.setText(((BaseData.SPO2_S) childArray.get(groupPosition).get(childPosition)).PI);

			if (selectMode) {
				if (childHasChecked[groupPosition][childPosition]) {
					cv3.cv_bg.setBackgroundResource(R.color.main_item_pressed);
				} else {
					cv3.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
				}
			} else {
				cv3.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
			}
			break;

		case BaseData.DATATYPE_SPO_C: // SPO2 连续
			ChildViewSPO_C cv6 = null;
			if (convertView == null) {
				cv6 = new ChildViewSPO_C();

				// Continuous SpO2 reuses the glucose row layout with the value field hidden, so
				// the row shows only a time or a time range.
				convertView = inflater.inflate(R.layout.playback_childglu, null);

				cv6.cv_time = (TextView) convertView.findViewById(R.id.pb_childlist_time);
				convertView.findViewById(R.id.pb_childlist_glu_glu).setVisibility(View.GONE);
				cv6.cv_bg = (LinearLayout) convertView.findViewById(R.id.pb_childlist_view);

				convertView.setTag(cv6);
			} else {
				cv6 = (ChildViewSPO_C) convertView.getTag();
			}

			BaseData.SPO2_C spo = (BaseData.SPO2_C) childArray.get(groupPosition).get(childPosition);
			File file = new File(spo.path);
			String endTime = "";
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();

				int len = 0;
				for (int i = 0; i < files.length; i++) {
					len += files[i].length();
				}

				// 由数据文件总长度推算持续时长
				len = (len - 15 * files.length) / 3;

				// With two files of 315 bytes each, len is (630 − 2·15) / 3 = 200, and
				// BaseData.addTime adds that to the start time to give the end shown after the
				// dash.
				endTime = BaseData.addTime(spo.TIME.replace("_", ":"), len);

			}

			// endTime stays empty when the path is not an existing directory, and the row then shows
			// the start time alone.
			cv6.cv_time.setText(spo.TIME.replace("_", ":").substring(5) + (endTime.isEmpty() ? "" : "—" + endTime.substring(5)));
			if (selectMode) {
				if (childHasChecked[groupPosition][childPosition]) {
					cv6.cv_bg.setBackgroundResource(R.color.main_item_pressed);
				} else {
					cv6.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
				}
			} else {
				cv6.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
			}

			break;

		case BaseData.DATATYPE_ECG: // ECG
			ChildViewECG cv4 = null;
			if (convertView == null) {
				cv4 = new ChildViewECG();

				convertView = inflater.inflate(R.layout.playback_childecg, null);
				cv4.cv_time = (TextView) convertView.findViewById(R.id.pb_childlist_time);
				cv4.cv_rank = (ImageView) convertView.findViewById(R.id.pb_childlist_ecg_rank);
				cv4.cv_bg = (LinearLayout) convertView.findViewById(R.id.pb_childlist_view);

				convertView.setTag(cv4);
			} else {
				cv4 = (ChildViewECG) convertView.getTag();
			}

			BaseData.ECG ecg = ((BaseData.ECG) childArray.get(groupPosition).get(childPosition));
			// Sets the start time alone first. The multi-file branch below overwrites it with a
			// range, while a single-file record keeps it.
			cv4.cv_time.setText(ecg.TIME.substring(5).replace("_", ":"));
			File file2 = new File(ecg.path);
			// A directory with more than one file is shown as a range of 30 per file added via
			// addTime, so four files add 120, and the rank icon is hidden. With exactly one file,
			// the icon shows the result image for the record's RANK.
			if (file2.exists() && file2.isDirectory()) {
				File[] files = file2.listFiles();
				if (files != null) {
					if (files.length > 1) {
						String endTime2 = BaseData.addTime(ecg.TIME.replace("_", ":"), 30 * files.length);
						cv4.cv_rank.setVisibility(ImageView.GONE);
						cv4.cv_time.setText(ecg.TIME.substring(5).replace("_", ":") + "—" + endTime2.substring(5));
					} else {
						cv4.cv_rank.setVisibility(ImageView.VISIBLE);
						// RANK indexes ecgRank directly, so only ranks 0 to 16 map to an image,
						// and any other value throws ArrayIndexOutOfBoundsException.
						cv4.cv_rank.setImageResource(ecgRank[((BaseData.ECG) childArray.get(groupPosition).get(childPosition)).RANK]);
					}
				}
			}

			if (selectMode) {
				if (childHasChecked[groupPosition][childPosition]) {
					cv4.cv_bg.setBackgroundResource(R.color.main_item_pressed);
				} else {
					cv4.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
				}
			} else {
				cv4.cv_bg.setBackgroundResource(R.drawable.playback_child_item_bg);
			}

			break;
		}

		return convertView;
	}

	/**
	 * Returning true lets clicks on child rows reach the list's child-click listener.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holders like this are kept in each view's tag, so a recycled row is rebound without looking
	 * its widgets up again.
	 */
	private class GroupViewHolder {
		TextView gv_date;
		CheckBox gv_cb;
		ImageView gv_arrows;
	}

	private class ChildViewNIBP {
		TextView cv_time;
		TextView cv_sys;
		TextView cv_dia;
		TextView cv_pr;
		LinearLayout cv_bg;
	}

	private class ChildViewTMP {
		TextView cv_time;
		TextView cv_tmp;
		LinearLayout cv_bg;
	}

	private class ChildViewGLU {
		TextView cv_time;
		TextView cv_glu;
		LinearLayout cv_bg;
	}

	private class ChildViewSPO_S {
		TextView cv_time;
		TextView cv_spo;
		TextView cv_pr;
		TextView cv_pi;
		LinearLayout cv_bg;
	}

	private class ChildViewSPO_C {
		TextView cv_time;
		LinearLayout cv_bg;
	}

	private class ChildViewECG {
		TextView cv_time;
		ImageView cv_rank;
		LinearLayout cv_bg;
	}
}

/*
 * Shows a drop-down menu under an anchor view with delete, import, export and update entries.
 * Tapping an entry posts a message to the owner's Handler, with PLAYBACK_MORE_OPERTION as what and
 * the chosen operation as arg1, and then closes the menu. The owner calls show, dismiss and
 * isShowing to control the window.
 */
package com.fennolor.tools;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fennolor.CMIHealth.R;

public class PlayBackMorePopwindow {
	/**
	 * Message "what" used for every menu action; the arg1 values below tell the actions apart.
	 */
	public static final int PLAYBACK_MORE_OPERTION = 0x10;
	public static final int PLAYBACK_MORE_OPERTION_DEL = 0x11;
	public static final int PLAYBACK_MORE_OPERTION_IMPORT = 0x12;
	public static final int PLAYBACK_MORE_OPERTION_EXPORT = 0x13;
	public static final int PLAYBACK_MORE_OPERTION_UPDATE = 0x14;
	private PopupWindow popupWindow = null;
	private View view;
	private Handler mHandler;
	private Context context;

	/**
	 * Inflates the menu layout and routes all four rows to one shared click listener.
	 */
	public PlayBackMorePopwindow(View view, Context context, Handler _handler) {
		this.view = view;
		this.context = context;
		this.mHandler = _handler;
		View expanded_menu = LayoutInflater.from(this.context).inflate(
				R.layout.playback_more_popwindow, null);

		LinearLayout tv_del = (LinearLayout) expanded_menu
				.findViewById(R.id.playback_more_pop_del);
		LinearLayout tv_export = (LinearLayout) expanded_menu
				.findViewById(R.id.playback_more_pop_export);
		LinearLayout tv_import = (LinearLayout) expanded_menu
				.findViewById(R.id.playback_more_pop_import);
		LinearLayout tv_update = (LinearLayout) expanded_menu
				.findViewById(R.id.playback_more_pop_update);
		tv_del.setOnClickListener(myOnClickListener);
		tv_export.setOnClickListener(myOnClickListener);
		tv_import.setOnClickListener(myOnClickListener);
		tv_update.setOnClickListener(myOnClickListener);

		// Full width, content height, focusable so it takes touch and key input while shown.
		popupWindow = new PopupWindow(expanded_menu,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the window dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public void show() {
		// Drops 5 pixels below the anchor's bottom-left corner.
		popupWindow.showAsDropDown(view, 0, 5);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * Example: tapping import posts what 0x10 with arg1 0x12; the menu is dismissed after any
	 * click, even an unrecognised id.
	 */
	private OnClickListener myOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.playback_more_pop_del:
				mHandler.obtainMessage(PLAYBACK_MORE_OPERTION, PLAYBACK_MORE_OPERTION_DEL, 0).sendToTarget();
				break;
			case R.id.playback_more_pop_import:
				mHandler.obtainMessage(PLAYBACK_MORE_OPERTION, PLAYBACK_MORE_OPERTION_IMPORT, 0).sendToTarget();
				break;
			case R.id.playback_more_pop_export:
				mHandler.obtainMessage(PLAYBACK_MORE_OPERTION, PLAYBACK_MORE_OPERTION_EXPORT, 0).sendToTarget();
				break;
				case R.id.playback_more_pop_update:
					mHandler.obtainMessage(PLAYBACK_MORE_OPERTION, PLAYBACK_MORE_OPERTION_UPDATE, 0).sendToTarget();
					break;
			default:
				break;
			}
			dismiss();
		}
	};
}

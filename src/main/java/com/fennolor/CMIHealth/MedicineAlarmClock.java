/*
 * Shows a list of medicine reminders, filled in at start-up with five entries that have the same
 * fixed text and isPast set to true. The title bar's back button closes the screen. The add icon
 * uses the same click listener, but its id reaches the default case and nothing happens. Tapping a
 * row sends a message with the row position to mHandler, which only passes it on to the base
 * Handler.
 */
package com.fennolor.CMIHealth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.tools.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MedicineAlarmClock extends BaseActivity {
    private ListView medicineListView;
    private List<medicineInfo> meList;
    /**
     * Only title_back has an action. Any other id, including the add icon, does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.title_back:
                    MedicineAlarmClock.this.finish();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Receives the row-click messages. The only step is the base Handler call, so these messages
     * cause no further action.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medicinealarmclock);
        medicineListView = (ListView) findViewById(R.id.medicine_listView);
        findViewById(R.id.title_back).setOnClickListener(listener);
        ImageView add = (ImageView) findViewById(R.id.title_more);
        add.setOnClickListener(listener);
        add.setImageResource(R.drawable.title_add);
        initData();
    }

    /**
     * Builds five entries with identical fields and attaches the adapter after the list is full.
     */
    private void initData() {
        meList = new ArrayList<MedicineAlarmClock.medicineInfo>();
        for (int i = 0; i < 5; i++) {
            medicineInfo info = new medicineInfo();
            info.dose = "一日3次，一次5粒";
            info.user = "内服";
            info.remark = "****************";
            info.isPast = true;
            meList.add(info);
        }
        medicineListView.setAdapter(new MedicineItemAdapter(this));
    }

    /**
     * One reminder row: user, dose and remark are shown as text, and isPast controls the past
     * label.
     */
    public class medicineInfo {
        public boolean isPast;
        public String user;
        public String dose;
        public String remark;
    }

    /**
     * Reuses recycled row views through a holder stored in the view's tag, so findViewById runs
     * only when a row is first inflated.
     */
    private class MedicineItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MedicineItemAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return meList.size();
        }

        @Override
        public Object getItem(int position) {
            return meList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            item i = null;
            if (convertView == null) {
                i = new item();
                convertView = inflater.inflate(R.layout.medicin_item_adapter, null);
                i.layout = (LinearLayout) convertView.findViewById(R.id.medicine_layout);
                i.use = (TextView) convertView.findViewById(R.id.medicine_use);
                i.dose = (TextView) convertView.findViewById(R.id.medicine_dose);
                i.remark = (TextView) convertView.findViewById(R.id.medicine_remark);
                i.past = (TextView) convertView.findViewById(R.id.medicine_past);
                convertView.setTag(i);
            } else {
                i = (item) convertView.getTag();
            }
            i.use.setText(meList.get(position).user);
            i.dose.setText(meList.get(position).dose);
            i.remark.setText(meList.get(position).remark);
            // The past label is shown only when isPast is false. Every entry from initData has it
            // set to true, so the label stays invisible there.
            if (!meList.get(position).isPast) {
                i.past.setVisibility(View.VISIBLE);
            } else {
                i.past.setVisibility(View.INVISIBLE);
            }
            // The listener is set again on each call, so a recycled row reports the position it
            // now shows and not the one it was created for.
            i.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Message code 1, with the row position in arg1 and 0 in arg2.
                    mHandler.obtainMessage(1, position, 0).sendToTarget();
                }
            });
            return convertView;
        }

        private class item {
            public LinearLayout layout;
            public TextView use;
            public TextView dose;
            public TextView remark;
            public TextView past;
        }
    }
}

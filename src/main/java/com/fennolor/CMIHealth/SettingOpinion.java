/*
 * Feedback screen with a phone field and a content field; the submit button checks both and shows
 * a toast, and the back button closes the screen.
 */
package com.fennolor.CMIHealth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.tools.BaseActivity;

/**
 * 功能：意见与建议
 */
public class SettingOpinion extends BaseActivity {
	private EditText ePhone,eContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_opinion);
		
		((TextView)findViewById(R.id.title_title)).setText(R.string.setting_opinion_opinion);
		findViewById(R.id.title_more).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_back).setOnClickListener(myOnClickListener);
		findViewById(R.id.setting_opin_submit).setOnClickListener(myOnClickListener);
		
		ePhone = (EditText)findViewById(R.id.setting_opin_phone);
		eContent = (EditText)findViewById(R.id.setting_opin_content);
	}
	
	/**
	 * One listener serves back and submit; as a field initialiser it runs at construction, before
	 * onCreate attaches it.
	 */
	private View.OnClickListener myOnClickListener =new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				SettingOpinion.this.finish();
				break;
			case R.id.setting_opin_submit:
				submitOpinion();
				break;
			}
		}
	};
	private void submitOpinion(){
		String phone = this.ePhone.getText().toString().trim();
		String content = this.eContent.getText().toString().trim();
		// Both fields must be non-empty after trimming; blank input shows the error toast,
		// anything else shows the success toast.
		if(phone==null || phone.equals("") || content==null || content.equals("")){
			Toast.makeText(this, R.string.setting_opinion_err, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.setting_opinion_s, Toast.LENGTH_SHORT).show();
		}
	}
}

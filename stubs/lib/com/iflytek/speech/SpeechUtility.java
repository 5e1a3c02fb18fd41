// Stand-in for the iFlytek Speech+ SDK (com.iflytek.speech): engines are the phone's TextToSpeech services.
package com.iflytek.speech;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import java.util.List;

public class SpeechUtility {
	private final Context context;
	private String appid;

	private SpeechUtility(Context context) {
		this.context = context.getApplicationContext();
	}

	public static SpeechUtility getUtility(Context context) {
		return new SpeechUtility(context);
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	/** Package names of the installed speech engines. */
	public String[] queryAvailableEngines() {
		List<ResolveInfo> list = context.getPackageManager().queryIntentServices(
				new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
		String[] engines = new String[list.size()];
		for (int i = 0; i < engines.length; i++) {
			engines[i] = list.get(i).serviceInfo.packageName;
		}
		return engines;
	}
}

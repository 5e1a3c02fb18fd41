/*
 * Turns app messages into speech through the SpeechSynthesizer engine, or into a long Toast when
 * the speech setting is off. showMsg is the entry point: it throttles calls to one every two
 * seconds, may remember the text for replay, records the Handler to notify, and passes the text to
 * startSpeaking. startSpeaking spells out numbers for non-Chinese system languages and hands the
 * result to the synthesizer. When synthesis completes, the engine listener posts
 * SPEECH_HANDLER_MSG_SPEECHPRO to the last Handler given to showMsg. The system TextToSpeech path
 * and the music-volume helpers share the same instance state.
 */
package com.fennolor.tools;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.fennolor.CMIHealth.R;
import com.fennolor.CMIHealth.WellCome;
import com.fennolor.database.SettingEdit;
import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;

import java.util.HashMap;
import java.util.Locale;

public class MySpeech {
	private SettingEdit setEdit;
	private SpeechSynthesizer mTts;
	private TextToSpeech tts;
	/**
	 * Time in milliseconds of the last accepted showMsg call; calls within 2000 ms of it are
	 * dropped.
	 */
	private long preTTSTime = 0;
	/**
	 * Last message stored with reSpeaking set; read by isCanReSpeak and replayed by reShowMsg.
	 */
	private String speechString;
	/**
	 * Receives the completion message; it is replaced on every accepted showMsg call, so only the
	 * latest caller is notified.
	 */
	private Handler mHandler;
	public static final int SPEECH_HANDLER_MSG_SPEECHPRO = 0;

	/**
	 * Static, so it is shared by all instances; it is set only by the system TextToSpeech init
	 * listener.
	 */
	public static boolean isCanUseTTSEN = false;

	private Context mContext;
	private AudioManager audioManager;
	private int musicMax = 0;// max volum
	/**
	 * Music stream volume captured once in the constructor; distorySYSTTS restores it.
	 */
	private int musicV = 0;// current volum
	
	/**
	 * Asks for US English; only when that language is available does it set pitch 0 and rate 1 and
	 * mark English as usable.
	 */
	private TextToSpeech.OnInitListener mSYSOnInitListener = new TextToSpeech.OnInitListener() {
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				int result = tts.setLanguage(Locale.US);
				if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE
						&& result != TextToSpeech.LANG_AVAILABLE) {
					isCanUseTTSEN = false;
				} else {
					tts.setPitch(0);
					tts.setSpeechRate(1);
					isCanUseTTSEN = true;
				}
			}
		}
	};

	private InitListener mTtsInitListener = new InitListener() {

		@Override
		public void onInit(ISpeechModule arg0, int arg1) {

		}
	};

	/**
	 * Of these callbacks, only onCompleted does anything; it turns engine completion into a
	 * Handler message.
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener.Stub() {

		@Override
		public void onBufferProgress(int arg0) throws RemoteException {

		}

		@Override
		public void onCompleted(int arg0) throws RemoteException {
			sendHandler(SPEECH_HANDLER_MSG_SPEECHPRO, 0, 0);
		}

		@Override
		public void onSpeakBegin() throws RemoteException {

		}

		@Override
		public void onSpeakPaused() throws RemoteException {

		}

		@Override
		public void onSpeakProgress(int arg0) throws RemoteException {

		}

		@Override
		public void onSpeakResumed() throws RemoteException {

		}
	};

	/**
	 * Reads the music stream limits before anything else, then sets the engine app id before
	 * creating the synthesizer that uses it.
	 */
	public MySpeech(Context ct) {

		audioManager = (AudioManager) ct
				.getSystemService(Context.AUDIO_SERVICE);
		musicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		musicV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		mContext = ct;
		setEdit = SettingEdit.getSharedPre(mContext);
		SpeechUtility.getUtility(mContext).setAppid("YOUR_APP_ID");// xunfei
		mTts = new SpeechSynthesizer(mContext, mTtsInitListener);// xunfei
	}



	/**
	 * Installs the engine package from assets at downLoadPath; on failure it shows a Toast and
	 * returns false.
	 */
	public static boolean processInstall(Context mContext, String downLoadFileName,
			String downLoadPath) {
		boolean result = false;

		if (!ApkInstaller.installFromAssets(mContext,
				downLoadPath)) {
			Toast.makeText(mContext, R.string.setting_speech_installerr, Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * True only when the engine query returns a non-null, non-empty array.
	 */
	public static boolean checkSpeechServiceInstall(Context mContext) {
		return SpeechUtility.getUtility(mContext).queryAvailableEngines() != null
				&& SpeechUtility.getUtility(mContext).queryAvailableEngines().length > 0;
	}

	/*
	 * Show speech
	 */
	public void showMsg(String msg, Handler mH, boolean reSpeaking) {
		// Throttle example: if a call is accepted at 1000 ms, a call at 2500 ms is ignored (2500 <
		// 3000), and one at 3000 ms is accepted.
		if (System.currentTimeMillis() >= preTTSTime + 2000) {
			preTTSTime = System.currentTimeMillis();
			if (reSpeaking) {
				speechString = msg;
			}
			mHandler = mH;
			// With speech disabled the text is shown as a Toast and no completion message is ever
			// posted.
			if (setEdit.isSpeech()) {
				startSpeaking(msg);
			} else {
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/*
	 * Start speech
	 */

	private void startSpeaking(String msg) {
            // For non-CN system languages, each space-separated token from NumUtil.getNumbers has
            // its first occurrence replaced by NumUtil.analyze's result, padded with spaces.
            if (!WellCome.getSystemLanguage().equals("CN")) {
                // spell out numbers for non-Chinese speech
                String ret = NumUtil.getNumbers(msg);

                if (ret != null && !ret.equals("")) {
                    String aa[] = ret.split(" ");
                    for (int i = 0; i < aa.length; i++) {
                        String num = " " + NumUtil.analyze(aa[i]) + " ";
                        msg = msg.replaceFirst(aa[i], num);
                    }
                }
            }

            startmTTSSpeaking(msg);
	}

	/*
	 * Start speech use xfyun module
	 */
	private void startmTTSSpeaking(String msg) {
		// Null or empty text is ignored; a running utterance is stopped first, so a new message
		// interrupts the old one.
		if (mTts != null && msg != null && !msg.equals("")) {
			if (mTts.isSpeaking()) {
				mTts.stopSpeaking(mTtsListener);
			}
			// Engine type, voice, speed and pitch are reapplied before every utterance.
			setPara();
			mTts.startSpeaking(msg, mTtsListener);
		}
	}

	private void startSYSTTSSpeaking(String msg) {
		if (tts != null && msg != null && !msg.equals("")) {
			if (tts.isSpeaking()) {
				tts.stop();
			}
			// The utterance id lets the progress listener's onDone fire; QUEUE_FLUSH drops
			// anything still queued.
			HashMap<String, String> myHashAlarm = new HashMap();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
					"UniqueID");
			tts.speak(msg, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
			// The progress listener, and so the completion message, is registered only above API
			// level 14.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

					@Override
					public void onStart(String arg0) {

					}

					@Override
					public void onError(String arg0) {

					}

					@Override
					public void onDone(String arg0) {
						sendHandler(SPEECH_HANDLER_MSG_SPEECHPRO, 0, 0);
					}
				});
			}
		}
	}

	/*
	 * Stop speech
	 */
	public void stopSpeaking() {
		// Stops only the SpeechSynthesizer engine, not the system TextToSpeech.
		stopmTTSSpeaking();
	}

	/*
	 * Whether speeching
	 */
	public boolean isSpeaking() {
		return mTts.isSpeaking();
	}

	/*
	 * Whether Can Respeaking
	 */
	public boolean isCanReSpeak() {
		if (speechString != null && !speechString.isEmpty() && setEdit.isSpeech()) {
			return true;
		}
		return false;
	}

	/*
	 * Restart speech
	 */
	public boolean reShowMsg() {
		// Replays through showMsg, so the two-second throttle still applies; it returns true even
		// when the throttle then drops the call.
		if (setEdit.isSpeech() && speechString != null && !speechString.equals("")) {
			showMsg(speechString, mHandler, true);
			return true;
		}
		return false;
	}

	/*
	 * Stop speech use xfyun module
	 */
	private void stopmTTSSpeaking() {
		if (mTts != null && mTts.isSpeaking()) {
			mTts.stopSpeaking(mTtsListener);
		}
	}

	/*
	 * Stop speech use system tts module
	 */
	private void stopSYSTTSSpeaking() {
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}
	}

	/*
	 * Destroy speech module
	 */
	public void distory() {
		distorymTTS();
	}

	/*
	 * Destroy xfyun speech module
	 */
	private void distorymTTS() {
		if (mTts != null) {
			mTts.destory();
		}
	}

	/*
	 * Destroy system speech module
	 */
	private void distorySYSTTS() {
		if (tts != null) {
			tts.shutdown();
			// Puts the music volume back to the value read in the constructor.
			setStreamVolume(musicV);
		}
	}

	/*
	 * set Audio
	 */
	public void setStreamVolume(int index) {
		// Flag 0 changes the volume without showing any system UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
	}

	/*
	 * set speech parameter
	 */
	private void setPara() {
		// 设置引擎类型
		mTts.setParameter("engine_type", "local");
		// 设置发音人
		mTts.setParameter("voice_name", "xiaoyan");
		// 设置合成语速
		mTts.setParameter("speed", "55");
		// 设置合成音调
		mTts.setParameter("pitch", "40");
	}

	/**
	 * Skipped when no Handler has been given yet; every caller passes 0 for both arguments.
	 */
	private void sendHandler(int what, int arg1, int arg2) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, arg1, arg2).sendToTarget();
		}
	}

}

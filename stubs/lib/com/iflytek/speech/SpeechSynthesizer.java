// Stand-in for the iFlytek Speech+ SDK (com.iflytek.speech): speaks through Android's TextToSpeech.
package com.iflytek.speech;

import android.content.Context;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer implements ISpeechModule {
	private final TextToSpeech tts;
	private final Map<String, String> params = new HashMap<String, String>();
	private boolean speaking;

	public SpeechSynthesizer(Context context, final InitListener listener) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (listener != null) {
					listener.onInit(SpeechSynthesizer.this, status);
				}
			}
		});
	}

	/** Keys used: speed and pitch (0-100, 50 normal); others are kept. */
	public int setParameter(String key, String value) {
		params.put(key, value);
		return 0;
	}

	public boolean isSpeaking() {
		return speaking || tts.isSpeaking();
	}

	public int startSpeaking(String text, final SynthesizerListener listener) {
		tts.setSpeechRate(scale("speed"));
		tts.setPitch(scale("pitch"));
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String id) {
				try {
					listener.onSpeakBegin();
				} catch (RemoteException e) {
				}
			}

			public void onDone(String id) {
				finish(listener, 0);
			}

			public void onError(String id) {
				finish(listener, TextToSpeech.ERROR);
			}
		});
		speaking = true;
		int ret = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speech" + System.nanoTime());
		speaking = ret == TextToSpeech.SUCCESS;
		return ret;
	}

	public int stopSpeaking(SynthesizerListener listener) {
		speaking = false;
		return tts.stop();
	}

	public void destory() {
		speaking = false;
		tts.shutdown();
	}

	private void finish(SynthesizerListener listener, int code) {
		speaking = false;
		try {
			listener.onCompleted(code);
		} catch (RemoteException e) {
		}
	}

	private float scale(String key) {
		String v = params.get(key);
		return v == null ? 1f : Integer.parseInt(v) / 50f;
	}
}

// Stand-in for the iFlytek Speech+ SDK (com.iflytek.speech): callbacks of one utterance.
package com.iflytek.speech;

import android.os.RemoteException;

public interface SynthesizerListener {
	void onBufferProgress(int progress) throws RemoteException;

	/** code 0 when the text was spoken to its end. */
	void onCompleted(int code) throws RemoteException;

	void onSpeakBegin() throws RemoteException;

	void onSpeakPaused() throws RemoteException;

	void onSpeakProgress(int progress) throws RemoteException;

	void onSpeakResumed() throws RemoteException;

	abstract class Stub implements SynthesizerListener {
	}
}

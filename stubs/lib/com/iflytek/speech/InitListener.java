// Stand-in for the iFlytek Speech+ SDK (com.iflytek.speech): told when a module is ready.
package com.iflytek.speech;

public interface InitListener {
	/** code 0 means the module is ready. */
	void onInit(ISpeechModule module, int code);
}

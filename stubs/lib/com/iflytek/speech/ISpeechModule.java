// Stand-in for the iFlytek Speech+ SDK (com.iflytek.speech): a speech module handed to InitListener.
package com.iflytek.speech;

public interface ISpeechModule {
}

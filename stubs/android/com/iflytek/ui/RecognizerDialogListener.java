// 替身：讯飞语音的 RecognizerDialogListener（识别结果回调）
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public interface RecognizerDialogListener {

	public void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	public void onEnd(SpeechError error);
}

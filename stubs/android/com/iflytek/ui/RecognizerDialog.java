// 替身：讯飞语音的 RecognizerDialog（文本框代替麦克风，输入的文字即识别结果）
package com.iflytek.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;

import java.util.ArrayList;

public class RecognizerDialog {

	private final Context context;
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String params) {
		this.context = context;
	}

	//没有识别引擎，引擎与采样率不起作用
	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/** 弹出输入框；确定后把文字作为唯一的一条结果交给监听器，随后结束 */
	public void show() {
		final EditText text = new EditText(context);
		new AlertDialog.Builder(context).setTitle("请说话").setView(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						RecognizerResult result = new RecognizerResult();
						result.text = text.getText().toString();
						ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
						results.add(result);
						listener.onResults(results, true);
						listener.onEnd(null);
					}
				}).show();
	}
}

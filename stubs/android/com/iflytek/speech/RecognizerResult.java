// 替身：讯飞语音的 RecognizerResult（一条识别结果）
package com.iflytek.speech;

public class RecognizerResult {

	public String text;
}

// 替身：讯飞语音的 SpeechConfig（采样率）
package com.iflytek.speech;

public class SpeechConfig {

	public enum RATE {
		rate16k
	}
}

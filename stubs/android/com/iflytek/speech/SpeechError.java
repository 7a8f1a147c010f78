// 替身：讯飞语音的 SpeechError（识别出错；替身中不会出错）
package com.iflytek.speech;

public class SpeechError {
}

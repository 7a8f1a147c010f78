/*
 * Turns accelerometer readings into shake events. resume registers this object with the
 * SensorManager, each onSensorChanged compares the reading with the one before it, and pause
 * unregisters it. The stored last reading is kept across pause, so the first reading after resume
 * is compared with the last one taken before the pause.
 */
package com.syremex.domain;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * 摇一摇：监听加速度传感器，加速度在两次读数间突变（三个方向变化之和超过阈值）即为一次摇动，
 * 一秒内最多触发一次 onShake。
 */
public class ShakeEventListener implements SensorEventListener {

	//加速度变化阈值（m/s²）
	private static final float SHAKE_THRESHOLD = 15f;
	//两次摇动的最小间隔（毫秒）
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager mSensorManager;
	private OnShakeListener mShakeListener;

	private boolean mHasLast = false;
	private float mLastX, mLastY, mLastZ;
	/**
	 * Starts one interval in the past so that the very first shake passes the gap test: with now =
	 * 0, 0 - (-1000) = 1000, which is >= 1000.
	 */
	private long mLastShakeTime = -SHAKE_INTERVAL;

	public ShakeEventListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	//注册加速度传感器监听
	public void resume() {
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A device without an accelerometer gets no registration and so never reports a shake.
		if (accelerometer != null) {
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	//取消监听，界面不在前台时不再摇动
	public void pause() {
		mSensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (mHasLast) {
			// Sum of the changes on each axis: going from (0, 0, 9.8) to (12, 4, 0) gives 12 + 4 +
			// 9.8 = 25.8, which is above 15 and counts; going to (10, 3, 9.8) gives 13, which does
			// not.
			float delta = Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ);
			long now = SystemClock.elapsedRealtime();
			// elapsedRealtime is used rather than wall-clock time, so changing the clock cannot
			// block shakes or let them repeat.
			if (delta > SHAKE_THRESHOLD && now - mLastShakeTime >= SHAKE_INTERVAL) {
				mLastShakeTime = now;
				if (mShakeListener != null) {
					mShakeListener.onShake();
				}
			}
		}
		// The stored reading is updated on every event, shake or not, so each delta spans only two
		// neighbouring readings.
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		mHasLast = true;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		public void onShake();
	}
}

/*
 * Tracks whether a call is in progress: isCalling turns true when the phone goes off hook and
 * false when it returns to idle, while ringing leaves it unchanged.
 */
package com.syremex.domain;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ExPhoneCallListener extends PhoneStateListener {
	public boolean isCalling = false;

	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
			isCalling = true;
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			isCalling = false;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			break;
		}
		super.onCallStateChanged(state, incomingNumber);
	}
}

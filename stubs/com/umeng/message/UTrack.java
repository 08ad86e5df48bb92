/*
 * Stand-in for the Umeng push SDK's click tracking: a click is logged, not reported.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
	public static UTrack getInstance(Context context) {
		return new UTrack();
	}

	public void trackMsgClick(UMessage msg) {
		Log.i("UTrack", "message click: " + msg.title);
	}
}

/*
 * Stand-in for the Umeng push SDK's PushAgent; the push server and its client can't be had here.
 * It keeps the intent service class that the app registers, so a host delivering a message
 * (the start example, a test) starts that service with the message JSON in extra "body".
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static PushAgent instance;
	private Class<?> pushIntentServiceClass;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void setPushIntentServiceClass(Class<?> serviceClass) {
		pushIntentServiceClass = serviceClass;
	}

	public Class<?> getPushIntentServiceClass() {
		return pushIntentServiceClass;
	}

	public void enable() {
		Log.i("PushAgent", "push enabled, messages go to " + pushIntentServiceClass);
	}
}

/*
 * Stand-in for the Umeng share SDK's WeChat callback activity: it logs the intent WeChat sends
 * and finishes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("WXCallbackActivity", "WeChat result: " + getIntent());
		finish();
	}
}

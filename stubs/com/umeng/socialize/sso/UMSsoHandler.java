/*
 * Stand-in for the Umeng share SDK's SSO handler: it logs the sign-in result it receives.
 */
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

public class UMSsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.i("UMSsoHandler", "authorizeCallBack request=" + requestCode + " result=" + resultCode + " data=" + data);
	}
}

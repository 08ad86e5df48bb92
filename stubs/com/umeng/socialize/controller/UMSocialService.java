/*
 * Stand-in for the Umeng share SDK's service: its config hands every SSO request code to a
 * handler that logs the result.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
	private final Config config = new Config();

	public Config getConfig() {
		return config;
	}

	public static class Config {
		public UMSsoHandler getSsoHandler(int requestCode) {
			return new UMSsoHandler();
		}
	}
}

/*
 * Stand-in for the Umeng share SDK's service factory (a sign-in service, not available here).
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}

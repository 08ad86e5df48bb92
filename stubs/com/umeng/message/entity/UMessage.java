/*
 * Stand-in for the Umeng push SDK's message: title, text and custom from the message JSON.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
	public final String title;
	public final String text;
	public final String custom;

	public UMessage(JSONObject json) {
		title = json.optString("title");
		text = json.optString("text");
		custom = json.optString("custom");
	}
}

package com.solmetro.app.util;

/**
 * A mobilet's meta, read with Gson from the installed app's Info.txt and from the update
 * server's responseData. A new one, for an app without Info.txt, is older than any release.
 */
public class AppMeta {
	public String version = "0";
}

/*
 * Sends plain GET requests to the update server. The base address MAS_SERVER is prefixed to every
 * relative path, such as GET_METADATA with a reqJson value appended. httpGet returns the response
 * body on status 200 and the literal string error on any other status or failure, so callers check
 * for that string.
 */
package com.solmetro.app.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil {

	public static final int GET_METADATA_SUCCESS=10000;
	public static final int GET_METADATA_FAILED=10001;
	
	// The system property "mas.server" points the app at another update server, such as the stand-in in stubs/mas.
	public static final String MAS_SERVER=System.getProperty("mas.server", "https://gw.mobile-gateway.example/mas-b2c/mobile/");
	
	public static final String GET_METADATA="mobiletMeta?reqJson=";
	
	public static final String DOWNLOAD_APP_DIFF="downloadMobiletDiff?reqJson=";
	
	/**
	 * Connecting and each read both time out after 3 seconds. Lines are joined without their line
	 * breaks, so a multi-line body comes back as one line. The full URL is logged at error level.
	 */
	public static String httpGet(String urlString) {
		urlString = MAS_SERVER+urlString;
		Log.e("Get Url", urlString);
		String result = "";
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			if (connection.getResponseCode() == 200) {
				InputStream inputStream = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = "";
				StringBuffer resultBuffer = new StringBuffer("");
				while ((line = reader.readLine()) != null) {
					// getBytes encodes with the platform default charset and the new String
					// decodes as UTF-8. On Android the default is UTF-8, so the round trip leaves
					// the already decoded text unchanged.
					line = new String(line.getBytes(), "utf-8");
					resultBuffer.append(line);
				}
				result = resultBuffer.toString();
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				result = "error";
			}
		} catch (MalformedURLException e) {
			result = "error";
			e.printStackTrace();
		} catch (IOException e) {
			result = "error";
			e.printStackTrace();
		} finally {
			// Disconnecting also closes the reader's stream when a read failed.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	
}

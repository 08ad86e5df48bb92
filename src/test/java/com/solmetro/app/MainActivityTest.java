package com.solmetro.app;

import static com.solmetro.app.StartApp.DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The file URL of the installed index.html. UpdateTest imports it to check that a launch ends
	 * on this page.
	 */
	static final String PAGE = "file://" + DATA + "solmetro_apps/MeiyikeApp/index.html";

	/**
	 * Both steps run before each test, so neither releases nor installed files carry over from an
	 * earlier test.
	 */
	@Before
	public void install() throws Exception {
		StartApp.useTestServer();
		StartApp.install();
	}

	@Test
	public void firstStartInstallsBundledAppAndLoadsIt() throws Exception {
		// the update server knows no release, so its answer is not "0"
		MainActivity activity = StartApp.launch(true, new Intent()).get();
		assertTrue(new File(DATA + "solmetro_apps/cordova.js").isFile());
		assertTrue(new File(DATA + "solmetro_apps/cordova_plugins.js").isFile());
		assertTrue(new File(DATA + "solmetro_apps/MeiyikeApp/Info.txt").isFile());
		// The bundled files above must be in place, and no lib.zip may be left next to them.
		assertFalse(new File(DATA + "solmetro_apps/lib.zip").exists());
		SharedPreferences prefs = activity.getSharedPreferences("MeiyikeApp", 0);
		// getBoolean falls back to false, so a key that was never written fails the test just as a
		// false one does.
		assertTrue(prefs.getBoolean("libReady", false) && prefs.getBoolean("appReady", false));
		assertEquals(PAGE, StartApp.url(activity));
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, shadowOf((WebView) activity.findViewById(100)).getBackgroundColor());
		// Child 1 of the splash is its hint text view. StartApp.screen prints the same child as
		// "hint".
		assertEquals("正在加载...", ((TextView) StartApp.splash(activity).getChildAt(1)).getText().toString());
	}

	@Test
	public void offlineStartLoadsInstalledPage() throws Exception {
		MainActivity activity = StartApp.launch(false, new Intent()).get();
		// With no active network, the expected toast appears and the installed page still loads.
		assertEquals("网络不给力,请检查网络环境", ShadowToast.getTextOfLatestToast());
		assertEquals(PAGE, StartApp.url(activity));
	}

	@Test
	public void laterStartSkipsInstallAndWithoutIndexShowsToast() throws Exception {
		// The first launch installs the bundle and is then ended completely. If the second launch
		// installed the bundle again, index.html would be back and PAGE would load. The expected
		// toast and null URL show that it does not.
		StartApp.launch(false, new Intent()).pause().stop().destroy();
		new File(DATA + "solmetro_apps/MeiyikeApp/index.html").delete();
		MainActivity activity = StartApp.launch(false, new Intent()).get();
		assertEquals("出了点小问题,暂时无法启动应用,请稍后再试", ShadowToast.getTextOfLatestToast());
		assertNull(StartApp.url(activity));
	}

	@Test
	public void pageFinishedHidesSplashAndSendsPendingMessage() throws Exception {
		// StartApp.launch copies this extra into the launcher intent, so the activity starts with
		// a pending message.
		MainActivity activity = StartApp.launch(false, new Intent().putExtra("msg", "新消息")).get();
		assertEquals(View.VISIBLE, StartApp.splash(activity).getVisibility());
		StartApp.pageFinished(activity);
		assertEquals(View.GONE, StartApp.splash(activity).getVisibility());
		// The splash stays visible until the page callbacks run. After pageFinished the last
		// loaded URL is the script that fires the message as a document event.
		assertEquals("javascript:try{cordova.fireDocumentEvent('receivenotification', {alert:\"新消息\"});}catch(e){console.log(e);};",
				StartApp.url(activity));
	}

	@Test
	public void activityStatusIsKeptInPrefsAndResumeClearsNotifications() throws Exception {
		ActivityController<MainActivity> app = StartApp.launch(false, new Intent());
		SharedPreferences prefs = app.get().getSharedPreferences("MeiyikeApp", 0);
		// Traced here: 1 after launch, 2 after pause, 1 again after resume, 2 after pause and
		// stop, 3 after destroy. -1 would mean the key was never written.
		assertEquals(1, prefs.getInt("status", -1));
		app.pause();
		assertEquals(2, prefs.getInt("status", -1));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted while paused must be gone once the activity resumes.
		manager.notify(1, new Notification());
		app.resume();
		assertEquals(1, prefs.getInt("status", -1));
		assertEquals(0, shadowOf(manager).size());
		app.pause().stop();
		assertEquals(2, prefs.getInt("status", -1));
		app.destroy();
		assertEquals(3, prefs.getInt("status", -1));
	}
}

/*
 * Checks how push messages and sign-in results reach the app. Each test empties the data folder
 * and launches MainActivity offline, then plays the push service through StartApp.push or deliver.
 * The activity's state decides the expected outcome. A resumed app starts MainActivity with the
 * text as extra "msg". A stopped one posts a notification whose tap intent carries it. A body that
 * is not JSON leads to neither. The last two tests check an activity result and the WeChat entry
 * activity.
 */
package com.solmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solmetro.meiyike.R;
import com.solmetro.meiyike.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushAndShareTest {
	/**
	 * context and notifications serve every test. app is replaced by start() before each one.
	 */
	Application context = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	ActivityController<MainActivity> app;

	@Before
	public void start() throws Exception {
		StartApp.install();
		app = StartApp.launch(false, new Intent());
	}

	@Test
	public void messageWithAppInFrontStartsMainActivityWithText() throws Exception {
		StartApp.push("美易客", "上新了");
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("上新了", started.getStringExtra("msg"));
		// While the app is in front, the message must not also post a notification.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void messageWithAppInBackgroundPostsNotification() throws Exception {
		// Stopping without destroying puts the app in the background for this case.
		app.pause().stop();
		StartApp.push("美易客", "上新了");
		// The notification is expected under id 1, with the title, big text and small icon checked
		// below.
		Notification note = shadowOf(notifications).getNotification(1);
		assertEquals("美易客", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("上新了", note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.noti_icon, note.getSmallIcon().getResId());
		// The tap intent saved in the notification's PendingIntent must carry the text as "msg".
		assertEquals("上新了", shadowOf(note.contentIntent).getSavedIntent().getStringExtra("msg"));
		assertNull(shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void messageThatIsNotJsonPostsNothing() {
		// Even with the activity destroyed, a body that is not JSON must neither notify nor start
		// the activity.
		app.pause().stop().destroy();
		StartApp.deliver("not json");
		assertEquals(0, shadowOf(notifications).size());
		assertNull(shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void newIntentWithMessageAfterPageFinishedFiresEvent() {
		// The page is marked finished first, so the message from the new intent is expected to
		// fire straight away as a script URL.
		StartApp.pageFinished(app.get());
		app.newIntent(new Intent(context, MainActivity.class).putExtra("msg", "上新了"));
		assertEquals("javascript:try{cordova.fireDocumentEvent('receivenotification', {alert:\"上新了\"});}catch(e){console.log(e);};",
				StartApp.url(app.get()));
	}

	@Test
	public void signInResultReachesSsoHandler() {
		Intent signIn = new Intent("com.example.SIGN_IN");
		app.get().startActivityForResult(signIn, 5668);
		// RESULT_OK is -1. The stub UMSsoHandler logs the request code and result it is handed, so
		// the log must hold "request=5668 result=-1".
		shadowOf(app.get()).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("token", "t"));
		assertTrue(ShadowLog.getLogsForTag("UMSsoHandler").get(0).msg.contains("request=5668 result=-1"));
	}

	@Test
	public void weChatResultReachesEntryActivity() {
		Intent result = new Intent().setClassName(context, "com.solmetro.meiyike.wxapi.WXEntryActivity");
		// The explicit class name must resolve through the manifest to WXEntryActivity. After
		// setup, that activity is expected to be finishing.
		assertEquals(WXEntryActivity.class.getName(), context.getPackageManager().resolveActivity(result, 0).activityInfo.name);
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, result).setup().get().isFinishing());
	}
}

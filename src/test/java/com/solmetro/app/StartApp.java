/*
 * Runs MainActivity under Robolectric as the launcher, installer, WebView and push service would,
 * and prints what the screen shows after each step. start() reads the -D options. The static
 * helpers are shared with the other test classes. install empties DATA. launch builds and focuses
 * the activity, then pumps the main looper until a page URL or a toast appears. pageFinished plays
 * the WebView callbacks, push and deliver run the registered push service, and screen describes
 * the splash, the toast and the WebView URL.
 */
package com.solmetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmetro.app.util.FileUtil;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import mas.MasServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: MainActivity launched under Robolectric as Android's launcher would. It plays only
 * the host's part (the installer's data folder, window focus, the WebView's page callbacks, the
 * push service delivering a message) and prints what the screen shows. Inputs, as -D options:
 * network=offline; releases=DIR to start the update-server stand-in (stubs/mas) on DIR, or
 * mas.server=URL; page=missing to start again once the installed index.html is gone;
 * push.title, push.text and push.app=front|background|closed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * The app's data folder. Every path the tests check sits under it, and install recreates it
	 * empty.
	 */
	static final String DATA = "/data/data/com.solmetro.meiyike/";

	@Test
	public void start() throws Exception {
		// With releases=DIR, a MasServer on DIR overrides mas.server. Without it, a mas.server
		// given with -D is used as it is.
		if (System.getProperty("releases") != null) {
			System.setProperty("mas.server", new MasServer(new File(System.getProperty("releases"))).url());
		}
		install();
		// Any value but "offline", including none at all, launches with the network available.
		boolean online = !"offline".equals(System.getProperty("network"));
		ActivityController<MainActivity> app = launch(online, new Intent());
		// The page callbacks are played before printing, so the first line shows the screen after
		// loading.
		pageFinished(app.get());
		show("page finished", app.get());
		System.out.println("[installed] Info.txt: " + app.get().getFromInfoFile());
		// Deletes the installed page, ends the first activity completely and starts again, so the
		// second start's screen is printed.
		if ("missing".equals(System.getProperty("page"))) {
			new File(DATA + "solmetro_apps/MeiyikeApp/index.html").delete();
			app.pause().stop().destroy();
			show("started again without index.html", launch(online, new Intent()).get());
		}
		String text = System.getProperty("push.text");
		if (text == null) {
			return;
		}
		String where = System.getProperty("push.app", "front");
		// Any value but "front" stops the activity, and only "closed" also destroys it. So
		// "background", or any other word, stops without destroying.
		if (!where.equals("front")) {
			app.pause().stop();
		}
		if (where.equals("closed")) {
			app.destroy();
		}
		push(System.getProperty("push.title", "美易客"), text);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A message handled in front starts MainActivity instead of notifying. The intent is
		// handed to the running activity as a new intent.
		if (started != null) {
			System.out.println("[push] MainActivity started with msg: " + started.getStringExtra("msg"));
			app.newIntent(started);
			show("push in front", app.get());
			return;
		}
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Otherwise the message is expected as a notification, and its PendingIntent's saved
		// intent is what a tap would open.
		Notification note = shadowOf(manager).getAllNotifications().get(0);
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		System.out.println("[push] notification: title=" + note.extras.getString(Notification.EXTRA_TITLE)
				+ " text=" + note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
				+ " icon=" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(note.getSmallIcon().getResId())
				+ "; its tap opens " + tap.getComponent().getShortClassName() + " with msg: " + tap.getStringExtra("msg"));
		// For a closed app, a tap starts a fresh activity. launch copies the tap intent's extras
		// into the launcher intent. Otherwise the tap reaches the existing activity, which is
		// restarted and resumed as after a tap from the shade.
		if (where.equals("closed")) {
			app = launch(online, tap);
			pageFinished(app.get());
		} else {
			app.newIntent(tap).restart().resume();
		}
		show("notification tapped", app.get());
		// A count of 0 shows that bringing the app back cleared the notification.
		System.out.println("[push] notifications left: " + shadowOf(manager).size());
	}

	/**
	 * The folder name MeiyikeApp is the mobilet id that MasServer compares requests against. Each
	 * subfolder is one release.
	 */
	static final File RELEASES = new File("target/test-releases/MeiyikeApp");
	/** When set, the tests' update server answers downloads with these bytes. */
	static byte[] brokenDiff;

	/** Points the app, once for the whole run, at an update-server stand-in on RELEASES, which tests fill. */
	static void useTestServer() throws IOException {
		// Empties RELEASES and clears brokenDiff, so no release or broken download leaks from an
		// earlier test.
		FileUtil.delFileRecursively(RELEASES);
		RELEASES.mkdirs();
		brokenDiff = null;
		// The property survives between calls in the same JVM. The first call starts the one
		// server. Later calls find the property set and only empty the folder that this server
		// keeps answering from. A server given with -D is left in place and never gets the
		// brokenDiff override.
		if (System.getProperty("mas.server") == null) {
			System.setProperty("mas.server", new MasServer(RELEASES) {
				@Override
				protected byte[] diff(File newest, File local) throws IOException {
					// With brokenDiff set, every download answers with those bytes instead of the
					// real diff.
					return brokenDiff != null ? brokenDiff : super.diff(newest, local);
				}
			}.url());
		}
	}

	/** The installer's part: a new, empty data folder. */
	static void install() {
		// Deletes the whole tree, then recreates just the empty root, as a fresh install would
		// leave it.
		FileUtil.delFileRecursively(new File(DATA));
		new File(DATA).mkdirs();
	}

	/** The launcher's part: MainActivity started with the launcher's intent, focused, run until it loads a page or shows a toast. */
	static ActivityController<MainActivity> launch(boolean online, Intent extras) throws InterruptedException {
		Application context = RuntimeEnvironment.getApplication();
		// Clears toasts from any earlier launch, because the loop below stops on the first toast
		// it sees.
		ShadowToast.reset();
		if (!online) {
			// A null active network makes the device look offline to the app. Online launches
			// leave the connectivity shadow as it is.
			shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, MainActivity.class).putExtras(extras);
		// setup() runs the activity through create, start, resume and visible before focus is
		// given.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
		app.windowFocusChanged(true);
		String seen = "";
		// At most 400 passes. When the main looper is idle, a pass moves its clock 100 ms and
		// sleeps 50 ms of real time, so work on other threads can post back. Otherwise it runs one
		// queued task. The loop ends early once a URL has been loaded or a toast shown.
		for (int i = 0; i < 400 && url(app.get()) == null && ShadowToast.getLatestToast() == null; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			// Prints the screen only when it changes, so each start-up stage appears once.
			if (!screen(app.get()).equals(seen)) {
				System.out.println("[starting] " + (seen = screen(app.get())));
			}
		}
		return app;
	}

	/** The WebView's part: the page it was given has started and finished loading. */
	static void pageFinished(MainActivity activity) {
		WebView web = activity.findViewById(100);
		// Both callbacks get the URL the activity last loaded. This can be null if nothing was
		// loaded.
		shadowOf(web).getWebViewClient().onPageStarted(web, url(activity), null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url(activity));
		// Advances the main looper 4 seconds, so tasks these callbacks post within that time run
		// before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	/** The push service's part: the message JSON handed to the service the app registered. */
	static void push(String title, String text) throws Exception {
		// org.json builds the message, so quotes or non-ASCII in title or text arrive escaped as
		// valid JSON.
		deliver(new JSONObject().put("title", title).put("text", text).toString());
	}

	@SuppressWarnings("unchecked")
	static void deliver(String body) {
		Application context = RuntimeEnvironment.getApplication();
		// The service class is the one the app registered with the PushAgent stub.
		Class<? extends Service> service = (Class<? extends Service>) PushAgent.getInstance(context).getPushIntentServiceClass();
		// Starts the service with flags 0 and start id 1. The message travels in extra "body", as
		// the stub's comment describes.
		Service running = Robolectric.buildService(service, new Intent(context, service).putExtra("body", body)).create().startCommand(0, 1).get();
		// mServiceLooper is IntentService's worker looper. Idling it here runs onHandleIntent
		// before deliver returns, so callers can check its effects at once.
		shadowOf((Looper) ReflectionHelpers.getField(running, "mServiceLooper")).idle();
	}

	static String url(MainActivity activity) {
		// Null until the WebView has loaded a URL.
		return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
	}

	static ViewGroup splash(MainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The splash is taken as the content view's second child. With one child or none there is
		// no splash, and screen then leaves it out.
		return content.getChildCount() > 1 ? (ViewGroup) content.getChildAt(1) : null;
	}

	static void show(String step, MainActivity activity) {
		System.out.println("[" + step + "] " + screen(activity));
	}

	static String screen(MainActivity activity) {
		ViewGroup splash = splash(activity);
		String screen = "";
		if (splash != null) {
			// A started animation counts as fading, but only while the splash is still visible.
			// Once it is not visible, it reads "gone".
			boolean fading = splash.getAnimation() != null && splash.getAnimation().hasStarted();
			screen += "splash: " + (splash.getVisibility() != View.VISIBLE ? "gone" : fading ? "fading out" : "shown");
			for (int i = 0; i < splash.getChildCount(); i++) {
				View child = splash.getChildAt(i);
				if (child instanceof TextView) {
					screen += ", hint: " + ((TextView) child).getText();
				} else if (child instanceof ProgressBar && child.getVisibility() == View.VISIBLE) {
					screen += ", progress: " + ((ProgressBar) child).getProgress() + "%";
				}
			}
			screen += "; ";
		}
		// With no toast yet, getTextOfLatestToast gives null, which prints as "toast: null".
		return screen + "toast: " + ShadowToast.getTextOfLatestToast() + "; WebView: " + url(activity);
	}
}

package com.solmetro.app;

import static com.solmetro.app.MainActivityTest.PAGE;
import static com.solmetro.app.StartApp.DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmetro.app.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The installed app folder whose files are compared after an update.
	 */
	static final String APP = DATA + "solmetro_apps/MeiyikeApp/";

	@Before
	public void releases() throws Exception {
		StartApp.useTestServer();
		StartApp.install();
		release("1.0", null);
	}

	/** A release of the bundled app under its version, with another index.html when page is given. */
	static void release(String version, String page) throws IOException {
		File dir = new File(StartApp.RELEASES, version);
		// Each release starts as a full copy of the bundled app. MasServer's diff then holds only
		// the files that differ from the local version's folder.
		FileUtil.copyOrCoverDirectory(new File("src/main/web/MeiyikeApp"), dir);
		// For "1.1" this writes {"version":"1.1"}. An updated install must hand back exactly this
		// text from getFromInfoFile.
		Files.write(new File(dir, "Info.txt").toPath(), ("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
		if (page != null) {
			Files.write(new File(dir, "index.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newerVersionIsDownloadedAndMerged() throws Exception {
		release("1.1", "<p>1.1</p>");
		MainActivity activity = StartApp.launch(true, new Intent()).get();
		assertEquals(PAGE, StartApp.url(activity));
		assertNull(ShadowToast.getLatestToast());
		// The new page and Info.txt must be merged into the installed folder, with the splash at
		// the finished hint and the progress bar at 100.
		assertEquals("<p>1.1</p>", read(APP + "index.html"));
		assertEquals("{\"version\":\"1.1\"}", activity.getFromInfoFile());
		assertEquals("加载完成,应用启动中...", ((TextView) StartApp.splash(activity).getChildAt(1)).getText().toString());
		assertEquals(100, ((ProgressBar) StartApp.splash(activity).getChildAt(2)).getProgress());
		// The folder may exist after an update but must be left empty.
		assertEquals(0, new File(DATA + "reelidl").list().length);
	}

	@Test
	public void multiDigitMinorVersionIsNewer() throws Exception {
		// A first launch installs 1.9. A second launch must see 1.10 as newer. Compared part by
		// part as numbers, [1, 10] beats [1, 9], while comparing them as text would put "1.10"
		// before "1.9" and skip the update.
		release("1.9", "<p>1.9</p>");
		StartApp.launch(true, new Intent()).pause().stop().destroy();
		release("1.10", "<p>1.10</p>");
		StartApp.launch(true, new Intent());
		assertEquals("<p>1.10</p>", read(APP + "index.html"));
	}

	@Test
	public void versionNotNewerLoadsWithoutDownload() throws Exception {
		// Only 1.0 is published here, so an online launch must load the page without a download
		// folder ever being created.
		MainActivity activity = StartApp.launch(true, new Intent()).get();
		assertEquals(PAGE, StartApp.url(activity));
		assertFalse(new File(DATA + "reelidl").exists());
	}

	@Test
	public void badDiffShowsToastAndLoadsInstalledPage() throws Exception {
		release("1.1", "<p>1.1</p>");
		ByteArrayOutputStream twoFolders = new ByteArrayOutputStream();
		// Two top folders, with empty entries: a zip that reads but does not have the one-folder
		// shape MasServer produces.
		try (ZipOutputStream zip = new ZipOutputStream(twoFolders)) {
			zip.putNextEntry(new ZipEntry("1.1/index.html"));
			zip.putNextEntry(new ZipEntry("other/index.html"));
		}
		for (byte[] diff : new byte[][] {twoFolders.toByteArray(), "not a zip".getBytes(StandardCharsets.UTF_8)}) {
			// Each round reinstalls before launching, so the second round does not see what the
			// first left behind. brokenDiff stays set until the next test's useTestServer.
			StartApp.install();
			StartApp.brokenDiff = diff;
			MainActivity activity = StartApp.launch(true, new Intent()).get();
			assertEquals("加载失败,请检查网络环境", ShadowToast.getTextOfLatestToast());
			assertEquals(PAGE, StartApp.url(activity));
			// After a failed download, Info.txt must still hold 1.0 as published in releases().
			assertEquals("{\"version\":\"1.0\"}", activity.getFromInfoFile());
		}
	}
}

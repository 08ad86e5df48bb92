/*
 * Checks FileUtil's helpers on a temporary folder that is new for each test. The tests cover
 * zipping and unzipping, copying over and deleting folders, lookup that ignores case, reading
 * files with a byte order mark, copying assets, compress and decompress, extension lookup by MIME
 * type, and opening streams from content, file and asset URIs. write and read lay out and check
 * files, both in UTF-8.
 */
package com.solmetro.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	/**
	 * JUnit creates the folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Robolectric's application, whose assets and content resolver the asset and URI tests use.
	 */
	Context context = RuntimeEnvironment.getApplication();

	File write(String path, String text) throws IOException {
		File file = new File(tmp.getRoot(), path);
		// Parent folders are created first, so nested paths such as "src/a/b.txt" can be written
		// directly.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void zipFolderFlattensAndUnzipFileExtractsButRejectsEscapes() throws Exception {
		write("src/a/b.txt", "b");
		write("src/c.txt", "c");
		new File(tmp.getRoot(), "empty").mkdir();
		// Zipping an empty folder must write no archive at all.
		FileUtil.zipFolder(tmp.getRoot() + "/empty", tmp.getRoot() + "/none.zip");
		assertFalse(new File(tmp.getRoot(), "none.zip").exists());
		FileUtil.zipFolder(tmp.getRoot() + "/src", tmp.getRoot() + "/src.zip");
		FileUtil.unzipFile(tmp.getRoot() + "/src.zip", tmp.getRoot() + "/out");
		// src/a/b.txt comes back as out/b.txt: the zip keeps file names but drops their folders.
		assertEquals("b", read(new File(tmp.getRoot(), "out/b.txt")));
		assertEquals("c", read(new File(tmp.getRoot(), "out/c.txt")));

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "odd.zip")))) {
			// One entry uses a backslash and one climbs out with "../". The second entry is left
			// empty.
			zip.putNextEntry(new ZipEntry("x\\y.txt"));
			zip.write('y');
			zip.putNextEntry(new ZipEntry("../evil.txt"));
		}
		try {
			// Unzipping must end in an IOException. By then the backslash entry has been written
			// as odd/x/y.txt, with the backslash taken as a separator. The "../" entry, which
			// would land in the temporary root, must not have been written.
			FileUtil.unzipFile(tmp.getRoot() + "/odd.zip", tmp.getRoot() + "/odd");
			fail();
		} catch (IOException expected) {
			assertEquals("y", read(new File(tmp.getRoot(), "odd/x/y.txt")));
			assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		}
	}

	@Test
	public void copyCoversTargetAndDeleteEmptiesFolders() throws Exception {
		write("src/a/b.txt", "new");
		write("dst/a/b.txt", "older and longer");
		write("dst/keep.txt", "kept");
		assertTrue(FileUtil.copyOrCoverDirectory(new File(tmp.getRoot(), "src"), new File(tmp.getRoot(), "dst")));
		// The shorter new text must replace the longer old one completely, with no old tail left,
		// while files found only in the target stay.
		assertEquals("new", read(new File(tmp.getRoot(), "dst/a/b.txt")));
		assertEquals("kept", read(new File(tmp.getRoot(), "dst/keep.txt")));
		// copyUseChannel must report false when given a folder as its source.
		assertFalse(FileUtil.copyUseChannel(new File(tmp.getRoot(), "src"), new File(tmp.getRoot(), "x")));

		// The folder itself stays, but with nothing left in it.
		FileUtil.clearDirContent(new File(tmp.getRoot(), "dst"));
		assertEquals(0, new File(tmp.getRoot(), "dst").list().length);
		assertTrue(FileUtil.delFileRecursively(new File(tmp.getRoot(), "src")));
		assertFalse(new File(tmp.getRoot(), "src").exists());
		// Deleting what no longer exists reports false.
		assertFalse(FileUtil.delFileRecursively(new File(tmp.getRoot(), "src")));
	}

	@Test
	public void lookupFileIgnoresCaseAndPrefersShallowerFiles() throws Exception {
		write("a/deep/INFO.txt", "deep");
		write("b/info.txt", "b");
		write("Info.TXT", "top");
		// The three files sit at depths 0, 1 and 2 and differ only in case. A single lookup must
		// return the shallowest, "top".
		assertEquals("top", read(FileUtil.lookupFile(tmp.getRoot(), "info.txt")));
		assertEquals(3, FileUtil.lookupFile(tmp.getRoot(), "info.txt", true).size());
		assertNull(FileUtil.lookupFile(tmp.getRoot(), "missing.txt"));
		// The list form gives all three matches. For a root that does not exist it gives an empty
		// list, while a single lookup with no match gives null.
		assertTrue(FileUtil.lookupFile(new File(tmp.getRoot(), "nowhere"), "info.txt", true).isEmpty());
	}

	@Test
	public void inputStreamToReaderFollowsByteOrderMarks() throws Exception {
		byte[][] files = {
				{(byte) 0xFF, (byte) 0xFE, 'h', 0, 'i', 0},
				{(byte) 0xFE, (byte) 0xFF, 0, 'h', 0, 'i'},
				{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'},
				{'h', 'i'}};
		// Three files start with a byte order mark and one has none. Each must read as "hi", with
		// any mark dropped. The file without one is read with the given UTF-8.
		for (byte[] bytes : files) {
			File file = tmp.newFile();
			Files.write(file.toPath(), bytes);
			try (BufferedReader reader = new BufferedReader(FileUtil.inputStreamToReader(file, "UTF-8"))) {
				assertEquals("hi", reader.readLine());
			}
		}
	}

	@Test
	public void assetsAreCopied() throws Exception {
		FileUtil.copyAssetFile(context, "lib.zip", tmp.getRoot().getPath(), "copy.zip");
		// The copy must match the asset byte for byte, with target/assets taken as the packaged
		// assets.
		assertArrayEquals(Files.readAllBytes(new File("target/assets/lib.zip").toPath()),
				Files.readAllBytes(new File(tmp.getRoot(), "copy.zip").toPath()));
		File images = new File(tmp.getRoot(), "images");
		FileUtil.copyAssetDir(context, "images", images.getPath());
		// Every entry the asset folder lists must arrive, with nothing extra.
		assertEquals(context.getAssets().list("images").length, images.list().length);
	}

	@Test
	public void compressRoundTripsAndDecompressRejectsPlainAndTruncatedData() throws Exception {
		byte[] data = "美易客 美易客 美易客".getBytes(StandardCharsets.UTF_8);
		byte[] compressed = FileUtil.compress(data);
		assertArrayEquals(data, FileUtil.decompress(compressed));
		// Data that was never compressed must give null instead of an exception.
		assertNull(FileUtil.decompress(data));
		// Half of the compressed bytes, so the stream ends early.
		byte[] truncated = Arrays.copyOf(compressed, compressed.length / 2);
		// On another thread, so that a decompress that never returns fails the test instead of hanging it.
		assertNull(CompletableFuture.supplyAsync(() -> FileUtil.decompress(truncated)).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void fileExtensionIsFoundByMimeIgnoringCase() {
		// Upper-case MIME types must map to the same extension as lower-case ones.
		assertEquals("png", FileUtil.getFileExtByMime("IMAGE/PNG"));
		// A type with no known extension gives null.
		assertNull(FileUtil.getFileExtByMime("application/x-unknown"));
	}

	@Test
	public void inputStreamsOpenEveryKindOfUri() throws Exception {
		File file = write("page.html", "page");
		Uri content = Uri.parse("content://com.solmetro.test/page");
		// The shadow resolver serves this stream for the content URI, so no provider is needed.
		shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("content".getBytes()));
		assertEquals("content", text(FileUtil.getInputStreamFromUriString(content.toString(), context)));
		// Both the query in a file URL and a bare path must reach the same file.
		assertEquals("page", text(FileUtil.getInputStreamFromUriString("file://" + file.getPath() + "?v=2", context)));
		assertEquals("page", text(FileUtil.getInputStreamFromUriString(file.getPath(), context)));
		// The android_asset URL is served from the app's assets, with its query ignored. Both
		// sides are read as UTF-8 text, so equal strings mean the same content.
		assertEquals(read(new File("target/assets/lib.zip")), text(FileUtil.getInputStreamFromUriString("file:///android_asset/lib.zip?v=1", context)));
	}

	static String text(InputStream in) throws IOException {
		// The stream is closed once read, even if reading fails.
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

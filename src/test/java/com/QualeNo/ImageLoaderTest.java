/*
 * Robolectric tests for ImageLoader's static cache and the picture files behind it. One test
 * downloads from a local CommunityServer, and the other works on pictures copied into the folder
 * that dir() resolves. setUp empties the shared static cache and builds a fresh loader, so no test
 * sees entries left by another. stored() drops a key from the cache before asking the loader to
 * reload it, so only a file on disk can bring the key back.
 */
package com.QualeNo;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private ImageLoader loader;
	/**
	 * Set only by the test that starts the server, so tearDown stops the server only after that
	 * test.
	 */
	private boolean serverUp;

	@Before
	public void setUp() {
		ImageLoader.cache.clear();
		loader = new ImageLoader(app);
	}

	@After
	public void tearDown() {
		if (serverUp)
			communityserver.CommunityServer.stop();
	}

	@Test
	public void downloadedPicturesAreStoredUnderTheirUrl() throws Exception {
		// Port 0 is passed to start, and its return value is used as the port in every picture
		// URL.
		String img = "http://localhost:" + communityserver.CommunityServer.start(0) + "/img/";
		serverUp = true;
		// A picture the server lacks yields null and leaves nothing in the cache.
		assertNull(loader.downloadImageToCache(img + "missing.png", 1));
		assertTrue(ImageLoader.cache.isEmpty());

		// a second search downloads into the same slot: the first picture is stored from the cache
		assertNotNull(loader.downloadImageToCache(img + "red-car.png", 1));
		assertNotNull(loader.downloadImageToCache(img + "book.png", 1));
		loader.downloadImageFromSd(img + "red-car.png", 1);
		loader.downloadImageFromSd(img + "book.png", 1);
		// Emptying the cache here makes the following checks depend on the files alone.
		ImageLoader.cache.clear();
		assertTrue(stored(img + "red-car.png"));
		assertTrue(stored(img + "book.png"));
		assertFalse(new File(dir(), "slot1").exists());
	}

	@Test
	public void localPicturesAreRenamedDeletedAndCleared() throws Exception {
		File camera = new File(dir(), "imageCamera");
		Files.copy(Paths.get("stubs/communityserver/green-bike.png"), camera.toPath());
		loader.renamePicture("bike", "imageCamera");
		assertFalse(camera.exists());
		assertTrue(stored("bike"));
		// Copying to the camera path a second time works only because the rename moved the first
		// file away; Files.copy fails when the target already exists.
		Files.copy(Paths.get("stubs/communityserver/book.png"), camera.toPath());
		loader.renamePicture("book", "imageCamera");

		loader.deleteImage("bike");
		assertFalse(ImageLoader.cache.containsKey("bike"));
		assertFalse(stored("bike"));
		assertTrue(stored("book"));
		loader.clearCache();
		assertTrue(ImageLoader.cache.isEmpty());
		assertFalse(stored("book"));
	}

	/** Whether the picture of key loads into the cache from its file. */
	private boolean stored(String key) {
		ImageLoader.cache.remove(key);
		loader.loadImageInCache(key);
		return ImageLoader.cache.containsKey(key);
	}

	/** ProductEdit's picture folder, where camera and gallery pictures arrive. */
	private File dir() {
		// Uses a QualeNo folder on external storage when it is mounted, and otherwise the app's
		// cache directory; mkdirs makes sure the folder exists before files are copied in.
		File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? new File(Environment.getExternalStorageDirectory(), "QualeNo") : app.getCacheDir();
		dir.mkdirs();
		return dir;
	}
}

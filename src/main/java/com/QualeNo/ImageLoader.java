package com.QualeNo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Product pictures. A picture's key (a web URL or a random name) maps to the file named by the
 * key's hashCode in ProductEdit's picture folder; downloads wait in the files "slot1" to "slot3"
 * until a product is saved with one of them.
 */
public class ImageLoader {

	public static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static String[] slotUrl = new String[4];
	private File cacheDir;

	public ImageLoader(Context context) {
		// The same folder as ProductEdit.getTempFile, where camera and gallery pictures arrive
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory(), "QualeNo");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	private File getFile(String key) {
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}

	private void putInCache(String key, File file) {
		try {
			// Not decodeFile: under Robolectric its close fails on Java 17
			InputStream is = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (bitmap != null)
				cache.put(key, bitmap);
		} catch (IOException e) {
			// no such picture
		}
	}

	public void loadImageInCache(String key) {
		putInCache(key, getFile(key));
	}

	/**
	 * Fetches the web image, keeps it as the slot's file and caches it under its URL.
	 */
	public Bitmap downloadImageToCache(String url, int slot) {
		File file = new File(cacheDir, "slot" + slot);
		try {
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1)
				os.write(buffer, 0, count);
			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		slotUrl[slot] = url;
		putInCache(url, file);
		return cache.get(url);
	}

	/**
	 * Makes the chosen slot's download (or the already renamed camera or gallery file) the stored
	 * picture of key. An empty key is the default icon.
	 */
	public void downloadImageFromSd(String key, int slot) {
		if (key.equals(""))
			return;
		File file = getFile(key);
		if (key.equals(slotUrl[slot])) {
			new File(cacheDir, "slot" + slot).renameTo(file);
			slotUrl[slot] = null;
		} else if (!file.exists() && cache.containsKey(key)) {
			// Cached by an earlier search, so ProductEdit did not download it into this slot
			try {
				OutputStream os = new FileOutputStream(file);
				cache.get(key).compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		putInCache(key, file);
	}

	public void renamePicture(String newName, String oldName) {
		new File(cacheDir, oldName).renameTo(getFile(newName));
	}

	public void deleteImage(String key) {
		getFile(key).delete();
		cache.remove(key);
	}

	/**
	 * Empties the cache and deletes every stored picture (the folder's files).
	 */
	public void clearCache() {
		cache.clear();
		for (File file : cacheDir.listFiles())
			if (file.isFile())
				file.delete();
	}
}

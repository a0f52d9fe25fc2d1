/*
 * Manages files in the app cache directory and entries in the image loader's caches. Background
 * downloads are written under a temporary .part name and renamed only when complete, so
 * getCachedFilePath reports a file only once it is whole. deleteStaleCacheFiles removes top-level
 * files older than a week. Every path is resolved against Utils.context, so Utils.init must run
 * before any of these methods.
 */
package com.valravio.library.util;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheUtils {
	private static final String TAG = "CacheUtils";
	/**
	 * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000, computed as a long from the
	 * first factor.
	 */
	private static final long MAX_AGE_MILLIS = 7L * 24 * 3600 * 1000;

	/**
	 * Deletes the files of the app cache dir not modified for MAX_AGE_MILLIS.
	 */
	public static void deleteStaleCacheFiles() {
		File[] files = Utils.context.getCacheDir().listFiles();
		// listFiles returns null when the directory cannot be read, and then nothing is deleted.
		if (files == null) {
			return;
		}
		long oldest = System.currentTimeMillis() - MAX_AGE_MILLIS;
		for (File file : files) {
			// Only plain files directly in the cache dir are checked; subdirectories and their
			// contents are left alone. A file modified exactly at the cutoff is kept.
			if (file.isFile() && file.lastModified() < oldest) {
				Log.d(TAG, "deleting stale " + file.getName());
				file.delete();
			}
		}
	}

	/**
	 * Downloads in the background; the file appears under fileName only once it is complete.
	 */
	public static void downloadToCache(final String url, final String fileName) {
		Utils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// getCachedFilePath looks only for the bare name, so it sees nothing while bytes
				// are still going into this file.
				File partial = new File(Utils.context.getCacheDir(), fileName + ".part");
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Any status other than 200 ends the task before a file is created.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Log.w(TAG, "download of " + url + " answered " + connection.getResponseCode());
						connection.disconnect();
						return;
					}
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partial);
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
					in.close();
					connection.disconnect();
					// The finished file appears under its final name in one step.
					partial.renameTo(new File(Utils.context.getCacheDir(), fileName));
				} catch (IOException e) {
					Log.w(TAG, "cannot download " + url, e);
					// Removes a partly written file, so a later call does not find stale bytes
					// under the .part name.
					partial.delete();
				}
			}
		});
	}

	public static String getCachedFilePath(String fileName) {
		File file = new File(Utils.context.getCacheDir(), fileName);
		// Returns null while the file is absent, which includes a download still running under its
		// .part name.
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * Drops the url from the image loader's memory cache, and from its disk cache when alsoDisk is set.
	 */
	public static void clearImageCache(String url, boolean alsoDisk) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
		if (alsoDisk) {
			DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
		}
	}
}

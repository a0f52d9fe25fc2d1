/*
 * Extracts a zip archive from a file path into a destination directory, recreating folders and
 * copying each entry's bytes. The constructor creates the destination directory, and unzip then
 * walks the entries once, in archive order.
 */
package com.valravio.library;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipper {
	private static final String TAG = "UnZipper";
	private String zipPath;
	private String destDir;

	/**
	 * destDir is joined to entry names by plain string concatenation, so it must end with a path
	 * separator, e.g. "/data/out/" plus "a/b.txt".
	 */
	public UnZipper(String zipPath, String destDir) {
		this.zipPath = zipPath;
		this.destDir = destDir;

		ensureDirectory("");
	}

	/**
	 * Returns false when the archive could not be read whole; the files written so far stay.
	 */
	public boolean unzip() {
		try (FileInputStream fis = new FileInputStream(zipPath)) {
			ZipInputStream zis = new ZipInputStream(fis);
			// Reads go through bis and return -1 at the end of the current entry, which ends the
			// copy loop below before the next getNextEntry.
			BufferedInputStream bis = new BufferedInputStream(zis);

			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				Log.v(TAG, "Unzipping " + ze.getName());

				if (hasParentReference(ze.getName())) {
					Log.w(TAG, "Skipping " + ze.getName());
					continue;
				}

				if (ze.isDirectory())
					ensureDirectory(ze.getName());
				else {
					// Archives often list no folder entries, so an entry's folder is made here.
					new File(destDir + ze.getName()).getParentFile().mkdirs();
					try (FileOutputStream fos = new FileOutputStream(destDir
							+ ze.getName())) {
						BufferedOutputStream bos = new BufferedOutputStream(fos);

						int size;
						byte[] buffer = new byte[1024];
						while ((size = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, size);
						}

						zis.closeEntry();
						bos.close();
					}
				}

			}
			bis.close();
			zis.close();
			return true;

		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			return false;
		}
	}

	/**
	 * Splits on both slash kinds, so "a/../b" and "a\..\b" are caught, while a name like "a..b" is
	 * not.
	 */
	private static boolean hasParentReference(String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals(".."))
				return true;
		}
		return false;
	}

	private void ensureDirectory(String path) {
		File dir = new File(destDir + path);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
	}
}

package com.valravio.library.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	private static final String TAG = "FileUtils";
	/**
	 * Limit in pixels on the longer side. It is reached by power-of-two sampling, so the result
	 * can be well below it.
	 */
	private static final int MAX_IMAGE_SIZE = 1280;
	private static final int JPEG_QUALITY = 80;

	/**
	 * Depth-first: children are deleted before their directory, because a non-empty directory
	 * cannot be deleted. The boolean reports only the top file's deletion.
	 */
	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}

	/**
	 * Turns a file:// or content:// URI string into a filesystem path.
	 */
	public static String getFilePathFromUri(String uriString) {
		Uri uri = Uri.parse(uriString);
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Reads the DATA column. The result stays null when the cursor is null or empty, or when
		// the column holds null.
		Cursor cursor = Utils.context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Writes a JPEG copy of the image, at most MAX_IMAGE_SIZE on its longer side and turned upright
	 * by its EXIF orientation, into destDir, and returns its file:// URI.
	 */
	public static String compressAndRotateImage(String srcUri, String destDir) {
		try {
			Uri uri = Uri.parse(srcUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated.
			decode(uri, options);
			options.inSampleSize = 1;
			// Doubles until the longer side fits. For a 4000×3000 image, 4000/1 and 4000/2 are too
			// large and 4000/4 = 1000 ≤ 1280, so inSampleSize is 4 and the image decodes at about
			// 1000×750.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = decode(uri, options);

			InputStream in = Utils.context.getContentResolver().openInputStream(uri);
			// The EXIF tags are read from a fresh stream, because both decode streams are already
			// closed. A missing tag counts as normal.
			int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			in.close();
			// Only the three plain rotations are mapped. Flipped and transposed orientations give
			// 0 degrees.
			int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			new File(destDir).mkdirs();
			File dest = new File(destDir, System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(dest);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.close();
			return "file://" + dest.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "cannot compress " + srcUri, e);
			// On failure the caller gets its own URI back and can go on with the unprocessed
			// image.
			return srcUri;
		}
	}

	private static Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = Utils.context.getContentResolver().openInputStream(uri);
		// In bounds mode this returns null and only fills options. Otherwise it returns the
		// sampled bitmap.
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	/**
	 * Draws the drawable centred on a copy of src, its side scale times the shorter side of src.
	 * Without src (no video frame) the drawable is drawn on a blank square.
	 */
	public static Bitmap addWatermark(Bitmap src, int drawableRes, float scale) {
		Drawable mark = Utils.context.getResources().getDrawable(drawableRes);
		// The copy is mutable ARGB_8888, so the Canvas can draw on it while src stays untouched.
		// The fallback is a blank 96 dp square.
		Bitmap result = src != null ? src.copy(Bitmap.Config.ARGB_8888, true)
				: Bitmap.createBitmap(Utils.dpToPx(96), Utils.dpToPx(96), Bitmap.Config.ARGB_8888);
		// Example: a 640×480 frame with scale 0.5 gives size 240, left 200 and top 120, so the
		// mark covers 200–440 across and 120–360 down.
		int size = (int) (Math.min(result.getWidth(), result.getHeight()) * scale);
		int left = (result.getWidth() - size) / 2;
		int top = (result.getHeight() - size) / 2;
		mark.setBounds(left, top, left + size, top + size);
		mark.draw(new Canvas(result));
		return result;
	}
}

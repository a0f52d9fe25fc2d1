/*
 * Launches whichever activity the manifest names as launcher and lets it settle. It then prints
 * every visible non-empty text of the window and draws the decor view into a PNG. printTexts walks
 * the view tree depth-first and skips hidden subtrees.
 */
package com.misator.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the stand-in server, then the manifest's launcher page under Robolectric. Only the host's
 * part is done here: it prints the texts on the screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends LiveTest {

	@Test
	public void start() throws Exception {
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// The launcher class is resolved by name from the intent's component, so no page class is
		// named here.
		host.open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		host.pump();
		Activity page = host.top();
		View root = page.getWindow().getDecorView();
		System.out.println("Page: " + page.getClass().getSimpleName());
		printTexts(root);
		// ARGB_8888 at the decor view's laid-out size, drawn with NATIVE graphics; a zero width or
		// height makes createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with all its children, even visible ones.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

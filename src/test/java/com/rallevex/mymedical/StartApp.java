/*
 * Resolves the package's launch intent to its activity class, which must extend MainActivity, and
 * runs that activity up to visible with native graphics. It then prints the action bar title and
 * the text of every visible, non-empty TextView as an indented tree. Finally it draws the window's
 * decor view into target/screen.png and prints the absolute path of that file.
 */
package com.rallevex.mymedical;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does, prints what its screen shows and writes a PNG of it.
 * Run with: mvn test -Dtest=StartApp (add -Dqualifiers=sw600dp for the tablet layout).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The qualifiers property is optional; it is applied before the activity is built so that
		// resources resolve for that configuration.
		String qualifiers = System.getProperty("qualifiers");
		if (qualifiers != null && qualifiers.length() > 0) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("com.rallevex.mymedical");
		// asSubclass throws ClassCastException if the launcher activity is not a MainActivity.
		Class<? extends MainActivity> start = Class.forName(launch.getComponent().getClassName())
			.asSubclass(MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(start, launch).setup().visible().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
		print(activity.getWindow().getDecorView(), "");

		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a width or height of zero, so a view that was never laid out
		// still gets a 1 by 1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
			Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png);
	}

	/**
	 * A view that is not VISIBLE is skipped together with its whole subtree; each level down adds
	 * two spaces of indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}

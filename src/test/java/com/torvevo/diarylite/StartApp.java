/*
 * Runs the app's launcher screens under Robolectric's native graphics mode so that views draw real
 * pixels. It waits out the splash, then records the Dashboard as printed text and as a PNG through
 * printTexts and screenshot.
 */
package com.torvevo.diarylite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start command (README): launches the launcher activity under Robolectric, lets the
 * splash pass to the Dashboard, prints the Dashboard's visible texts and writes a PNG screenshot
 * of each screen under target/screens. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		SplashScreen splash = launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		screenshot(splash, "1-splash");
		// 3600 ms of main-looper time lets the splash's delayed start of the Dashboard run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		Dashboard dashboard = follow(splash, Dashboard.class);
		screenshot(dashboard, "2-dashboard");
		printTexts(dashboard.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped together with its whole subtree, so only text
		// shown on screen is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Width and height are clamped to at least 1 because createBitmap rejects zero sizes,
		// which a view that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The screens.dir system property overrides the default output folder.
		File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
		// Creates the folder on first use; on later runs the folder already exists and the result
		// is ignored.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}

/*
 * The qualifiers give a tall 360 dp-wide window so the whole menu fits one bitmap, and native
 * graphics mode makes draw produce real pixels.
 */
package com.melrotix.roadbike;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host. Starts the manifest's launcher activity, lets Splash hand over to the
 * tile menu, prints the tile labels and saves a screenshot to target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity menu = AppHost.startToMenu();
		// The loading bar id comes from the slider library's resources; if the menu has no such
		// view, the wait passes at once.
		View loading = menu.findViewById(com.daimajia.slider.library.R.id.loading_bar);
		AppHost.waitFor(() -> loading == null || loading.getVisibility() != View.VISIBLE);
		StringBuilder labels = new StringBuilder();
		collectTexts(menu.findViewById(R.id.scrollContainer), labels);
		System.out.println("Tile menu:" + labels);
		View root = menu.getWindow().getDecorView();
		// Sized from the decor view after layout, so the image matches the window the qualifiers
		// set.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory, which is the project folder
		// when run through Maven.
		File out = new File("target/start-screen.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void collectTexts(View v, StringBuilder out) {
		// Texts of one character or fewer are skipped, which leaves out the tiles' one-letter icon
		// glyphs.
		if (v instanceof TextView && ((TextView) v).getText().length() > 1) {
			out.append("\n  ").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}

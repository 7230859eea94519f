/*
 * Boots MainActivity under Robolectric with native graphics and takes the Intent the splash starts
 * next. It launches that screen by the class name in the Intent and lets it settle. It then prints
 * the visible texts of both screens and draws the home window's decor view into an ARGB bitmap,
 * saved as a PNG under target. The splash must be set up first, because the home screen's class is
 * known only from the Intent it starts.
 */
package com.alpha.legkogotovit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does (MainActivity under Robolectric, against the server stand-in),
 * follows it to the home screen, prints what the screen shows and saves it as target/app.png.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Splash: " + Drive.texts(splash.getWindow().getDecorView()));
		Intent next = Drive.nextStarted(30000);
		// The unchecked cast holds only if the started component is an Activity subclass, and
		// Class.forName throws if that class can't be loaded.
		Activity home = Drive.launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
		Drive.idle(1500);
		View root = home.getWindow().getDecorView();
		System.out.println("Home: " + Drive.texts(root));
		// The decor view must be laid out by now, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/app.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/app.png");
	}
}

/*
 * Runs the app from its launcher to the first screen, with the screen size and the settings
 * document picked by system properties. It then draws that screen's window into a bitmap and saves
 * it as a PNG. The qualifiers are set before AppRun.start so that the launched activities use the
 * chosen configuration.
 */
package com.tornelia.icedroidplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): runs the app from IceLauncherActivity to its first screen on the ICS stand-in,
 * says which screen came up and saves a picture of it. -Dstart.screen=phone|tablet, -Dstart.device=guest|inroom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("start.screen", "tablet");
		String device = System.getProperty("start.device", "guest");
		// Only the exact value tablet picks the extra-large landscape mdpi configuration; phone,
		// or any other value, gives the normal portrait xhdpi one.
		RuntimeEnvironment.setQualifiers("tablet".equals(screen) ? "xlarge-land-mdpi" : "normal-port-xhdpi");

		Activity first = AppRun.follow(AppRun.start("settings/" + device + ".json"), 1);
		AppRun.idle();

		View root = first.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the decor view must already be laid out
		// here.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File(System.getProperty("start.dir", "target"), "start-" + screen + "-" + device + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("START: " + first.getClass().getSimpleName() + " is on screen (" + screen + ", " + device
				+ "); picture: " + file.getAbsolutePath());
	}
}

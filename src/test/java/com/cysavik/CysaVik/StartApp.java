package com.cysavik.CysaVik;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

/**
 * The start command (see README): runs the program in its host as a user would, from the
 * launcher to the screen it opens (a signed-up user's app also goes online, so messages kept for
 * it arrive), then prints that screen's texts and saves a screenshot of it
 * under target/. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (System.getProperty("cysavik.server") == null) {
			AppRunner.server();
		}
		System.out.println("Server: " + System.getProperty("cysavik.server"));
		Activity screen = AppRunner.launch();
		if (screen instanceof MainActivity) {
			AppRunner.online();
		}
		File png = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
		AppRunner.screenshot(screen, png);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " (screenshot: " + png + ")");
		System.out.println(AppRunner.visibleTexts(screen));
	}
}

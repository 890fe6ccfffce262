package com.cysavik.CysaVik;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;

import com.cysavik.c2wsdk.utils.FileUtils;

/**
 * The start command (see README): runs the program in its host as a user would, from the
 * launcher to the screen it opens (a signed-up user's app also goes online, so messages kept for
 * it arrive), then prints that screen's texts and saves a screenshot of it
 * under target/. Not a test: surefire runs it only when asked for by name.
 * The phone's storage (the app's data folder, linked in, and the external storage) is kept in
 * target/start-data between runs (emptied first when no -Dcysavik.server is given, since the stand-in
 * started here knows no user yet): the application is made lazily, once that is in place. With
 * -Dstart.signup=phone,nick a user signs up on the registration screen, with the code the
 * stand-in sent by SMS (its /sms/ page).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Without cysavik.server a new server starts here. It knows no user, so kept data from
		// earlier runs is deleted.
		boolean ownServer = System.getProperty("cysavik.server") == null;
		if (ownServer) {
			// A stand-in started here knows no user yet: a new phone
			FileUtils.deleteRecursive(new File("target/start-data"));
		}
		// The data folder is linked before the lazily made application first uses it. That way the
		// database and preferences persist in target/start-data.
		Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().getBasePath().resolve("com.cysavik.CysaVik-dataDir"), kept("data"));
		ShadowEnvironment.setExternalStorageDirectory(kept("sdcard"));
		if (ownServer) {
			AppRunner.server();
		} else if (System.getProperty("cysavik.sdk.server") == null) {
			System.setProperty("cysavik.sdk.server", System.getProperty("cysavik.server") + "/adsdk");
		}
		System.out.println("Server: " + System.getProperty("cysavik.server"));
		Activity screen = AppRunner.launch();
		String signup = System.getProperty("start.signup");
		if (signup != null && screen instanceof RegisterActivity) {
			show(screen);
			// With limit 2, "600111222,Ana" splits into phone and nick, and the nick may hold
			// commas. A value with no comma throws.
			String[] user = signup.split(",", 2);
			AppRunner.register(screen, user[0], user[1]);
			show(screen);
			// The code is read from the server's /sms/ page for the phone the app stored.
			InputStream sms = new URL(System.getProperty("cysavik.server") + "/sms/" + ChadApplication.INSTANCE.getUser_2().getUserPhone()).openStream();
			String code = new Scanner(sms, "UTF-8").next();
			sms.close();
			System.out.println("SMS code: " + code);
			screen = AppRunner.validate(screen, code);
		}
		if (screen instanceof MainActivity) {
			AppRunner.online();
			String from = System.getProperty("start.from");
			if (from != null) {
				// start.from is "phone,nick,text". Limit 3 lets the text hold commas, and fewer
				// than three parts throws.
				String[] other = from.split(",", 3);
				OtherPhone phone = OtherPhone.signUp(other[0], other[1]);
				phone.send(ChadApplication.INSTANCE.getUser_2().getCodigo(), "messageSend", other[2], "1");
				phone.next("messageConfirmReceive");
				AppRunner.idle(500);
				// The chat row is found by the text of its last message.
				AppRunner.click(screen.getWindow().getDecorView(), other[2]);
				screen = AppRunner.follow(AppRunner.nextStarted());
			}
		}
		show(screen);
	}

	private static Path kept(String name) throws Exception {
		return Files.createDirectories(new File("target/start-data/" + name).getAbsoluteFile().toPath());
	}

	private static void show(Activity screen) throws Exception {
		// The file is named after the activity class, so a second screen of the same class
		// overwrites it.
		File png = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
		AppRunner.screenshot(screen, png);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " (screenshot: " + png + ")");
		System.out.println(AppRunner.visibleTexts(screen));
	}
}

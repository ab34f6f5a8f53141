/*
 * Helpers shared by the screen tests: they start YouTubeApiServer, run the Robolectric main looper
 * until a condition holds, write and read channels through PersistManager, and register a YouTube
 * app package with the shadow package manager. Each database helper opens its own PersistManager
 * and closes it before returning, so later calls see rows written by earlier ones.
 */
package com.gardadex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.gardadex.model.Channel;
import com.gardadex.persist.PersistManager;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import apistub.YouTubeApiServer;

/** Shared steps of the screen tests: the API replacement, waiting for tasks, stored channels. */
public final class TestSupport {
	/**
	 * Used as both key and id of the garden channel many tests open; GARDEN_UPLOADS is the uploads
	 * playlist id the tests expect to be stored for it.
	 */
	public static final String GARDEN_ID = "UCrhTuvqCdmPG0tmKXPDZpAe";
	public static final String GARDEN_UPLOADS = "UUrhTuvqCdmPG0tmKXPDZpAe";

	private TestSupport() {
	}

	public static void startServer() {
		YouTubeApiServer.start();
	}

	/** Runs the main looper until the background tasks have made the condition true. */
	public static void waitFor(BooleanSupplier condition) {
		// Polls for up to 20 seconds: each round drains main-looper work that background tasks
		// posted, checks the condition, then sleeps 20 ms so those tasks can progress; on timeout
		// the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in time");
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static Channel saveChannel(String name, String key, String channelId) throws Exception {
		Channel ch = new Channel();
		ch.setName(name);
		ch.setChannelKey(key);
		ch.setChannelId(channelId);
		PersistManager pm = new PersistManager(context());
		pm.insertChannel(ch);
		pm.closeDB();
		return ch;
	}

	public static ArrayList<Channel> storedChannels() throws Exception {
		PersistManager pm = new PersistManager(context());
		ArrayList<Channel> list = pm.getChannels();
		pm.closeDB();
		return list;
	}

	/**
	 * Makes the shadow package manager report com.google.android.youtube as installed, with the
	 * given versionName.
	 */
	public static void installYouTubeApp(String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.youtube";
		info.versionName = version;
		shadowOf(context().getPackageManager()).installPackage(info);
	}
}

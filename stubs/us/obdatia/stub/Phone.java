package us.obdatia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * PHONE STAND-IN: what a phone gives the app that Robolectric doesn't by itself: a network with
 * the app's servers (the replacement in this folder), a mounted SD card, a speaker that plays
 * what it is given, and the certificate the installed app was signed with (the update host's key,
 * made by the build in target/update).
 */
public class Phone {

	public static void boot() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source lasts 1000 ms with no preparing delay, unlike Android's MediaPlayer,
		// which reads the length from the media itself.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		byte[] certificate = Files.readAllBytes(new File("target/update/stub.der").toPath());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };
	}
}

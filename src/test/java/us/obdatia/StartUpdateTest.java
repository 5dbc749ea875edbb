/*
 * Drives the start-up version check against the server in the stubs folder. With stub.version
 * unset, the offered version matches and the app goes straight to login. With stub.version set to
 * 2.0, a prompt offers the upgrade, and declining, installing a good package or downloading a
 * tampered one each leads somewhere checked here. The server reads these system properties at
 * every request, so each test sets them before starting MainActivity. The last test calls
 * CommUtils.parseXmlStream directly on well-formed, broken and null input.
 */
package us.obdatia;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import us.obdatia.frm.LoginActivity;
import us.obdatia.frm.MainActivity;
import us.obdatia.model.ApkInfo;
import us.obdatia.utils.CommUtils;

public class StartUpdateTest extends AppTestBase {

	@After
	public void offerTheDefaults() {
		// Cleared after every test, pass or fail, because a leftover property would make the next
		// test see an update on offer or a tampered package.
		System.clearProperty("stub.version");
		System.clearProperty("stub.apk");
	}

	@Test
	public void sameVersionGoesToLogin() throws Exception {
		MainActivity main = start(MainActivity.class);
		waitFor(main::isFinishing);
		assertEquals(LoginActivity.class, next(main).getClass());
	}

	@Test
	public void otherVersionPromptsAndLaterGoesToLogin() throws Exception {
		// With 2.0 set, the server writes it into the first num element of its version file in
		// place of the version stored there.
		System.setProperty("stub.version", "2.0");
		MainActivity main = start(MainActivity.class);
		AlertDialog prompt = dialogSaying("修正了同步的问题");
		assertEquals("升级", prompt.getButton(BUTTON_POSITIVE).getText().toString());
		// Declining the update still leads on to the login screen, the same as when no update is
		// offered.
		prompt.getButton(BUTTON_NEGATIVE).performClick();
		assertEquals(LoginActivity.class, next(main).getClass());
	}

	@Test
	public void upgradeOpensTheInstallerOnAPackageSignedLikeTheApp() throws Exception {
		System.setProperty("stub.version", "2.0");
		MainActivity main = start(MainActivity.class);
		dialogSaying("是否升级").getButton(BUTTON_POSITIVE).performClick();
		idle();
		// Right after accepting, a progress dialog is the latest dialog, so the download is shown
		// before any installer is opened.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at a file path with content, the package that was downloaded.
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void packageChangedAfterSigningIsRefusedWithRetryAndCancel() throws Exception {
		File changed = File.createTempFile("changed", ".apk");
		// One bit of byte 100 of the built package is flipped, so its content no longer matches
		// what was signed; the app must refuse to install it.
		byte[] apk = Files.readAllBytes(new File("target/update/EVAndroid800_480.apk").toPath());
		apk[100] ^= 1;
		Files.write(changed.toPath(), apk);
		System.setProperty("stub.version", "2.0");
		// stub.apk makes the server hand out this changed copy in place of
		// target/update/EVAndroid800_480.apk.
		System.setProperty("stub.apk", changed.getPath());
		MainActivity main = start(MainActivity.class);
		dialogSaying("是否升级").getButton(BUTTON_POSITIVE).performClick();
		AlertDialog error = dialogSaying("下载过程出错了");
		// The refused package never reaches an installer, so no activity was started.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("重试", error.getButton(BUTTON_POSITIVE).getText().toString());
		error.getButton(BUTTON_NEGATIVE).performClick();
		assertEquals(LoginActivity.class, next(main).getClass());
	}

	@Test
	public void parseXmlStreamReadsTheVersionAndRefusesABrokenAnswer() {
		// From a well-formed answer, num becomes the version name and description becomes desc;
		// url is present but not checked here.
		ApkInfo info = CommUtils.parseXmlStream(new ByteArrayInputStream(
				"<info><version><num>2.1</num><url>http://u/a.apk</url><description>new</description></version></info>"
						.getBytes(StandardCharsets.UTF_8)));
		assertEquals("2.1", info.getVersionName());
		assertEquals("new", info.getDesc());
		// An HTML error page in place of the XML, and a null stream, both give null rather than an
		// exception.
		assertNull(CommUtils.parseXmlStream(new ByteArrayInputStream("<html><body>502".getBytes(StandardCharsets.UTF_8))));
		assertNull(CommUtils.parseXmlStream(null));
	}
}

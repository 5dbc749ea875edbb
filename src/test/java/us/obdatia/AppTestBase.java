/*
 * Base of the app's Robolectric tests: each test starts from Phone.boot() and keeps the
 * application in app. The helpers act as a user would. They start screens, follow the intent a
 * screen started, type a login, and poll background work while draining the main looper.
 * Subclasses chain them, as login() does with typeLogin, waitFor and next.
 */
package us.obdatia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import us.obdatia.frm.EstudyAndroidApp;
import us.obdatia.frm.LoginActivity;
import us.obdatia.frm.R;
import us.obdatia.stub.Phone;
import us.obdatia.stub.PhoneRunner;
import us.obdatia.stub.ShadowIncrementalManager;
import us.obdatia.stub.ShadowMemoryMappedFileDataSource;

/** The phone booted with the server replacement up, and the steps a user takes between screens. */
@RunWith(PhoneRunner.class)
@Config(shadows = { ShadowIncrementalManager.class, ShadowMemoryMappedFileDataSource.class })
public abstract class AppTestBase {
	protected EstudyAndroidApp app;

	@Before
	public void bootPhone() throws Exception {
		Phone.boot();
		// The cast fails at once if the running application is not an EstudyAndroidApp.
		app = (EstudyAndroidApp) RuntimeEnvironment.getApplication();
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 1500 rounds of 10 ms, about 15 seconds. Each round drains the main looper
		// so that work posted to it can run before the next check.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// The final check lets a condition met on the last round pass, and fails a never-met one
		// with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Opens the screen that the given one started last. */
	protected static Activity next(Activity from) throws ClassNotFoundException {
		// Idling first lets a posted start happen. getNextStartedActivity consumes the intent, so
		// each call needs its own new start.
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// The intent is handed to the new screen, so its extras reach it.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Waits for a showing dialog whose message holds the text. */
	protected static AlertDialog dialogSaying(String text) throws InterruptedException {
		// Only the latest dialog counts; an older one still showing the text does not.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The stored record of a word in a user lesson, or null. */
	protected Map<String, Object> record(String ulid, String word) {
		for (Map<String, Object> r : app.getDBImpl().getLocalRecords(ulid, 0))
			if (word.equals(r.get("word")))
				return r;
		return null;
	}

	/** Types the name and password on the login screen and taps login. */
	protected static LoginActivity typeLogin(String email, String pwd) {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.edtxt_account)).setText(email);
		((EditText) login.findViewById(R.id.edtxt_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in and returns the home page. */
	protected static Activity login(String email, String pwd) throws Exception {
		// Waiting until login finishes ensures the home page has been started before next() reads
		// it.
		LoginActivity login = typeLogin(email, pwd);
		waitFor(login::isFinishing);
		return next(login);
	}
}

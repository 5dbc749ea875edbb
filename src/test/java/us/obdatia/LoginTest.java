/*
 * Each test drives the login screen through AppTestBase's typeLogin or by setting the fields and
 * check boxes itself. It then waits for the screen to finish and follows it to the home page, or
 * checks the toast it showed. Going offline uses the stored account, and preferences saved by one
 * login screen change how the next one starts.
 */
package us.obdatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import us.obdatia.frm.HomePageActivity;
import us.obdatia.frm.LoginActivity;
import us.obdatia.frm.R;

public class LoginTest extends AppTestBase {

	@Test
	public void demoAccountLogsInOfflineOnAFreshInstall() throws Exception {
		// Offline before any login, demo still gets in and learns the demo lesson.
		goOffline();
		assertEquals(HomePageActivity.class, login("demo", "demo").getClass());
		assertEquals("Demo示范课程", app.getLessonLearning().getLname());
	}

	@Test
	public void onlineLoginKeepsTheAccountForLaterOfflineLogins() throws Exception {
		assertEquals(HomePageActivity.class, login("lily@obdatia.example", "lily123").getClass());
		// The first online login stores the account's display name locally; the offline login
		// after it relies on that stored account.
		assertEquals("莉莉", app.getDBImpl().getUserName());
		goOffline();
		assertEquals(HomePageActivity.class, login("lily@obdatia.example", "lily123").getClass());
	}

	@Test
	public void missingNameOrPasswordAndWrongPasswordEachHaveTheirMessage() throws Exception {
		LoginActivity login = typeLogin("", "demo");
		// Missing fields are caught at once, with no wait before reading the toast.
		assertEquals("请填写用户名!", ShadowToast.getTextOfLatestToast());
		login = typeLogin("demo", "");
		assertEquals("请填写密码!", ShadowToast.getTextOfLatestToast());
		LoginActivity wrong = typeLogin("lily@obdatia.example", "nope");
		// A wrong password waits for the server's reply, and the login screen stays open.
		waitFor(() -> "用户名或密码错误!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!wrong.isFinishing());
	}

	@Test
	public void rememberedPasswordAndAutoLoginAreKept() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.edtxt_account)).setText("demo");
		((EditText) login.findViewById(R.id.edtxt_pwd)).setText("demo");
		((CheckBox) login.findViewById(R.id.chk_savepwd)).setChecked(true);
		((CheckBox) login.findViewById(R.id.chk_autologin)).setChecked(true);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);

		LoginActivity again = start(LoginActivity.class);
		// The saved password refills the field, and the ticked auto-login finishes the screen with
		// no tap.
		assertEquals("demo", ((EditText) again.findViewById(R.id.edtxt_pwd)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.chk_autologin)).isChecked());
		waitFor(again::isFinishing);
		assertEquals(HomePageActivity.class, next(again).getClass());
	}

	@Test
	public void aFailedAutoLoginLeavesTheLoginButtonWorking() throws Exception {
		// Auto-login is kept but the password is not, so the next start logs in with an empty
		// password and fails.
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.edtxt_account)).setText("demo");
		((EditText) login.findViewById(R.id.edtxt_pwd)).setText("demo");
		((CheckBox) login.findViewById(R.id.chk_autologin)).setChecked(true);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);

		LoginActivity again = start(LoginActivity.class);
		assertEquals("请填写密码!", ShadowToast.getTextOfLatestToast());
		((EditText) again.findViewById(R.id.edtxt_pwd)).setText("demo");
		// After that failure, a typed password and a tap still log in.
		again.findViewById(R.id.btn_login).performClick();
		waitFor(again::isFinishing);
		assertEquals(HomePageActivity.class, next(again).getClass());
	}
}

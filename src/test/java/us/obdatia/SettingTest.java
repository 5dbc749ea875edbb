/*
 * Logs in, opens settings from the home screen and checks the nickname and study-mode labels. It
 * then picks another mode through the choice dialog and switches account back to the login screen.
 * Finally it logs in again to show that the mode chosen in settings is still the lesson's mode.
 */
package us.obdatia;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import us.obdatia.frm.LoginActivity;
import us.obdatia.frm.R;
import us.obdatia.frm.SettingActivity;

public class SettingTest extends AppTestBase {

	@Test
	public void studyModeChosenInSettingsIsKeptAcrossLogins() throws Exception {
		Activity home = login("lily@obdatia.example", "lily123");
		home.findViewById(R.id.imgbtn_setting).performClick();
		Activity settings = next(home);
		assertEquals(SettingActivity.class, settings.getClass());
		assertEquals("莉莉", ((TextView) settings.findViewById(R.id.setting_nickname)).getText().toString());
		assertEquals("选择题模式", ((TextView) settings.findViewById(R.id.setting_study_model)).getText().toString());

		settings.findViewById(R.id.study_model_switch).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// The test expects list item 0 to set the mode label asserted below and, after the next
		// login, the SelfExamMode lesson mode, so this item index and that value are tied
		// together.
		shadowOf(choose).clickOnItem(0);
		choose.getButton(BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("学习卡模式", ((TextView) settings.findViewById(R.id.setting_study_model)).getText().toString());

		settings.findViewById(R.id.switchAccount).performClick();
		Activity switched = next(settings);
		assertEquals(LoginActivity.class, switched.getClass());
		// The login screen is started with switch=true in its intent; if the extra were missing,
		// the default false would be read and the assertion would fail.
		assertTrue(switched.getIntent().getBooleanExtra("switch", false));
		login("lily@obdatia.example", "lily123");
		assertEquals("SelfExamMode", app.getLessonLearning().getLmode());
	}
}

package us.obdatia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * PHONE STAND-IN: the phone's launcher. It boots the phone (Phone.boot), starts the activity that
 * the manifest's launcher intent names inside the app's own application class, lets the main
 * looper and the app's threads run until the next screen or a dialog is up, and prints what is
 * in front. Run by name: mvn test -Dtest=AppLauncher (add -Dstub.version=2.0 for a server that
 * offers another version).
 */
@RunWith(PhoneRunner.class)
@Config(shadows = { ShadowIncrementalManager.class, ShadowMemoryMappedFileDataSource.class })
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Phone.boot();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, launcher.activityInfo.name);
		Activity front = start(launch);
		for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(front).getNextStartedActivity();
			if (next != null) {
				front = start(next);
				break;
			}
			Thread.sleep(10);
		}
		System.out.println("== In front: " + front.getClass().getSimpleName());
		print(front.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
				if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE)
					System.out.println("   [" + dialog.getButton(which).getText() + "]");
		}
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println("   " + view.getClass().getSimpleName() + " " + name + ": " + tv.getText()
					+ (tv.getText().length() == 0 && tv.getHint() != null ? "(" + tv.getHint() + ")" : ""));
		} else if (view.getContentDescription() != null) {
			System.out.println("   " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

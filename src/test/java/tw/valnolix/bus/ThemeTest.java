/*
 * Checks under Robolectric that the stored "theme" preference decides the colorPrimary an activity
 * resolves. It also checks that choosing the dark item of ThemeDialog saves value 1 and recreates
 * the activity. Each test commits the preference before building NotificationViewer, so the value
 * is in place when the activity is created. Results are compared against the app's color
 * resources.
 */
package tw.valnolix.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.valnolix.bus.app.ThemeDialog;
import tw.valnolix.bus.fcm.NotificationViewer;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	// 畫面佈景主題的 colorPrimary
	static int primary(Activity activity) {
		TypedValue value = new TypedValue();
		// Passing true resolves references, so data holds the final color rather than a resource
		// id.
		activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		return value.data;
	}

	static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	@Test
	public void savedDarkThemeIsApplied() {
		// commit writes synchronously, so the value is stored before the activity is built.
		prefs.edit().putInt("theme", 1).commit();
		Activity activity = Robolectric.buildActivity(NotificationViewer.class).setup().get();
		assertEquals(color(R.color.dark_primary), primary(activity));
	}

	@Test
	public void themeDialogSavesDarkAndRecreates() {
		prefs.edit().putInt("theme", 0).commit();
		ActivityController<NotificationViewer> controller = Robolectric.buildActivity(NotificationViewer.class).setup();
		Activity before = controller.get();
		assertEquals(color(R.color.primary), primary(before));

		new ThemeDialog(before).show();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1); // 深色
		// Runs pending main-looper work so the choice takes effect before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, prefs.getInt("theme", -1));
		assertNotSame(before, controller.get());
		assertEquals(color(R.color.dark_primary), primary(controller.get()));
	}
}

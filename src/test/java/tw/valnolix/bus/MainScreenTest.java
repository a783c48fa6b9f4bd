/*
 * Robolectric tests of the launcher screen. Each test shares the app's default preferences, seeds
 * keys such as LaunchTimes, InstallDay, checkDay or theme, and builds LauncherActivity. It then
 * drives buttons, menu items and dialogs and checks the next started intent, the latest dialog or
 * toast, or the stored values. setUp runs before every test and pins a light theme and a checkDay
 * three days ahead, so the theme dialog and the update check appear only in tests that override
 * those keys. Background results are flushed by idling the main looper, and the update test polls
 * with await while a local TestServer answers.
 */
package tw.valnolix.bus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import hotchemi.android.rate.AppRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.valnolix.bus.activity.*;
import tw.valnolix.bus.fcm.NotificationViewer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The same default preferences file the app reads, so values written here are what the
	 * activity sees when a test builds it.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	int today;

	@Before
	public void setUp() {
		Time time = new Time();
		time.setToNow();
		// yearDay is zero-based, so near the end of a year today + 3 can exceed the year's last
		// day; the update test relies on such out-of-window values being reset.
		today = time.yearDay;
		// 已選淺色、三天內不檢查更新
		prefs.edit().putInt("theme", 0).putInt("checkDay", today + 3).commit();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so any dialog shown on
	 * start is already recorded by ShadowDialog when this returns; a null intent starts it like a
	 * plain launch.
	 */
	static LauncherActivity launch(Intent intent) {
		return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
	}

	static String text(Dialog dialog) {
		// Reuses StartApp.text on the dialog's decor view, which joins the text of visible
		// TextViews and list rows, so contains checks match a title, message or item alike.
		return StartApp.text(dialog.getWindow().getDecorView());
	}

	static void click(View view) {
		view.performClick();
		// Idling the main looper after the click runs whatever the handler posted, such as a
		// dismiss or an activity start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 等背景執行緒回報（至多 3 秒）
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms for at most 30 rounds, idling the main looper each time so results
		// posted from background threads run; on timeout it returns quietly and the following
		// assertion fails.
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void startCountsLaunchAndButtonsOpenScreensWithInterstitialRule() throws Exception {
		// An install three days back and four earlier launches: this launch must raise LaunchTimes
		// to 5, keep InstallDay, and count as old enough for the interstitial.
		prefs.edit().putInt("InstallDay", today - 3).putInt("LaunchTimes", 4).commit();
		LauncherActivity launcher = launch(null);
		assertEquals(5, prefs.getInt("LaunchTimes", 0));
		assertEquals(today - 3, prefs.getInt("InstallDay", 0));

		// Ten buttons: the first seven start RouteList with the REGION extra from regions, and the
		// last three start CarQuery, MyStop and TaichungPrice in that order.
		int[] ids = {R.id.btnTaipei, R.id.btnTaoyuan, R.id.btnTaichung, R.id.btnTainan, R.id.btnKaohsiung,
				R.id.btnHighway, R.id.btnOtherCity, R.id.btnCarQuery, R.id.btnMyStop, R.id.btnTaichungPrice};
		int[] regions = {1, 3, 5, 7, 8, 10, 0};
		Class<?>[] screens = {CarQuery.class, MyStop.class, TaichungPrice.class};
		for (int i = 0; i < ids.length; i++) {
			launcher.findViewById(ids[i]).performClick();
			Intent next = shadowOf(launcher).getNextStartedActivity();
			// For i = 7, 8, 9 the expected class is screens[0], screens[1], screens[2].
			assertEquals((i < 7 ? RouteList.class : screens[i - 7]).getName(), next.getComponent().getClassName());
			if (i < 7)
				assertEquals(regions[i], next.getIntExtra("REGION", -1));
			// 廣告只在第一次：之後 30 分鐘內不再顯示
			assertEquals(i == 0, next.getBooleanExtra("ShowInterstitial", false));
			// Only the first RouteList is built, to confirm that ShowInterstitial true makes it
			// show a dialog mentioning the ad.
			if (i == 0) {
				Robolectric.buildActivity(RouteList.class, next).setup();
				assertTrue(text(ShadowDialog.getLatestDialog()).contains("廣告"));
			}
		}
		// 30 分鐘後可再顯示，但安裝後前三天不顯示
		prefs.edit().putLong("InterstitialAdLastShownMs", System.currentTimeMillis() - 31 * 60 * 1000).commit();
		// With the last shown time 31 minutes back the 30-minute window has passed, so the next
		// press carries ShowInterstitial true again.
		launcher.findViewById(R.id.btnMyStop).performClick();
		assertTrue(shadowOf(launcher).getNextStartedActivity().getBooleanExtra("ShowInterstitial", false));
		prefs.edit().putInt("InstallDay", today - 2).commit();
		launcher.findViewById(R.id.btnMyStop).performClick();
		// The default of true makes a missing extra fail too, so this proves the flag is present
		// and false once InstallDay is only two days back.
		assertFalse(shadowOf(launcher).getNextStartedActivity().getBooleanExtra("ShowInterstitial", true));

		// 同一版本的資料庫只複製一次
		File db = launcher.getDatabasePath("busroute.db");
		// A one-byte file in place of the copied database must survive the next launch unchanged,
		// showing the copy is skipped while the stored version matches.
		Files.write(db.toPath(), new byte[] {1});
		launch(null);
		assertEquals(1, db.length());
	}

	@Test
	public void firstRunAsksThemeAndMenuAsksAgain() {
		// Without a saved theme the launcher asks for one when it starts.
		prefs.edit().remove("theme").commit();
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(text(dialog).contains("選擇佈景主題"));
		// Item 1 is the dark theme; after the click and idle, the same activity must carry the
		// dark primary colour.
		dialog.getListView().performItemClick(null, 1, 1); // 深色
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ThemeTest.color(R.color.dark_primary), ThemeTest.primary(controller.get()));
		// The choice opens no new dialog; only the changeTheme menu item brings a fresh one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		shadowOf(controller.get()).clickMenuItem(R.id.changeTheme);
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("選擇佈景主題"));
	}

	@Test
	public void updateCheckAtStartEveryThreeDaysAndFromMenu() throws Exception {
		TestServer server = new TestServer();
		// Started by hand and stopped in finally, so the port is released even when an assertion
		// fails.
		server.start();
		try {
			// 超過三天後的 checkDay（跨年）重設，立即檢查
			prefs.edit().putInt("checkDay", today + 10).commit();
			// checkDay ten days ahead is outside the three-day window, so this launch checks at
			// once and stores today + 3.
			LauncherActivity launcher = launch(null);
			await(() -> ShadowDialog.getLatestDialog() != null);
			AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(text(update).contains("新版本 1.1"));
			assertEquals(today + 3, prefs.getInt("checkDay", 0));
			click(update.getButton(DialogInterface.BUTTON_POSITIVE));
			// The positive button starts a store intent for the app's package.
			assertEquals("market://details?id=tw.valnolix.bus", shadowOf(launcher).getNextStartedActivity().getDataString());

			// Clearing recorded dialogs lets assertNull below see only what the next launch shows.
			ShadowDialog.reset();
			// The server now reports version 1 1.0 instead of 2 1.1, and checkDay is still today +
			// 3, so the launch makes no check; the sleep and idle give any stray result time to
			// post.
			server.replace("version 2 1.1", "version 1 1.0");
			launcher = launch(null);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(ShadowDialog.getLatestDialog());
			// The menu item checks regardless of checkDay and reports the current-version case
			// with a toast.
			shadowOf(launcher).clickMenuItem(R.id.checkUpdate);
			await(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("目前已是最新版本", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void surveyFromFifteenthLaunchUntilAnswered() {
		// This launch raises LaunchTimes to 14, still too few for the survey, so the rate button
		// stays hidden; the next launch reaches 15 and shows it.
		prefs.edit().putInt("LaunchTimes", 13).commit();
		assertEquals(View.GONE, launch(null).findViewById(R.id.btnRate).getVisibility());
		// Answer 2 first, then 1; each launch in the loop adds one more to LaunchTimes.
		for (int which : new int[] {2, 1}) {
			LauncherActivity launcher = launch(null);
			View button = launcher.findViewById(R.id.btnRate);
			click(button);
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
			assertEquals(View.GONE, button.getVisibility());
			assertEquals(which, prefs.getInt("Satisfaction67", -1));
			// Only answers of 1 or lower set ShouldPromptRate67 true.
			assertEquals(which <= 1, prefs.getBoolean("ShouldPromptRate67", false));
			assertEquals(View.GONE, launch(null).findViewById(R.id.btnRate).getVisibility());
			// Removing the answer lets the button show again on the next loop's launch.
			prefs.edit().remove("Satisfaction67").commit();
		}
	}

	@Test
	public void ratePromptShowsAtStartOnceDue() throws Exception {
		// The library keeps one instance with the first application it saw: start from this test's.
		Field instance = AppRate.class.getDeclaredField("singleton");
		instance.setAccessible(true);
		// A null singleton makes the library build a new instance on this test's application;
		// setting it again in finally keeps it from carrying into later tests.
		instance.set(null, null);
		// The library's own preference file gets 14 launches and an install date 31 days back, so
		// its prompt is due on this launch. 31 × 24 × 3600 × 1000 = 2,678,400,000 ms is above the
		// int maximum of 2,147,483,647, hence the long literal.
		RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0).edit()
				.putInt("android_rate_launch_times", 14)
				.putLong("android_rate_install_date", System.currentTimeMillis() - 31 * 24 * 3600 * 1000L).commit();
		try {
			LauncherActivity launcher = launch(null);
			android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(launcher.getString(hotchemi.android.rate.R.string.rate_dialog_title),
					shadowOf(prompt).getTitle().toString());
			click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
			// The store intent is read from the application's shadow, not the activity's,
			// alongside AppRateState 1 in the app's preferences.
			assertEquals(1, prefs.getInt("AppRateState", 0));
			assertEquals("https://play.google.com/store/apps/details?id=tw.valnolix.bus",
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		} finally {
			instance.set(null, null);
		}
	}

	@Test
	public void pushNotificationShowsDetailsAndOpensViewer() {
		// An intent carrying google.message_id plus the title, detail and url extras is what this
		// test passes as a tapped push.
		Intent push = new Intent().putExtra("google.message_id", "1").putExtra("title", "改道")
				.putExtra("detail", "307 改道").putExtra("url", "http://app.example/n");
		LauncherActivity launcher = launch(push);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(text(dialog).contains("307 改道"));
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// The viewer built from the started intent takes the title as its own and loads url in its
		// WebView.
		NotificationViewer viewer = Robolectric.buildActivity(NotificationViewer.class, next).setup().get();
		assertEquals("改道", viewer.getTitle().toString());
		assertEquals("http://app.example/n", shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());

		// Without url the dialog hides its positive button and keeps only the negative one.
		push.removeExtra("url");
		launch(push);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void menuOpensFacebookPageAndPrivacyPolicy() {
		LauncherActivity launcher = launch(null);
		// The first click, with no package installed, starts a web address; after a package of the
		// named id is installed through the package manager shadow, the same item starts the app's
		// page scheme instead.
		shadowOf(launcher).clickMenuItem(R.id.openFbPage);
		assertEquals("https://www.facebook.com/ExamplePage", shadowOf(launcher).getNextStartedActivity().getDataString());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(launcher.getPackageManager()).installPackage(facebook);
		shadowOf(launcher).clickMenuItem(R.id.openFbPage);
		assertEquals("fb://page/100000000000000", shadowOf(launcher).getNextStartedActivity().getDataString());

		shadowOf(launcher).clickMenuItem(R.id.privacyPolicy);
		// The privacy dialog's custom frame holds the WebView as its first child.
		WebView web = (WebView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
		assertEquals("http://app.example/privacy_policy.htm", shadowOf(web).getLastLoadedUrl());
	}
}

/*
 * Exercises the route screens end to end under Robolectric: a region button on the launcher, the
 * route list, then RouteQuery or RouteQueryHW fed by TestServer. Loading runs off the main thread,
 * so the helpers pair real sleeps with manual runs of the main looper. RouteMapTest reuses these
 * helpers through a static import. next and resumed take up the activity the previous screen
 * started, and open chains the first three screens. row, title, popup and pick read or drive the
 * lists as a user would.
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.viewpagerindicator.TitleProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import tw.valnolix.bus.R;
import tw.valnolix.bus.TestServer;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.StopGroup;

@RunWith(RobolectricTestRunner.class)
public class RouteQueryTest {
	@Rule
	public TestServer server = new TestServer();
	/**
	 * Update text shown once a refresh of arrival times has succeeded.
	 */
	static final String DONE = "到站時間已更新";

	static <T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		// The unchecked cast relies on the caller: a mismatched T fails only where the result is
		// used.
		Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	// 開啟下一個畫面，先不處理背景執行緒的回報與地圖
	public static <T extends Activity> T resumed(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
		// Unlike next, this stops after resume and skips Robolectric's postCreate and visible
		// steps.
		return Robolectric.buildActivity(c, i).create().start().resume().get();
	}

	// 啟動畫面 → 地區路線列表 → 點選路線
	static <T extends Activity> T open(int button, String name) throws Exception {
		// When no row matches name, nothing is started, and resumed fails with a
		// NullPointerException on the missing intent.
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		launcher.findViewById(button).performClick();
		Activity routes = next(launcher);
		ListView list = routes.findViewById(R.id.listRoutes);
		for (int i = 0; i < list.getCount(); i++)
			if (((Route) list.getItemAtPosition(i)).name.equals(name))
				list.performItemClick(null, i, i);
		return resumed(routes);
	}

	static void idle(int seconds) {
		// idleFor moves the paused main looper's clock ahead and runs what falls due; idle(0) runs
		// only tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 30 times at 100 ms, about three seconds of real time. It runs the main
		// looper after each sleep so results posted by worker threads get handled. The final
		// assert fails the test if the condition never held.
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	// 離開畫面（false）或回到畫面（true）
	public static void visible(Activity a, boolean resumed) {
		// Calls only onPause or onResume; the activity is not stopped or started.
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		if (resumed)
			in.callActivityOnResume(a);
		else
			in.callActivityOnPause(a);
	}

	static void awaitText(TextView view, String text) throws InterruptedException {
		await(() -> view.getText().toString().equals(text));
	}

	// 站名 到站時間 在此站的車輛
	static String row(ListView list, int i) {
		// A new row is built with no view to reuse. The three texts are joined with spaces and
		// trimmed, so an empty bus field gives "西門 尚未發車".
		View v = list.getAdapter().getView(i, null, list);
		String s = "";
		for (int id : new int[]{R.id.stopName, R.id.estTime, R.id.busInfo})
			s += ((TextView) v.findViewById(id)).getText() + " ";
		return s.trim();
	}

	static String title(RouteQuery q, int page) {
		// Tab titles come from the pager adapter, which must implement TitleProvider.
		return ((TitleProvider) q.viewPager.getAdapter()).getTitle(page);
	}

	static PopupMenu popup(ListView list, int i) {
		// Clicks row i with a freshly built row view and returns the popup that click showed.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	static void pick(PopupMenu popup, int id) {
		// Calls the popup's listener directly with the item of that id. In these tests 0 opens the
		// stop, 1 adds it to favourites, 2 lists nearby stops and 3 opens the map.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
	}

	@Test
	public void routeArrivalsCountDownUpdateAndRefresh() throws Exception {
		RouteQuery q = open(R.id.btnTaipei, "307");
		assertTrue(ShadowDialog.getShownDialogs().contains(q.progressDialog));
		// 載入時離開畫面，回來立即更新
		visible(q, false);
		await(() -> !q.progressDialog.isShowing());
		visible(q, true);
		assertEquals("更新中", q.updateText.getText().toString());
		awaitText(q.updateText, DONE);
		assertEquals("往  撫遠街", title(q, 0));
		assertEquals("往  板橋車站", title(q, 1));
		assertEquals("西門 進站中 KKA-3071", row(q.forwardList, 1));
		idle(6);
		// Six seconds into a 30-second cycle leaves 24.
		assertEquals("24秒後更新", q.updateText.getText().toString());
		// 一秒內離開又回來，倒數照舊
		visible(q, false);
		visible(q, true);
		assertEquals("24秒後更新", q.updateText.getText().toString());

		// 公車往前一站；選單的重新整理在下一秒更新
		server.replace("b KKA-3071 1001 0 2 -", "b KKA-3071 1001 0 3 -");
		shadowOf(q).clickMenuItem(R.id.Refresh);
		idle(1);
		assertEquals("更新中", q.updateText.getText().toString());
		awaitText(q.updateText, DONE);
		assertEquals("西門 尚未發車", row(q.forwardList, 1));
		assertEquals("臺北車站 進站中 KKA-3071", row(q.forwardList, 2));

		// Showing the provider appends it to the row, here 首都客運.
		q.findViewById(R.id.chkShowProvider).performClick();
		assertEquals("臺北車站 進站中 KKA-3071  首都客運", row(q.forwardList, 2));

		shadowOf(q).clickMenuItem(R.id.routeInfo);
		WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
		// The info page URL carries region 1 and route id 1001, which belong to route 307.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("routeInfo.php?region=1&routeId=1001&theme=-1"));

		server.stop();
		// Thirty seconds bring the next automatic refresh, which now fails.
		idle(30);
		awaitText(q.updateText, "時間更新失敗，五秒後重試");
	}

	@Test
	public void unansweredLoadShowsErrorAndCancelClosesScreen() throws Exception {
		// With the server stopped before opening, loading fails and the dialog shows the
		// connection error.
		server.stop();
		RouteQuery q = open(R.id.btnTaipei, "307");
		await(() -> !q.progressDialog.isShowing());
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("無法連線，請檢查連線或稍後再嘗試", message.getText().toString());

		RouteQuery.start(q, q.route);
		RouteQuery cancelled = next(q);
		// Cancelling the progress dialog of a new load finishes that screen.
		cancelled.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void stopActionsFromRouteRow() throws Exception {
		RouteQuery q = open(R.id.btnTaipei, "307");
		awaitText(q.updateText, DONE);
		assertEquals(4, popup(q.forwardList, 1).getMenu().size());

		pick(popup(q.forwardList, 1), 0);
		assertEquals("西門", next(q).getTitle());
		pick(popup(q.forwardList, 1), 2);
		ListView nearby = next(q).findViewById(R.id.listStops);
		assertEquals("西門", ((StopGroup) nearby.getItemAtPosition(0)).getFirst().name);

		pick(popup(q.forwardList, 1), 1);
		assertEquals("已加入常用站牌：西門", ShadowToast.getTextOfLatestToast());
		// The favourites screen must list the stop just added as its only entry.
		MyStop.launch(q, false);
		MyStop myStop = next(q);
		await(() -> !myStop.loadingDialog.isShowing());
		ListView mine = myStop.findViewById(R.id.listStops);
		assertEquals(1, mine.getCount());
		assertEquals("西門", ((StopGroup) mine.getItemAtPosition(0)).getFirst().name);

		// Action 3 on row 2 of the backward list opens the map on the backward direction, with the
		// camera at latitude 25.0421 and zoom 16.
		pick(popup(q.backwardList, 2), 3);
		RouteMap map = next(q);
		idle(0);
		assertEquals(R.id.btnBackward, map.directionGroup.getCheckedRadioButtonId());
		assertEquals(25.0421, map.map.getLastCameraUpdate().target.latitude, 1e-6);
		assertEquals(16, map.map.getLastCameraUpdate().zoom, 0);
	}

	@Test
	public void intercityPathsPickerUpdateAndActions() throws Exception {
		RouteQueryHW h = open(R.id.btnHighway, "1815");
		await(() -> h.routePickerDialog != null);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The first path picker cannot be dismissed without a choice; the one opened by
		// btnChangePath can.
		assertFalse(shadowOf(picker).isCancelable());
		assertEquals("中壢火車站－臺北車站", shadowOf(picker).getItems()[1]);
		shadowOf(picker).clickOnItem(1);
		assertEquals(1, h.pager.getCurrentItem());
		h.findViewById(R.id.btnChangePath).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());

		ListView path1 = h.pageViews.get(0).findViewById(R.id.listStops);
		ListView path2 = h.pageViews.get(1).findViewById(R.id.listStops);
		assertEquals("板橋車站 尚未發車 181-KK", row(path1, 1));
		assertEquals("桃園火車站 尚未發車", row(path2, 1));
		// 公車改走另一條路徑
		server.replace("b 181-KK 1815 1 - 25.0015,121.3900", "b 181-KK 1815 2 1 -");
		// The next automatic refresh, 30 seconds on, picks up the bus on the second path.
		idle(30);
		awaitText(h.updateText, DONE);
		assertEquals("板橋車站 尚未發車", row(path1, 1));
		assertEquals("中壢火車站 進站中 181-KK", row(path2, 0));
		assertEquals("桃園火車站 將到站", row(path2, 1));
		idle(6);
		visible(h, false);
		visible(h, true);
		assertEquals("24秒後更新", h.updateText.getText().toString());

		pick(popup(path2, 1), 2);
		assertTrue(next(h) instanceof NearbyStop);
		pick(popup(path2, 1), 3);
		// Action 3 on the second path passes SHOW_PATH 1; the intent is read without building the
		// map.
		assertEquals(1, shadowOf(h).getNextStartedActivity().getIntExtra("SHOW_PATH", 0));
	}

	@Test
	public void busesMatchStopsByRegionRules() throws Exception {
		// 高雄：車輛只給站牌代碼
		RouteQuery q = open(R.id.btnKaohsiung, "60");
		awaitText(q.updateText, DONE);
		// The Kaohsiung bus carries only a stop code, yet it is matched to 高雄車站.
		assertEquals("高雄車站 尚未發車 060-KH", row(q.forwardList, 0));

		// 台北：站牌只在另一方向時改為該方向
		RouteQuery taipei = open(R.id.btnTaipei, "307");
		awaitText(taipei.updateText, DONE);
		// After this stop code changes, the bus shows at 西門 in the backward list and leaves the
		// forward row.
		server.replace("10001:bq 10002:xm", "10001:bq 10007:xm");
		idle(30);
		awaitText(taipei.updateText, DONE);
		assertEquals("西門 將到站 KKA-3071", row(taipei.backwardList, 2));
		assertEquals("西門 進站中", row(taipei.forwardList, 1));

		// 台中：不往另一方向找
		RouteQuery taichung = open(R.id.btnTaichung, "30");
		awaitText(taichung.updateText, DONE);
		assertEquals("臺中車站 進站中 030-TC", row(taichung.forwardList, 0));
		// Once the stop code no longer matches, the Taichung bus appears in neither list.
		server.replace("s 5001 0 50001:tcst", "s 5001 0 50006:tcst");
		idle(30);
		awaitText(taichung.updateText, DONE);
		assertEquals("臺中車站 進站中", row(taichung.forwardList, 0));
		assertEquals("臺中車站 尚未發車", row(taichung.backwardList, 2));

		// 其他縣市：起訖站取自兩方向的末站
		server.replace("90002:mkl 90003:hp", "90002:mkl");
		// Opens route 9001 by id in region 0; its provider checkbox stays invisible.
		RouteQuery.startByRouteId(q, 0, 9001);
		RouteQuery other = next(q);
		awaitText(other.updateText, DONE);
		assertEquals("往  廟口", title(other, 0));
		assertEquals("往  基隆火車站", title(other, 1));
		assertEquals(View.INVISIBLE, other.findViewById(R.id.chkShowProvider).getVisibility());
	}
}

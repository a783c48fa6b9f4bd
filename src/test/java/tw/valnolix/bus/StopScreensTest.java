/*
 * Robolectric tests of the stop screens (favourite stops, arrivals at a stop, nearby stops) and of
 * Stop's estimate text and time ordering. A TestServer rule serves arrival data to each test, and
 * setUp builds the launcher the screens start from. next builds whichever activity was last
 * started and, given a text, waits until its txtUpdate view shows it, so checks run after the
 * first fetch. pick clicks a row and then an item of the popup menu that opens, which is how stops
 * are saved, routes opened and nearby stops found.
 */
package tw.valnolix.bus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.valnolix.bus.activity.RouteQueryTest.visible;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import tw.valnolix.bus.activity.*;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;

@RunWith(RobolectricTestRunner.class)
public class StopScreensTest {
	@Rule
	public TestServer server = new TestServer();
	Activity launcher;

	@Before
	public void setUp() throws Exception {
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	// 等背景執行緒（至多約 3 秒）
	static void settle(BooleanSupplier done) throws Exception {
		// Returns after 30 rounds even if done is still false; the caller's assertion then fails.
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Activity next(Activity a, String update) throws Exception {
		Intent n = shadowOf(a).getNextStartedActivity();
		// A null intent here throws a NullPointerException; a null update means no wait.
		Activity b = Robolectric.buildActivity(Class.forName(n.getComponent().getClassName()).asSubclass(Activity.class), n).setup().get();
		if (update != null)
			settle(() -> update.equals(text(b, R.id.txtUpdate)));
		return b;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listStops);
	}

	static String row(ListView l, int i) {
		// Rows become bracketed strings like " [307] [往  撫遠街] [將到站]" through StartApp.text.
		return StartApp.text(l.getAdapter().getView(i, null, l));
	}

	// 點列，再點動作選單的項目
	static void pick(ListView l, int row, int menuId) {
		// The row view passed to the click is freshly built from the adapter.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// The menu listener is called directly with the item of that id rather than through a
		// click on the popup.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(menuId));
	}

	// 路線查詢畫面的去程列表
	ListView forwardStops(int region, int routeId) throws Exception {
		RouteQuery.startByRouteId(launcher, region, routeId);
		// The forward list is found by view tag 1 once the first arrival fetch has finished.
		return (ListView) next(launcher, "到站時間已更新").getWindow().getDecorView().findViewWithTag(1);
	}

	@Test
	public void favouriteStopsListedAndOpenArrivals() throws Exception {
		launcher.findViewById(R.id.btnMyStop).performClick();
		ListView none = list(next(launcher, null));
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您目前尚未加入任何常用站牌", ShadowToast.getTextOfLatestToast());
		assertEquals(0, none.getCount());

		ListView forward = forwardStops(1, 1001);
		// Menu item 1 on rows 0 and 2 saves those stops to myStops.
		pick(forward, 0, 1);
		pick(forward, 2, 1);
		String saved = PreferenceManager.getDefaultSharedPreferences(launcher).getString("myStops", "");
		// Extra entries wrapped around the saved value, including the name 不存在 that has no data,
		// must not add rows; the list must still settle at two.
		PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("myStops", "x_,y_|1_,不存在_|" + saved + "_|1").apply();

		launcher.findViewById(R.id.btnMyStop).performClick();
		Activity myStop = next(launcher, null);
		ListView stops = list(myStop);
		settle(() -> stops.getCount() == 2);
		assertEquals(2, stops.getCount());
		assertEquals(" [板橋車站] [藍1、307、F212、板南快速、通勤12]", row(stops, 0));
		assertEquals(" [臺北車站] [橘2、262、307、1510、板南快速、通勤12、忠孝新幹線]", row(stops, 1));
		stops.performItemClick(null, 1, 1);
		Activity arrivals = next(myStop, "到站時間已更新");
		assertEquals("臺北車站", arrivals.getTitle());
		// Arrivals at 臺北車站 list 14 rows from the sample data.
		assertEquals(14, list(arrivals).getCount());
	}

	@Test
	public void stopArrivalsRefreshSortAndPopup() throws Exception {
		// Only city and name are set, and that is enough for launchForStop.
		Stop stop = new Stop();
		stop.city = 1;
		stop.name = "臺北車站";
		StopQuery.launchForStop(launcher, stop);
		Activity query = next(launcher, "到站時間已更新");
		ListView rows = list(query);
		// Rows 4 to 6 cover arriving soon, not yet departed and last bus gone.
		assertEquals(" [307] [往  撫遠街] [將到站]", row(rows, 4));
		assertEquals(" [307] [往  板橋車站] [尚未發車]", row(rows, 5));
		assertEquals(" [1510] [往  臺北車站] [末班駛離]", row(rows, 6));

		// 5 秒後倒數，重新整理在下一秒更新，取得伺服器的新答案
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Hiding and showing the screen through visible must leave the countdown where it was.
		assertEquals("24秒後更新", text(query, R.id.txtUpdate));
		visible(query, false);
		visible(query, true);
		assertEquals("24秒後更新", text(query, R.id.txtUpdate));
		// The data line for vehicle KKA-3071 changes one field, so the refreshed row reads 3分;
		// replace throws if the line is missing.
		server.replace("b KKA-3071 1001 0 2 -", "b KKA-3071 1001 0 1 -");
		shadowOf(query).clickMenuItem(R.id.Refresh);
		// One second after the refresh the label reads 更新中 while the fetch runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("更新中", text(query, R.id.txtUpdate));
		settle(() -> "到站時間已更新".equals(text(query, R.id.txtUpdate)));
		assertEquals(" [307] [往  撫遠街] [3分]", row(rows, 4));

		// Sorting by time moves the arriving bus to row 0 and places not-yet-departed rows after
		// the timed ones.
		shadowOf(query).clickMenuItem(R.id.sortByTime);
		assertEquals(" [忠孝新幹線] [往  市政府] [進站中]", row(rows, 0));
		assertEquals(" [307] [往  撫遠街] [3分]", row(rows, 4));
		assertEquals(" [橘2] [往  景美] [尚未發車]", row(rows, 5));

		// Popup item 0 opens RouteQuery for route 1001; item 1 opens RouteMap with the row's Stop
		// and a route of 8 stops.
		pick(rows, 4, 0);
		Intent route = shadowOf(query).getNextStartedActivity();
		assertEquals(RouteQuery.class.getName(), route.getComponent().getClassName());
		assertEquals(1001, ((Route) route.getSerializableExtra("QUERY_ROUTE")).routeId);
		pick(rows, 4, 1);
		Intent map = shadowOf(query).getNextStartedActivity();
		assertEquals(RouteMap.class.getName(), map.getComponent().getClassName());
		assertEquals(rows.getAdapter().getItem(4), map.getSerializableExtra("STOP"));
		assertEquals(8, ((Route) map.getSerializableExtra("ROUTE")).stops.size());
	}

	@Test
	public void missingStopListAndFailedFetch() throws Exception {
		Stop stop = new Stop();
		stop.city = 1;
		stop.name = "不存在";
		StopQuery.launchForStop(launcher, stop);
		// For an unknown name the toast appears during launchForStop itself, before the screen is
		// built.
		assertEquals("找不到站牌行經路線的資料", ShadowToast.getTextOfLatestToast());
		Activity query = next(launcher, null);
		assertEquals("載入站牌發生問題，請重新嘗試", ShadowToast.getTextOfLatestToast());
		assertNull(list(query).getAdapter());
		// Sorting with no adapter set must not throw.
		shadowOf(query).clickMenuItem(R.id.sortByTime);

		// With the server stopped the fetch fails, the label shows the retry text, and after 4 s
		// it reads 2秒後更新.
		server.stop();
		stop.name = "西門";
		StopQuery.launchForStop(launcher, stop);
		query = next(launcher, "時間更新失敗，五秒後重試");
		assertEquals("時間更新失敗，五秒後重試", text(query, R.id.txtUpdate));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("2秒後更新", text(query, R.id.txtUpdate));
	}

	@Test
	public void nearbyStopsNearestFirst() throws Exception {
		ListView forward = forwardStops(5, 5003);
		pick(forward, 1, 2);
		// Item 2 on row 1 opens the nearby stops; that start is read from the route screen,
		// reached through the list's context.
		Activity nearby = next((Activity) forward.getContext(), null);
		ListView groups = list(nearby);
		// Two stop groups, nearest first, each listing its routes.
		assertEquals(2, groups.getCount());
		assertEquals(" [新光三越] [300、301、BRT專用道]", row(groups, 0));
		assertEquals(" [臺中市政府] [35]", row(groups, 1));
		groups.performItemClick(null, 1, 1);
		Activity arrivals = next(nearby, "到站時間已更新");
		assertEquals("臺中市政府", arrivals.getTitle());
		assertEquals(2, list(arrivals).getCount());
	}

	@Test
	public void estimateTextAndTimeOrder() {
		Stop[] s = new Stop[6];
		int[][] v = {{Stop.STATUS_NORMAL, 180}, {Stop.STATUS_NOT_DEPARTED, 30}, {Stop.STATUS_NORMAL, 59},
				{Stop.STATUS_NO_SERVICE, -1}, {Stop.STATUS_NORMAL, 60}, {Stop.STATUS_NORMAL, -1}};
		for (int i = 0; i < s.length; i++) {
			s[i] = new Stop();
			s[i].stopId = i;
			s[i].status = v[i][0];
			s[i].estimate = v[i][1];
			s[i].updateEstimateText();
		}
		// The clone keeps s in input order for the text checks; the list over the clone is sorted
		// in place.
		List<Stop> sorted = Arrays.asList(s.clone());
		sorted.sort(Stop.TIME_COMPARATOR);
		// Normal estimates come first in ascending order (59, 60, 180), then not departed, then no
		// service, then the normal stop with -1. An estimate of 180 s shows as 3分 (180 / 60), 59
		// as 進站中, 60 as 將到站, and -1 as 尚未發車.
		assertEquals(Arrays.asList(s[2], s[4], s[0], s[1], s[3], s[5]), sorted);
		String[] texts = {"3分", "尚未發車", "進站中", "末班駛離", "將到站", "尚未發車"};
		for (int i = 0; i < s.length; i++)
			assertEquals(texts[i], s[i].estimateText);
	}
}

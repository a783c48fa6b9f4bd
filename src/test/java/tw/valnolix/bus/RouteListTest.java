/*
 * Robolectric tests of the route list screens reached from the launcher. open builds a launcher,
 * clicks a region button and builds whatever activity that started into the screen field, which
 * press, names and tap then act on. press clicks keyboard keys found by exact text and returns the
 * route names the list adapter holds afterwards, so most checks pair a key sequence with the
 * filtered names and the title. The expected names come from the route database the launcher
 * prepares.
 */
package tw.valnolix.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.valnolix.bus.activity.LauncherActivity;
import tw.valnolix.bus.activity.RouteList;
import tw.valnolix.bus.model.Route;

@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
	/**
	 * The screen the helpers act on; each open replaces it.
	 */
	private Activity screen;

	// 從啟動畫面點按鈕，開啟下一個畫面
	private Activity open(int buttonId) throws Exception {
		// Building the launcher first also leaves the route database in place for the next screen.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		launcher.findViewById(buttonId).performClick();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// Class.forName with asSubclass builds whichever activity the button started, so one
		// helper serves both RouteList and TaichungPrice.
		return screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
	}

	// 點文字為 label 的按鈕，傳回列表的路線名稱
	private List<String> press(String... labels) {
		// A missing label makes find return null and performClick throw a NullPointerException,
		// failing at the key that does not exist.
		for (String label : labels)
			find(screen.findViewById(R.id.keyboard), label).performClick();
		return names();
	}

	private List<String> names() {
		ListView list = (ListView) screen.findViewById(R.id.listRoutes);
		List<String> names = new ArrayList<String>();
		// Reads the adapter rather than laid-out rows, so every filtered route counts even when it
		// is off screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Route) list.getAdapter().getItem(i)).name);
		return names;
	}

	private static View find(View v, String label) {
		// A depth-first search that needs the whole text to equal label; the first match in child
		// order wins, and null means none.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	private Intent tap(int position) {
		ListView list = (ListView) screen.findViewById(R.id.listRoutes);
		// The position is passed as both position and id; the result is the intent the row click
		// started, or null.
		list.performItemClick(null, position, position);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void taipeiKeyboardSearchesAndOpensRoute() throws Exception {
		open(R.id.btnTaipei);
		// The unfiltered count, compared again after clearing.
		int all = names().size();
		// Keys append: 3 then 0 searches 30, and only 307 matches in this data.
		assertEquals(Arrays.asList("307"), press("3", "0"));
		assertEquals("搜尋：30", screen.getTitle().toString());
		assertEquals(all, press("清除").size());
		assertEquals("路線列表", screen.getTitle().toString());
		// Each colour or letter key replaces the search with itself, as the title shows, and the
		// first route begins with that label.
		for (String label : new String[] {"紅", "橘", "藍", "棕", "綠", "F"}) {
			assertEquals(label, press(label).get(0).substring(0, label.length()));
			assertEquals("搜尋：" + label, screen.getTitle().toString());
		}
		// After 3, the 小 key starts a new search, so the title is 小1 rather than 3小1.
		assertEquals(Arrays.asList("小1", "市民小巴1"), press("3", "小", "1"));
		assertEquals("搜尋：小1", screen.getTitle().toString());
		assertEquals(Arrays.asList("262", "忠孝新幹線"), press("幹線"));
		assertEquals("搜尋：幹線", screen.getTitle().toString());
		// 更多：其他、跳蛙、F（數字接在 F 後）、其餘項目
		String[] more = {"貓空左線", "1510", "F212", "通勤12", "板南快速"};
		// Items 0 to 4 of the 更多 dialog each narrow the list to one route; item 2 is the F entry,
		// after which digits are typed.
		for (int i = 0; i < more.length; i++) {
			press("更多");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			assertEquals(Arrays.asList(more[i]), names());
		}
		press("更多");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Choosing F again and then pressing 2 searches F2, leaving only F212.
		assertEquals(Arrays.asList("F212"), press("2"));
		assertEquals("搜尋：F2", screen.getTitle().toString());

		// 手指捲動收起鍵盤，「顯示鍵盤」叫回
		ListView list = (ListView) screen.findViewById(R.id.listRoutes);
		// The listener is read from AbsListView's private mOnScrollListener field so scroll states
		// can be sent directly: a fling leaves the keyboard showing, a touch scroll hides it.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.keyboard).getVisibility());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertEquals(View.GONE, screen.findViewById(R.id.keyboard).getVisibility());
		screen.findViewById(R.id.btnShowKeyboard).performClick();
		// The show-keyboard button brings the keyboard back and hides itself.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.keyboard).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btnShowKeyboard).getVisibility());

		// Row 0 of the F2 search is F212; tapping it starts RouteQuery with that Route as
		// QUERY_ROUTE.
		Intent query = tap(0);
		assertEquals("tw.valnolix.bus.activity.RouteQuery", query.getComponent().getClassName());
		assertEquals("F212", ((Route) query.getSerializableExtra("QUERY_ROUTE")).name);
	}

	@Test
	public void regionButtonsFindTheirRoutes() throws Exception {
		// Each open builds a fresh launcher and screen, so no search carries over between regions.
		open(R.id.btnTaoyuan);
		assertEquals(Arrays.asList("L101"), press("L"));
		open(R.id.btnTaichung);
		assertEquals(Arrays.asList("300", "301", "BRT專用道"), press("專用道"));
		// The title shows 台灣大道專用道 while the key reads 專用道, so the title is not simply the keys
		// pressed.
		assertEquals("搜尋：台灣大道專用道", screen.getTitle().toString());
		open(R.id.btnTainan);
		for (String label : new String[] {"紅", "橘", "藍", "棕", "綠", "黃"})
			assertEquals(label, press(label).get(0).substring(0, 1));
		assertEquals(Arrays.asList("H31"), press("高鐵", "3"));
		open(R.id.btnKaohsiung);
		assertEquals(Arrays.asList("五福幹線"), press("幹線"));
		assertEquals(Arrays.asList("西子灣觀光"), press("其他"));
		assertEquals(Arrays.asList("E02"), press("快線", "0"));
		for (String label : new String[] {"JOY", "紅", "橘", "黃"})
			assertEquals(label, press(label).get(0).substring(0, label.length()));
		open(R.id.btnHighway);
		assertEquals(Arrays.asList("9117"), press("9"));
		// Highway routes start RouteQueryHW rather than RouteQuery.
		assertEquals("tw.valnolix.bus.activity.RouteQueryHW", tap(0).getComponent().getClassName());
	}

	@Test
	public void otherCitiesFilterFromUnfilteredList() throws Exception {
		open(R.id.btnOtherCity);
		ViewGroup cities = (ViewGroup) screen.findViewById(R.id.cityFilterList);
		// cityFilterList holds one key per city, four here.
		assertEquals(4, cities.getChildCount());
		assertEquals(Arrays.asList("101"), press("基隆市"));
		assertEquals(Arrays.asList("15"), press("新竹市"));
		// Typing 1 while 新竹市 is chosen still leaves 15, and the next city key filters from the
		// unfiltered list again, so 基隆市 finds 101.
		assertEquals(Arrays.asList("15"), press("1"));
		assertEquals(Arrays.asList("101"), press("基隆市"));
		assertEquals(Arrays.asList("7"), press("清除", "嘉義市"));
	}

	@Test
	public void unreadableDatabaseResetsItsVersion() throws Exception {
		Activity app = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		File db = app.getDatabasePath("busroute.db");
		// Overwriting the database the launcher prepared with plain text makes RouteList unable to
		// read it.
		Files.write(db.toPath(), "not a database".getBytes());
		screen = Robolectric.buildActivity(RouteList.class).setup().get();
		assertEquals(0, names().size());
		assertEquals("無法取得路線列表\n已為您重設資料庫，請重新啟動程式", ShadowToast.getTextOfLatestToast());
		// Expected outcome: an empty list, a toast asking for a restart, and the stored database
		// version currentRouteDB set to 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentRouteDB", -1));
	}

	@Test
	public void taichungFaresPerStop() throws Exception {
		open(R.id.btnTaichungPrice);
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView routes = dialog.getListView();
		// TaichungPrice opens with a route choice dialog; row 3 is route 301, which becomes the
		// title.
		routes.performItemClick(null, 3, 3);
		assertEquals("301", screen.getTitle().toString());
		ListView prices = (ListView) screen.findViewById(R.id.listPrices);
		// One price row per stop, three for 301; each row shows cash fares full/half and card
		// fares, where the card fare can read 免費 for free.
		assertEquals(3, prices.getAdapter().getCount());
		View first = prices.getAdapter().getView(0, null, prices), last = prices.getAdapter().getView(2, null, prices);
		assertEquals("臺中車站", ((TextView) first.findViewById(R.id.stopName)).getText().toString());
		assertEquals("投現：全20/半10　刷卡：免費", ((TextView) first.findViewById(R.id.priceInfo)).getText().toString());
		assertEquals("投現：全36/半18　刷卡：全12/半6", ((TextView) last.findViewById(R.id.priceInfo)).getText().toString());

		// 台中路線列表的票價選單
		open(R.id.btnTaichung);
		// In the Taichung route list, the btnPrice menu item starts TaichungPrice.
		shadowOf(screen).clickMenuItem(R.id.btnPrice);
		assertEquals("tw.valnolix.bus.activity.TaichungPrice",
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * End-to-end Robolectric tests of the bus-tracking screen, opened from the launcher and driven
 * against the TestServer rule, whose served lines tests edit with replace. The helpers open the
 * screen with an optional saved stickedBuses value, advance the main looper and poll until the
 * update label shows an expected text, and read or tap list rows and their popup menus. The tests
 * cover adding and renaming a bus, the countdown between refreshes, off-route, off-duty and failed
 * updates, the actions offered for each bus, and the map markers.
 */
package tw.valnolix.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tw.valnolix.bus.activity.CarQuery;
import tw.valnolix.bus.activity.LauncherActivity;
import tw.valnolix.bus.activity.OnlineBusMap;
import tw.valnolix.bus.activity.RouteQueryTest;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;

@RunWith(RobolectricTestRunner.class)
public class CarQueryTest {
	@Rule
	public TestServer server = new TestServer();
	CarQuery car;
	/**
	 * UPDATED is the label after a successful refresh, and OFF is the status a row shows for a bus
	 * that is online without a stop.
	 */
	static final String UPDATED = "車輛資訊已更新", OFF = "車輛在線，但找不到站牌資訊\n可能偏離路線或收班";

	// 從啟動畫面打開車輛追蹤；saved 為已儲存的車輛
	void open(String saved) {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		if (saved != null)
			PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("stickedBuses", saved).commit();
		launcher.findViewById(R.id.btnCarQuery).performClick();
		// CarQuery is built from the intent the launcher's button actually sent.
		car = Robolectric.buildActivity(CarQuery.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	// 經過 seconds 秒後，等背景更新寫出 update
	void waitFor(int seconds, String update) throws Exception {
		// This fires timers due within the span; the refresh runs in the background, so the loop
		// sleeps and idles up to 30 times (about three seconds) until the label matches.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		TextView text = (TextView) car.findViewById(R.id.txtUpdate);
		for (int i = 0; i < 30 && !text.getText().toString().equals(update); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(update, text.getText().toString());
	}

	View row(int position) {
		ListView list = (ListView) car.findViewById(R.id.listCars);
		// Builds a fresh row view from the adapter, so it reflects current data without scrolling.
		return list.getAdapter().getView(position, null, list);
	}

	String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	// 點選一列，回傳動作選單
	Menu tap(int position) {
		((ListView) car.findViewById(R.id.listCars)).performItemClick(row(position), position, position);
		// Reads the popup menu the row click opened, using Robolectric's record of the latest one.
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	void pick(int position, int item) {
		Menu menu = tap(position);
		// Calls the menu's click listener directly with the item at that index.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(item));
	}

	String saved() {
		// Null when nothing has been saved yet.
		return PreferenceManager.getDefaultSharedPreferences(car).getString("stickedBuses", null);
	}

	@Test
	public void addRenameAndComeBack() throws Exception {
		open(null);
		EditText input = (EditText) car.findViewById(R.id.edtBusId);
		// A plate without a dash is rejected with a toast, and the list stays empty.
		input.setText("kka3072");
		car.findViewById(R.id.btnAddBus).performClick();
		assertEquals("請輸入完整車號，包含「-」符號，如123-AB", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) car.findViewById(R.id.listCars)).getCount());

		input.setText("kka-3072");
		car.findViewById(R.id.btnAddBus).performClick();
		assertEquals("已加入追蹤，點選右方大頭釘可移除", ShadowToast.getTextOfLatestToast());
		// The plate is stored upper-cased, with no alias part.
		assertEquals("KKA-3072", saved());
		waitFor(0, UPDATED);
		// 返程，在臺北車站與西門之間
		assertEquals("307  往  板橋車站\n臺北車站  離站", text(0, R.id.carStatus));

		pick(0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("回家");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The alias is stored after a comma following the plate.
		assertEquals("KKA-3072,回家", saved());

		// 每約 30 秒更新一次
		server.replace("b KKA-3072 1001 1 - 25.0450,121.5126", "b KKA-3072 1001 1 - 25.0421,121.5081");
		// Five seconds into the cycle the label counts down to 25.
		waitFor(5, "25秒後更新");
		RouteQueryTest.visible(car, false);
		RouteQueryTest.visible(car, true);
		// Hiding and showing the screen does not restart the countdown, which still reads 25.
		waitFor(0, "25秒後更新");
		// After the remaining 25 seconds the refresh picks up the moved bus.
		waitFor(25, UPDATED);
		assertEquals("307  往  板橋車站\n西門  進站", text(0, R.id.carStatus));

		// 倒數中加入車輛，仍是同一個更新週期
		waitFor(6, "24秒後更新");
		input.setText("kka-3071");
		car.findViewById(R.id.btnAddBus).performClick();
		// The add triggers an immediate refresh, and six seconds later the label reads 24, the
		// same as after a timed refresh.
		waitFor(0, UPDATED);
		waitFor(6, "24秒後更新");

		// Reopening reloads the saved list, where the alias is shown with the plate in brackets.
		open(null);
		assertEquals("回家（KKA-3072）", text(0, R.id.carName));
	}

	@Test
	public void offRouteOffDutyOnlineOnlyAndRetry() throws Exception {
		// Moves one bus far from its route, and changes the last field of another line so that bus
		// shows 非營運狀態.
		server.replace("850-FR 1003 0 - 25.0890,121.5257", "850-FR 1003 0 - 25.2,121.7");
		server.replace("262-FA 1002 0 - 25.0522,121.5443 0 0", "262-FA 1002 0 - 25.0522,121.5443 0 1");
		// The middle plate is the one hidden once only online buses are shown.
		open("850-FR_|000-XX_|262-FA");
		waitFor(0, UPDATED);
		assertEquals(OFF, text(0, R.id.carStatus));
		assertEquals("262  往  民生社區\n南京復興  非營運狀態", text(2, R.id.carStatus));

		((CheckBox) car.findViewById(R.id.chkShowOnlineOnly)).setChecked(true);
		// Offline rows become GONE rather than removed, so row positions stay the same.
		assertEquals(View.VISIBLE, row(0).getVisibility());
		assertEquals(View.GONE, row(1).getVisibility());

		// With the server down the 30-second refresh fails and schedules a retry; restarting the
		// server lets that retry succeed within six seconds.
		server.stop();
		waitFor(30, "更新失敗，五秒後重試");
		server.start();
		waitFor(6, UPDATED);
		assertEquals("紅5  往  陽明山\n捷運劍潭站  離站", text(0, R.id.carStatus));

		// 首次更新時離開畫面，回來立即更新
		CarQuery.launch(car, false);
		car = RouteQueryTest.resumed(car);
		RouteQueryTest.visible(car, false);
		// A one-element array lets the anonymous observer set a flag that the lambda below reads.
		boolean[] notified = {false};
		((ListView) car.findViewById(R.id.listCars)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notified[0] = true;
			}
		});
		// Waits until the adapter reports a change, meaning the first refresh finished while the
		// screen was hidden.
		StopScreensTest.settle(() -> notified[0]);
		RouteQueryTest.visible(car, true);
		// No idling happens between becoming visible and this check, so 更新中 must be set
		// immediately.
		assertEquals("更新中", ((TextView) car.findViewById(R.id.txtUpdate)).getText().toString());
	}

	@Test
	public void actionsOnTrackedBuses() throws Exception {
		// Items 1, 2 and 3 of a row's menu start activities carrying the route, the stop name and
		// the stop, respectively.
		open("262-FA_|KKA-3071_|000-XX");
		waitFor(0, UPDATED);
		assertEquals(4, tap(0).size());
		pick(0, 1);
		Intent next = shadowOf(car).getNextStartedActivity();
		assertEquals("262", ((Route) next.getSerializableExtra("QUERY_ROUTE")).name);
		pick(0, 2);
		assertEquals("南京復興", shadowOf(car).getNextStartedActivity().getStringExtra("STOP_NAME"));
		pick(0, 3);
		assertEquals(10011, ((Stop) shadowOf(car).getNextStartedActivity().getSerializableExtra("STOP")).stopId);

		// 資料檔只給站牌的車輛，車輛動態給該站位置
		pick(1, 2);
		assertEquals("西門", shadowOf(car).getNextStartedActivity().getStringExtra("STOP_NAME"));
		pick(1, 3);
		assertEquals(10002, ((Stop) shadowOf(car).getNextStartedActivity().getSerializableExtra("STOP")).stopId);
		// The third plate's menu offers only one item.
		assertEquals(1, tap(2).size());
	}

	@Test
	public void mapShowsTrackedBuses() throws Exception {
		// Three saved buses should give three markers, titled by plate in saved order.
		open("262-FA_|KKA-3071_|KKA-3072");
		waitFor(0, UPDATED);
		shadowOf(car).clickMenuItem(R.id.busStopMap);
		OnlineBusMap map = Robolectric.buildActivity(OnlineBusMap.class, shadowOf(car).getNextStartedActivity()).setup().get();
		// The array lets the callback hand the map out; idling the looper delivers it.
		final GoogleMap[] got = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap m) {
				got[0] = m;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, got[0].getMarkers().size());
		assertEquals("262-FA", got[0].getMarkers().get(0).getTitle());
		assertEquals("KKA-3071", got[0].getMarkers().get(1).getTitle());
		assertEquals("KKA-3072", got[0].getMarkers().get(2).getTitle());
	}
}

/*
 * Drives the route map screens through RouteQueryTest's helpers against TestServer data. It covers
 * the city map switching directions and marker options, its fallback to database stops when live
 * data failed, and the intercity map switching paths. Markers are read back from the GoogleMap
 * stub and turned into text by shown().
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.valnolix.bus.activity.RouteQueryTest.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.valnolix.bus.R;
import tw.valnolix.bus.TestServer;

@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {
	@Rule
	public TestServer server = new TestServer();

	// 顯示中的標記：公車為車號，站牌為 s
	static String shown(GoogleMap map) {
		// Each visible marker adds its title and a space, or "s" when it has no title, which marks
		// a stop. Bus KKA-3072 followed by four stops gives "KKA-3072 ssss", so bus markers come
		// first in the list.
		String s = "";
		for (Marker m : map.getMarkers())
			if (m.isVisible())
				s += m.getTitle() == null ? "s" : m.getTitle() + " ";
		return s;
	}

	@Test
	public void routeMapSwitchesDirectionsAndDisplayOptions() throws Exception {
		RouteQuery q = open(R.id.btnTaipei, "307");
		awaitText(q.updateText, DONE);
		// Page 1 is the second direction, so the map opens on 往 板橋車站.
		q.viewPager.setCurrentItem(1);
		shadowOf(q).clickMenuItem(R.id.busStopMap);
		RouteMap m = next(q);
		// Runs the map-loaded callback that the stub posts to the main looper.
		idle(0);
		assertEquals("往 板橋車站", m.directionText.getText().toString());
		assertEquals("KKA-3072 ssss", shown(m.map));
		// Polyline 0 is the other direction and stays hidden; polyline 1 draws the shown direction
		// with four points.
		assertFalse(m.map.getPolylines().get(0).isVisible());
		assertEquals(4, m.map.getPolylines().get(1).getPoints().size());
		assertTrue(m.map.getPolylines().get(1).isVisible());

		m.findViewById(R.id.btnForward).performClick();
		assertEquals("往 撫遠街", m.directionText.getText().toString());
		assertEquals("KKA-3071 ssss", shown(m.map));
		// 沒有位置的公車在它的站牌（西門）
		assertEquals(121.5081, m.map.getMarkers().get(0).getPosition().longitude, 1e-6);
		shadowOf(m).clickMenuItem(R.id.showCarIds);
		assertNotNull(m.map.getMarkers().get(0).getIcon().getBitmap());
		shadowOf(m).clickMenuItem(R.id.showCars);
		assertEquals(R.drawable.bus_marker, m.map.getMarkers().get(0).getIcon().getResourceId());
		shadowOf(m).clickMenuItem(R.id.noStops);
		assertEquals("KKA-3071 ", shown(m.map));
		shadowOf(m).clickMenuItem(R.id.noCars);
		assertEquals("", shown(m.map));
		shadowOf(m).clickMenuItem(R.id.showStops);
		assertEquals("ssss", shown(m.map));

		// 未載入動態：站牌取自路線資料庫
		server.stop();
		// Reopens the same route with the server down, so live data never arrives.
		RouteQuery.start(q, q.route);
		RouteQuery failed = next(q);
		await(() -> !failed.progressDialog.isShowing());
		shadowOf(failed).clickMenuItem(R.id.busStopMap);
		m = next(failed);
		idle(0);
		assertEquals("往 撫遠街", m.directionText.getText().toString());
		assertEquals("ssss", shown(m.map));
		// Both directions' eight stops get markers, but only the four of the shown direction are
		// visible.
		assertEquals(8, m.map.getMarkers().size());
	}

	@Test
	public void intercityPathMapRedrawsChosenPath() throws Exception {
		// Replaces the bus's coordinates with a stop entry, so the map has to place it at its
		// stop.
		server.replace("b 181-KK 1815 1 - 25.0015,121.3900", "b 181-KK 1815 1 2 -");
		RouteQueryHW h = open(R.id.btnHighway, "1815");
		await(() -> h.routePickerDialog != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(h).clickMenuItem(R.id.busStopMap);
		RouteMapHW m = resumed(h);
		// 地圖未就緒時選顯示方式
		shadowOf(m).clickMenuItem(R.id.showCars);
		idle(0);
		assertEquals("臺北車站－中壢火車站", m.directionText.getText().toString());
		assertEquals("181-KK ssss", shown(m.map));
		// 沒有位置的公車在它的站牌（板橋車站）
		assertEquals(121.4637, m.map.getMarkers().get(0).getPosition().longitude, 1e-6);
		shadowOf(m).clickMenuItem(R.id.showCarIds);
		assertNotNull(m.map.getMarkers().get(0).getIcon().getBitmap());
		shadowOf(m).clickMenuItem(R.id.noCars);
		shadowOf(m).clickMenuItem(R.id.noStops);
		assertEquals("", shown(m.map));

		m.findViewById(R.id.btnChangePath).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("中壢火車站－臺北車站", m.directionText.getText().toString());
		// The polylines are rebuilt for the chosen path, so get(0) is now that path's line.
		assertEquals(121.2256, m.map.getPolylines().get(0).getPoints().get(0).longitude, 1e-6);
		shadowOf(m).clickMenuItem(R.id.showStops);
		shadowOf(m).clickMenuItem(R.id.showCars);
		// 181-KK runs on the first path, so with cars shown again only the four stops appear.
		assertEquals("ssss", shown(m.map));
	}
}

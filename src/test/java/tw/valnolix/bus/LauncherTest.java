/*
 * Starts the launcher and checks that it has copied the bundled route database and recorded its
 * version, then follows the 桃園市 button into RouteList and checks that every listed route has
 * region 3.
 */
package tw.valnolix.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.valnolix.bus.activity.LauncherActivity;
import tw.valnolix.bus.activity.RouteList;
import tw.valnolix.bus.model.Route;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherWritesDatabaseAndOpensRegionRouteList() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

		// 內建路線資料庫已複製，版本已記錄
		assertTrue(launcher.getDatabasePath("busroute.db").length() > 0);
		// The stored currentRouteDB must equal the includedRouteDB string resource parsed as an
		// int; the default of 0 makes a missing value fail.
		assertEquals(Integer.parseInt(launcher.getString(R.string.includedRouteDB)),
				PreferenceManager.getDefaultSharedPreferences(launcher).getInt("currentRouteDB", 0));

		Button taoyuan = (Button) launcher.findViewById(R.id.btnTaoyuan);
		assertEquals("桃園市", taoyuan.getText().toString());
		taoyuan.performClick();

		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(RouteList.class.getName(), next.getComponent().getClassName());
		// RouteList is built from the intent the button click produced.
		RouteList routeList = Robolectric.buildActivity(RouteList.class, next).setup().get();
		ListAdapter routes = ((ListView) routeList.findViewById(R.id.listRoutes)).getAdapter();
		assertTrue(routes.getCount() > 0);
		// Each adapter item is a Route; an empty list fails the count check above rather than
		// passing this loop vacuously.
		for (int i = 0; i < routes.getCount(); i++)
			assertEquals(3, ((Route) routes.getItem(i)).region);
	}
}

/*
 * Checks RouteDatabase against the bundled busroute.db. setUp copies it from the raw resource into
 * the app's database path before every test, and tearDown closes it. The tests cover route
 * searches by region and query string, loading a route's stops, grouping stops by name or
 * position, fares, and finding the stop nearest a bus.
 */
package tw.valnolix.bus.data;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.valnolix.bus.R;
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.model.StopGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RouteDatabaseTest {
    private RouteDatabase db;

    @Before
    public void setUp() throws Exception {
        // 同 MainActivity.copyRawDatabase
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("busroute.db");
        // The databases folder may not exist yet, and REPLACE_EXISTING gives each test an
        // unchanged copy.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getResources().openRawResource(R.raw.busroute)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        db = new RouteDatabase(context);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private List<String> names(int region, String query) {
        // Route names in the order getRoutes returns them.
        List<String> names = new ArrayList<String>();
        for (Route route : db.getRoutes(region, query))
            names.add(route.name);
        return names;
    }

    @Test
    public void getRoutesTakesRouteListQueries() {
        assertEquals(Arrays.asList("307"), names(1, "30"));
        // Query strings are those of the route list's keyboard buttons; several add conditions on
        // columns such as od, name and searchKey.
        assertEquals(Arrays.asList("262", "忠孝新幹線"), names(1, "%幹線%' OR od LIKE '%幹線"));
        assertEquals(Arrays.asList("貓空左線"), names(1, "%' AND searchKey LIKE '%O"));
        assertEquals(Arrays.asList("西子灣觀光"), names(8, "%' AND searchKey LIKE '%O"));
        assertEquals(Arrays.asList("小1", "市民小巴1"), names(1, "小%' OR name LIKE '市民小巴"));
        assertEquals(Arrays.asList("小1", "市民小巴1"), names(1, "小1%' OR name LIKE '市民小巴1"));
        // In region 5, 300 and 301 match LIKE '30%' while the route named exactly 30 is left out,
        // and BRT專用道 matches the first pattern.
        assertEquals(Arrays.asList("300", "301", "BRT專用道"), names(5, "%專用道%' OR name <> '30' AND name LIKE'30%"));
        // every other keyboard button finds its routes
        Object[][] buttons = {{1, "紅"}, {1, "橘"}, {1, "藍"}, {1, "棕"}, {1, "綠"}, {1, "F"},
                {1, "%跳蛙%' OR od LIKE '%跳蛙"}, {1, "%通勤"}, {1, "%快速"}, {3, "1"}, {3, "L"},
                {7, "紅"}, {7, "黃"}, {7, "H"}, {8, "6"}, {8, "JOY"}, {8, "E"}, {8, "黃"},
                {8, "%幹線%' OR od LIKE '%幹線"}, {10, "9"}};
        for (Object[] b : buttons)
            assertFalse(b[1].toString(), names((Integer) b[0], (String) b[1]).isEmpty());
        List<String> cities = new ArrayList<String>();
        // Region 0 with an empty query returns four routes, one for each of these cities, in this
        // order.
        for (Route route : db.getRoutes(0, ""))
            cities.add(route.city);
        assertEquals(Arrays.asList("嘉義市", "新竹市", "基隆市", "屏東縣"), cities);
    }

    @Test
    public void stopsAndGroups() {
        Route route = db.getRoute(1, 1001);
        assertEquals(true, db.loadStops(route));
        // Route 1001's eight stops split into four per direction; index 3 is each direction's last
        // stop.
        assertEquals(8, route.stops.size());
        assertEquals("撫遠街", route.forwardStops.get(3).name);
        assertEquals("板橋車站", route.backwardStops.get(3).name);
        StopGroup group = db.findStopsByName(1, "臺北車站");
        assertEquals(14, group.size());
        // An unknown name gives null, not an empty group.
        assertNull(db.findStopsByName(1, "不存在"));
        List<StopGroup> nearby = db.findNearbyStops(25.0475, 121.5165);
        // A point by 臺北車站 yields a single nearby group holding the same 14 stops.
        assertEquals(1, nearby.size());
        assertEquals(group.size(), nearby.get(0).size());
        assertEquals("0", db.getPrices(5005).get(0).get("CardAdult"));
        // Fare rows come back as maps of strings: for route 5005, CardAdult is "0" in row 0 and
        // "13" in row 3.
        assertEquals("13", db.getPrices(5005).get(3).get("CardAdult"));
    }

    @Test
    public void findStopByBusNearOrFar() {
        BusCar bus = new BusCar(1);
        bus.routeId = 1001;
        bus.latitude = 25.0425;
        bus.longitude = 121.5090;
        Stop stop = db.findStopByBus(bus);
        assertEquals("西門", stop.name);
        assertEquals("307", stop.routeName);
        assertEquals("撫遠街", stop.destination);
        bus.direction = 1;
        assertEquals("板橋車站", db.findStopByBus(bus).destination);
        bus.latitude = 25.06;
        // A bus moved well north, or to 0,0, finds no stop.
        assertNull(db.findStopByBus(bus));
        bus.latitude = 0;
        bus.longitude = 0;
        assertNull(db.findStopByBus(bus));
    }
}

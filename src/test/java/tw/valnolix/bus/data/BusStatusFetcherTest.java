/*
 * Checks BusStatusFetcher for region 1 against TestServer. It covers arrival estimates for a route
 * and their update, estimates for single stops, bus lookups by plate, intercity route data with
 * paths, and null results when the server is down.
 */
package tw.valnolix.bus.data;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.valnolix.bus.TestServer;
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BusStatusFetcherTest {
    @Rule
    public TestServer server = new TestServer();
    private BusStatusFetcher fetcher;

    @Before
    public void setUp() throws Exception {
        fetcher = new BusStatusFetcher(RuntimeEnvironment.getApplication(), 1);
    }

    private Route route307() {
        // Only region, route id and name are set; the fetch fills in the stops, departure and
        // buses.
        Route route = new Route(1);
        route.routeId = 1001;
        route.name = "307";
        return route;
    }

    @Test
    public void estimatesFollowTheBuses() throws Exception {
        // KKA-3071 is at the 2nd forward stop
        Route route = fetcher.fetchRoute(route307());
        assertEquals(4, route.forwardStops.size());
        assertEquals(Stop.STATUS_NOT_DEPARTED, route.forwardStops.get(0).status);
        assertEquals(0, route.forwardStops.get(1).estimate);
        // The bus sits at stop 1, so stop 1 reads 0 and each later stop adds 90 seconds: 90, then
        // 180.
        assertEquals(90, route.forwardStops.get(2).estimate);
        assertEquals(180, route.forwardStops.get(3).estimate);
        assertEquals("板橋車站", route.departure);
        assertEquals(2, route.buses.size());

        // it moves on, between 西門 and 臺北車站
        server.replace("b KKA-3071 1001 0 2 -", "b KKA-3071 1001 0 - 25.0450,121.5126");
        route = fetcher.fetchUpdate(route307());
        assertEquals(Stop.STATUS_NOT_DEPARTED, route.forwardStops.get(1).status);
        int estimate = route.forwardStops.get(2).estimate;
        // Between stops, the next stop's estimate falls below one 90-second leg, and the stop
        // after it still adds 90.
        assertTrue(estimate > 0 && estimate < 90);
        assertEquals(estimate + 90, route.forwardStops.get(3).estimate);

        Stop stop = route.forwardStops.get(2);
        // The index is set so the checks below show that fetch carries it over to the returned
        // stop.
        stop.index = 7;
        Stop[] stops = fetcher.fetch(new Stop[]{stop});
        assertEquals(7, stops[0].index);
        assertEquals(estimate, stops[0].estimate);
        assertEquals("KKA-3071", stops[0].detail);
    }

    @Test
    public void busesByPlateAndIntercityPaths() {
        BusCar unknown = new BusCar(1), known = new BusCar(1);
        unknown.carId = "000-XX";
        known.carId = "KKA-3072";
        BusCar[] buses = fetcher.fetch(new BusCar[]{unknown, known});
        // A plate the server does not know comes back with routeId -1.
        assertEquals(-1, buses[0].routeId);
        assertEquals("KKA-3072", buses[1].carId);
        assertEquals(1001, buses[1].routeId);
        assertEquals(1, buses[1].direction);
        assertEquals(25.045, buses[1].latitude, 1e-6);
        assertEquals("臺北車站", buses[1].stopName);

        RouteData data = fetcher.fetchRoute(1815);
        assertEquals(2, data.paths.size());
        assertEquals("181-KK", data.findPath(1).buses.get(0).carId);
        // Path 1 carries a bus, and its stop 100003 has an estimate.
        assertTrue(data.findPath(1).findStop(100003).hasEstimate());
    }

    @Test
    public void stoppedServerGivesNull() {
        server.stop();
        // With the server down, both fetches return null rather than throwing.
        assertNull(fetcher.fetchRoute(route307()));
        assertNull(fetcher.fetch(new BusCar[]{new BusCar(1)}));
    }
}

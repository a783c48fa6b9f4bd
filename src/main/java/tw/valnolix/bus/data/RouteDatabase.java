/*
 * Reads routes, stops and fares from a read-only SQLite file opened in the constructor, turning
 * each cursor row into a model object through the Row callback given to the generic query helper.
 * Stop lookups append their own WHERE and ORDER BY to the shared STOP_QUERY join, so each Stop
 * comes back carrying its route's name, forward direction and end points. Location lookups first
 * filter rows with a latitude and longitude box in SQL, then refine in Java with the flat-earth
 * distance and point-to-segment helpers. Read failures come back as null (false from loadStops),
 * and after close every lookup behaves the same way.
 */
package tw.valnolix.bus.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.model.StopGroup;

/**
 * 路線資料庫：the bundled route database (src/main/sql/busroute.sql) that
 * MainActivity.copyRawDatabase copies, opened read only. Routes, their stops and the Taichung
 * fares.
 */
public class RouteDatabase {
    // 附近站牌及車輛所在站牌的距離上限（公尺）
    private static final double NEAR = 500;

    /**
     * queryRoutes reads these seven columns by position, 0 to 6; the region placeholder comes
     * first, so every caller passes region as its first argument.
     */
    private static final String ROUTE_QUERY = "SELECT region, routeId, name, city, departure, destination, "
            + "forwardDirection FROM routes WHERE region = ?";
    /**
     * The join attaches route name, forwardDirection, departure and destination to each stop row;
     * queryStops reads the 13 columns by position, so changing the order here means changing it
     * there too.
     */
    private static final String STOP_QUERY = "SELECT s.region, s.routeId, r.name, s.direction, "
            + "r.forwardDirection, s.stopId, s.stopKey, s.seq, s.name, s.lat, s.lon, r.departure, "
            + "r.destination FROM stops s JOIN routes r ON r.region = s.region AND r.routeId = s.routeId WHERE ";
    /**
     * Keys for the five price columns, matched to getPrices' SELECT by position.
     */
    private static final String[] PRICE_KEYS = {"StopName", "CoinAdult", "CoinHalf", "CardAdult", "CardHalf"};

    /**
     * Null when opening failed or after close; query checks it before each lookup.
     */
    private SQLiteDatabase db;

    public RouteDatabase(Context context) {
        try {
            // The file name comes from AppDataHelper for this context, with .db appended.
            String path = context.getDatabasePath(AppDataHelper.getRouteDatabaseName(context) + ".db").getPath();
            // Only reads are issued anywhere in this class, and NO_LOCALIZED_COLLATORS skips
            // creating the LOCALIZED collator on open.
            db = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            e.printStackTrace();
            db = null;
        }
    }

    /**
     * The region's routes whose name starts with query (all of them for null or ""). The query is
     * spliced into name LIKE '...%' on purpose: RouteList's buttons pass SQL fragments such as
     * "%幹線%' OR od LIKE '%幹線". null when the database cannot be read.
     */
    public ArrayList<Route> getRoutes(int region, String query) {
        String sql = ROUTE_QUERY;
        // A null or empty query adds no condition, so every route of the region is returned.
        if (query != null && query.length() > 0)
            sql += " AND (name LIKE '" + query + "%')";
        // Shorter names sort first, so 8, 18 and 180 come out in that order instead of the text
        // order 18, 180, 8.
        return queryRoutes(sql + " ORDER BY length(name), name", region);
    }

    public Route getRoute(int region, int routeId) {
        // routeId binds to the second placeholder after region.
        ArrayList<Route> routes = queryRoutes(ROUTE_QUERY + " AND routeId = ?", region, routeId);
        // Null both when the database cannot be read and when no route has that id.
        return routes == null || routes.isEmpty() ? null : routes.get(0);
    }

    // 載入路線的站牌：去程在前，各方向依站序
    public boolean loadStops(Route route) {
        // The direction comparison yields 0 for forward rows and 1 for the others, so forward
        // stops sort first and each direction stays in seq order.
        ArrayList<Stop> stops = queryStops("s.region = ? AND s.routeId = ? "
                + "ORDER BY s.direction <> r.forwardDirection, s.seq", route.region, route.routeId);
        // On failure or no rows the route's existing lists are left as they were.
        if (stops == null || stops.isEmpty())
            return false;
        // Clearing first means repeated loads never duplicate stops; stops keeps both directions
        // in query order while the other two lists split it by direction.
        route.stops.clear();
        route.forwardStops.clear();
        route.backwardStops.clear();
        for (Stop stop : stops) {
            route.stops.add(stop);
            if (stop.direction == route.forwardDirection)
                route.forwardStops.add(stop);
            else
                route.backwardStops.add(stop);
        }
        return true;
    }

    // 地區內所有路線在此站名的站牌
    public StopGroup findStopsByName(int city, String name) {
        // city is matched against s.region; within the group shorter route names come first and
        // each route's forward stop precedes its return stop.
        ArrayList<Stop> stops = queryStops("s.region = ? AND s.name = ? "
                + "ORDER BY length(r.name), r.name, s.direction <> r.forwardDirection", city, name);
        if (stops == null || stops.isEmpty())
            return null;
        StopGroup group = new StopGroup();
        group.addAll(stops);
        return group;
    }

    // 車輛路線及方向上離車輛最近的站牌；沒有位置或偏離路線時為 null
    public Stop findStopByBus(BusCar bus) {
        // Exactly 0,0 counts as no position, and no query is made.
        if (bus.latitude == 0 && bus.longitude == 0)
            return null;
        ArrayList<Stop> stops = queryStops("s.region = ? AND s.routeId = ? AND s.direction = ? ORDER BY s.seq",
                bus.cityCode, bus.routeId, bus.direction);
        Stop nearest = null;
        // off starts one metre past NEAR, so with fewer than two stops no segment is measured and
        // only best can pass the test below.
        double best = Double.MAX_VALUE, off = NEAR + 1;
        for (int i = 0; stops != null && i < stops.size(); i++) {
            Stop stop = stops.get(i);
            double d = distance(bus.latitude, bus.longitude, stop.latitude, stop.longitude);
            // Because of <=, a later stop at an equal distance replaces an earlier one, so ties go
            // to the stop further along in seq.
            if (d <= best) {
                best = d;
                nearest = stop;
            }
            // Each pair of consecutive stops forms a segment, and off keeps the closest approach
            // to any of them. For example, a bus 700 m from every stop but 200 m from the segment
            // between two of them gives min(700, 200) = 200, which stays on route.
            if (i > 0)
                off = Math.min(off, lineDistance(bus, stops.get(i - 1), stop));
        }
        // 離站牌及相鄰兩站間的路線都超過 NEAR 時為偏離路線
        if (Math.min(best, off) > NEAR)
            return null;
        // 返程往起站
        if (nearest != null && nearest.direction != nearest.routeDirection)
            nearest.destination = nearest.departure;
        return nearest;
    }

    // 附近站牌：同地區同站名為一組，近的在前
    public ArrayList<StopGroup> findNearbyStops(final double latitude, final double longitude) {
        // 111195 is the number of metres in one degree on the 6371000 m sphere used by distance,
        // so dLat = 500 / 111195 ≈ 0.0045°; dLon widens that by 1/cos(latitude), giving about
        // 0.0050° at latitude 25.
        double dLat = NEAR / 111195, dLon = dLat / Math.cos(Math.toRadians(latitude));
        ArrayList<Stop> stops = queryStops("s.lat BETWEEN ? AND ? AND s.lon BETWEEN ? AND ? "
                        + "ORDER BY length(r.name), r.name, s.direction <> r.forwardDirection",
                latitude - dLat, latitude + dLat, longitude - dLon, longitude + dLon);
        if (stops == null)
            return null;
        // Collections.sort is stable, so stops at equal distance keep the route-name order from
        // SQL.
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop a, Stop b) {
                return Double.compare(distance(latitude, longitude, a.latitude, a.longitude),
                        distance(latitude, longitude, b.latitude, b.longitude));
            }
        });
        LinkedHashMap<String, StopGroup> groups = new LinkedHashMap<String, StopGroup>();
        for (Stop stop : stops) {
            // The box corners reach beyond NEAR, so rows that are inside the box but outside the
            // circle are dropped here.
            if (distance(latitude, longitude, stop.latitude, stop.longitude) > NEAR)
                continue;
            // The key has the same city_,name form that FavoriteStops stores; the LinkedHashMap
            // keeps groups in order of their nearest stop.
            String key = stop.city + "_," + stop.name;
            if (!groups.containsKey(key))
                groups.put(key, new StopGroup());
            groups.get(key).add(stop);
        }
        return new ArrayList<StopGroup>(groups.values());
    }

    // 台中市公車票價，依站序
    public ArrayList<HashMap<String, String>> getPrices(int routeId) {
        // Returns one map per stop in seq order, with every cell read as a string.
        return query("SELECT stopName, coinAdult, coinHalf, cardAdult, cardHalf FROM prices "
                + "WHERE routeId = ? ORDER BY seq", new Object[]{routeId}, new Row<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> read(Cursor c) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < PRICE_KEYS.length; i++)
                    row.put(PRICE_KEYS[i], c.getString(i));
                return row;
            }
        });
    }

    public void close() {
        if (db != null)
            db.close();
        // Clearing the field makes later lookups return null, and a second close does nothing.
        db = null;
    }

    // 兩點距離（公尺），短距離用平面近似
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Equirectangular approximation: the longitude difference is scaled by the cosine of the
        // mean latitude, then Pythagoras is applied in radians and multiplied by the earth radius;
        // for example, 0.001° of latitude gives about 111 m.
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    // 車輛到兩站之間路線（直線）的距離（公尺）
    static double lineDistance(BusCar bus, Stop a, Stop b) {
        // Longitude differences are scaled by cos(bus latitude) so that both axes are in
        // comparable units before projecting.
        double k = Math.cos(Math.toRadians(bus.latitude));
        double dx = (b.longitude - a.longitude) * k, dy = b.latitude - a.latitude;
        // t is the bus's projection onto the line from a to b, as a fraction of the segment: 0 at
        // a and 1 at b.
        double t = -((a.longitude - bus.longitude) * k * dx + (a.latitude - bus.latitude) * dy) / (dx * dx + dy * dy);
        // When a and b coincide, the expression is 0/0 and gives NaN, so t falls back to a;
        // clamping to 0..1 measures to the segment rather than the infinite line.
        t = Double.isNaN(t) ? 0 : Math.max(0, Math.min(1, t));
        // The nearest point is rebuilt in degrees using the unscaled longitude difference, then
        // measured with distance.
        return distance(bus.latitude, bus.longitude, a.latitude + t * dy, a.longitude + t * (b.longitude - a.longitude));
    }

    // 每列讀成一個物件
    private interface Row<T> {
        /**
         * Called once per row with the cursor already positioned; it should read columns without
         * moving the cursor.
         */
        T read(Cursor c);
    }

    // 查詢結果；資料庫無法讀取或查詢失敗時為 null
    private <T> ArrayList<T> query(String sql, Object[] args, Row<T> row) {
        if (db == null)
            return null;
        Cursor c = null;
        try {
            // Every argument is bound as text via strings().
            c = db.rawQuery(sql, strings(args));
            ArrayList<T> rows = new ArrayList<T>();
            while (c.moveToNext())
                rows.add(row.read(c));
            return rows;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one thrown inside row.read, discards the rows read so far.
            return null;
        } finally {
            // The rows are fully built before this runs, so closing the cursor here on both paths
            // leaves nothing that reads it later.
            if (c != null)
                c.close();
        }
    }

    private ArrayList<Route> queryRoutes(String sql, Object... args) {
        return query(sql, args, new Row<Route>() {
            @Override
            public Route read(Cursor c) {
                // region comes from column 0 through the constructor; the remaining fields follow
                // ROUTE_QUERY's column order.
                Route route = new Route(c.getInt(0));
                route.routeId = c.getInt(1);
                route.name = c.getString(2);
                route.city = c.getString(3);
                route.departure = c.getString(4);
                route.destination = c.getString(5);
                route.forwardDirection = c.getInt(6);
                return route;
            }
        });
    }

    private ArrayList<Stop> queryStops(String where, Object... args) {
        return query(STOP_QUERY + where, args, new Row<Stop>() {
            @Override
            public Stop read(Cursor c) {
                Stop stop = new Stop();
                stop.city = c.getInt(0);
                stop.routeId = c.getInt(1);
                stop.routeName = c.getString(2);
                stop.direction = c.getInt(3);
                stop.routeDirection = c.getInt(4);
                // This assumes directions 0 and 1: a forward direction of 0 gives 1, and 1 gives
                // 0.
                stop.returnDirection = 1 - stop.routeDirection;
                stop.stopId = c.getInt(5);
                stop.stopKey = c.getString(6);
                // index holds the stop's seq value.
                stop.index = c.getInt(7);
                stop.name = c.getString(8);
                stop.latitude = c.getDouble(9);
                stop.longitude = c.getDouble(10);
                stop.departure = c.getString(11);
                stop.destination = c.getString(12);
                return stop;
            }
        });
    }

    private static String[] strings(Object[] args) {
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++)
            s[i] = String.valueOf(args[i]);
        return s;
    }
}

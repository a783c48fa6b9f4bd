/*
 * Fetches live route, stop and bus data over HTTP GET and turns the tab-separated reply lines into
 * Route, RouteData, Stop and BusCar objects. Every public method reaches the server through get,
 * which throws on any status other than 200. readStop and readBus read fields at fixed positions,
 * so a short line or a bad number throws, and the enclosing catch turns that into null. The batch
 * fetch overloads return results in input order; fetchUpdate repeats the full fetch.
 */
package tw.valnolix.bus.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Path;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.Stop;

/**
 * 公車動態：estimates and buses from the bus-status server (AppDataHelper.getServerUrl). The
 * answers are lines of tab-separated fields (stubs/server/FORMAT.md). Every method returns null
 * on any failure; the callers retry.
 */
public class BusStatusFetcher {
    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    private final String serverUrl;
    /**
     * Used as the city of every stop parsed by fetchRoute(int); the Route-based fetch uses the
     * route's own region instead.
     */
    private final int region;

    public BusStatusFetcher(Context context, int region) {
        this.serverUrl = AppDataHelper.getServerUrl(context);
        this.region = region;
    }

    // 路線的站牌、到站時間及車輛
    public Route fetchRoute(Route route) {
        try {
            List<String[]> lines = get("/route?region=" + route.region + "&id=" + route.routeId);
            // The first reply line is the header: field 3 is the forward direction, and field 4 is
            // the name, used only when the caller's route has none.
            String[] head = lines.get(0);
            Route result = new Route(route.region);
            result.routeId = route.routeId;
            result.city = route.city;
            result.name = route.name != null ? route.name : head[4];
            result.forwardDirection = num(head[3]);
            for (String[] f : lines) {
                if (f[0].equals("S")) {
                    Stop stop = readStop(f, route.region, route.routeId, result.name);
                    // Directions are treated as 0 and 1, so e.g. forward 0 gives return 1; any
                    // stop whose direction is not the forward one goes into backwardStops.
                    stop.routeDirection = result.forwardDirection;
                    stop.returnDirection = 1 - result.forwardDirection;
                    result.stops.add(stop);
                    if (stop.direction == result.forwardDirection)
                        result.forwardStops.add(stop);
                    else
                        result.backwardStops.add(stop);
                } else if (f[0].equals("B")) {
                    result.buses.add(readBus(f));
                }
            }
            // 只有路線代碼時，以去程的頭尾站為起訖站
            result.departure = route.departure;
            result.destination = route.destination;
            // The fallback runs only when the caller gave no departure, and it replaces the
            // destination as well, using the first and last forward stop names.
            if (result.departure == null && !result.forwardStops.isEmpty()) {
                result.departure = result.forwardStops.get(0).name;
                result.destination = result.forwardStops.get(result.forwardStops.size() - 1).name;
            }
            for (Stop stop : result.stops) {
                stop.departure = result.departure;
                stop.destination = result.destination;
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public Route fetchUpdate(Route route) {
        return fetchRoute(route);
    }

    // 客運路線：各行駛路線的站牌、到站時間及車輛
    public RouteData fetchRoute(int routeId) {
        try {
            List<String[]> lines = get("/hw?id=" + routeId);
            // Field 4 of the first reply line names the route for every stop parsed below.
            String routeName = lines.get(0)[4];
            RouteData data = new RouteData();
            data.id = routeId;
            Path path = null;
            for (String[] f : lines) {
                // Lines come in order: a P line opens a path, and the S and B lines after it
                // belong to that path until the next P line.
                if (f[0].equals("P")) {
                    path = new Path();
                    path.id = num(f[1]);
                    path.name = f[2];
                    data.paths.add(path);
                } else if (f[0].equals("S")) {
                    path.stops.add(readStop(f, region, routeId, routeName));
                } else if (f[0].equals("B")) {
                    path.buses.add(readBus(f));
                }
            }
            // A reply with no P line returns null, the same as a failure.
            return data.paths.isEmpty() ? null : data;
        } catch (Exception e) {
            return null;
        }
    }

    public RouteData fetchUpdate(int routeId) {
        return fetchRoute(routeId);
    }

    // 依車號查詢車輛，結果與傳入的順序相同；查無此車時 routeId 為 -1
    public BusCar[] fetch(BusCar[] buses) {
        StringBuilder plates = new StringBuilder();
        // Car numbers are joined with commas and then URL-encoded, e.g. AAA-1 and BBB-2 become
        // AAA-1,BBB-2 before encoding.
        for (BusCar bus : buses)
            plates.append(plates.length() > 0 ? "," : "").append(bus.carId);
        try {
            List<String[]> lines = get("/bus?plate=" + URLEncoder.encode(plates.toString(), "UTF-8"));
            // The reply must have exactly one line for each requested car; any other count is
            // treated as a failure.
            if (lines.size() != buses.length)
                return null;
            BusCar[] result = new BusCar[buses.length];
            for (int i = 0; i < buses.length; i++) {
                if (lines.get(i)[0].equals("B")) {
                    result[i] = readBus(lines.get(i));
                } else {
                    // A line that does not start with B rebuilds the car from the caller's region
                    // and number only; CarAdapter hides such cars when it shows online cars only.
                    result[i] = new BusCar(buses[i].region);
                    result[i].carId = buses[i].carId;
                    result[i].routeId = -1;
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // 各站牌的到站時間，結果保留傳入站牌的 index
    public Stop[] fetch(Stop[] stops) {
        StringBuilder query = new StringBuilder();
        // Each stop is sent as city,routeId,direction,stopId, with stops separated by semicolons,
        // e.g. 5,300,0,12;5,300,1,40.
        for (Stop s : stops)
            query.append(query.length() > 0 ? ";" : "")
                    .append(s.city + "," + s.routeId + "," + s.direction + "," + s.stopId);
        try {
            List<String[]> lines = get("/stop?q=" + URLEncoder.encode(query.toString(), "UTF-8"));
            if (lines.size() != stops.length)
                return null;
            Stop[] result = new Stop[stops.length];
            for (int i = 0; i < stops.length; i++) {
                String[] f = lines.get(i);
                // Only the key fields are copied from the input stop; estimate, status and detail
                // come from fields 1 to 3 of the matching reply line, and the name and position
                // are not set.
                Stop s = new Stop();
                s.city = stops[i].city;
                s.routeId = stops[i].routeId;
                s.direction = stops[i].direction;
                s.stopId = stops[i].stopId;
                s.index = stops[i].index;
                s.estimate = num(f[1]);
                s.status = num(f[2]);
                s.detail = text(f[3]);
                result[i] = s;
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // S dir seq stopId stopKey name lat lon estimate status plate
    private static Stop readStop(String[] f, int city, int routeId, String routeName) {
        Stop s = new Stop();
        s.city = city;
        s.routeId = routeId;
        s.routeName = routeName;
        s.direction = num(f[1]);
        s.index = num(f[2]);
        s.stopId = num(f[3]);
        s.stopKey = text(f[4]);
        s.name = f[5];
        s.latitude = Double.parseDouble(f[6]);
        s.longitude = Double.parseDouble(f[7]);
        s.estimate = num(f[8]);
        s.status = num(f[9]);
        s.detail = text(f[10]);
        s.updateEstimateText();
        return s;
    }

    // B plate region routeId dir stopId stopKey stopSeq stopName lat lon speed azimuth
    //   arrivalState busStatus dutyStatus providerId providerName dataTime
    private static BusCar readBus(String[] f) {
        // Field 2 is the bus's region, passed to the constructor; the other fields are read by
        // position, following the layout above.
        BusCar b = new BusCar(num(f[2]));
        b.carId = f[1];
        b.routeId = num(f[3]);
        b.direction = num(f[4]);
        b.stopId = num(f[5]);
        b.stopKey = text(f[6]);
        b.stopIndex = num(f[7]);
        b.stopName = text(f[8]);
        b.latitude = Double.parseDouble(f[9]);
        b.longitude = Double.parseDouble(f[10]);
        b.speed = Float.parseFloat(f[11]);
        b.azimuth = Float.parseFloat(f[12]);
        b.arrivalState = num(f[13]);
        b.busStatus = num(f[14]);
        b.dutyStatus = num(f[15]);
        b.providerId = num(f[16]);
        b.providerName = text(f[17]);
        b.dataTime = text(f[18]);
        return b;
    }

    private static int num(String field) {
        // Throws NumberFormatException on anything that is not a number, which the calling
        // method's catch turns into null.
        return Integer.parseInt(field);
    }

    private static String text(String field) {
        // A single dash marks an empty field and becomes null.
        return field.equals("-") ? null : field;
    }

    // GET 並把回應各行拆成欄位；連線失敗或非 200 時丟出例外
    private List<String[]> get(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request, so a connection failure also throws here.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + conn.getResponseCode());
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            List<String[]> lines = new ArrayList<String[]>();
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                lines.add(line.split("\t", -1));
            reader.close();
            return lines;
        } finally {
            conn.disconnect();
        }
    }
}

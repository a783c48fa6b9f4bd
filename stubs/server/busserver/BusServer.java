/*
 * Stand-in for the operators' bus-status servers and the app's update server, which cannot be had
 * here. JDK only, bound to 127.0.0.1. It reads a network and its buses from a data file, re-reads
 * it when the file changes, and computes every answer from it. Requests, answers and the data
 * format: stubs/server/FORMAT.md.
 *
 *   java stubs/server/busserver/BusServer.java stubs/server/sample-data.txt [port]   (port 8642)
 */
package busserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BusServer {
    static final int SECONDS_PER_STOP = 90;
    static final double SPEED = 8;          // m/s between stops
    static final double AT_STOP = 50;       // m: this close, a bus is at the stop
    static final double OFF_ROUTE = 500;    // m: farther from the route line, it is off the route

    static class Stop { int id, seq; String key, name; double lat, lon; }

    static class Route {
        int region, id, fwd;
        String name;
        Map<Integer, List<Stop>> dirs = new LinkedHashMap<>();   // by direction or path id
        Map<Integer, String> paths = new HashMap<>();            // intercity path names

        // r <region> <routeId> <forwardDir> <name>
        Route(String[] f) {
            region = num(f[1]);
            id = num(f[2]);
            fwd = num(f[3]);
            name = f[4];
        }
    }

    static class Bus {
        String plate;
        Route route;
        int dir, seq, busStatus, duty, provider;
        double lat, lon;

        // b <plate> <routeId> <dir|pathId> <stopSeq|-> <lat,lon|-> <busStatus> <dutyStatus> <providerId>
        Bus(String[] f, Map<Integer, Route> routes) {
            plate = f[1];
            route = routes.get(num(f[2]));
            dir = num(f[3]);
            if (route.dirs.get(dir) == null)
                throw new IllegalArgumentException("no direction " + dir);
            seq = f[4].equals("-") ? 0 : num(f[4]);
            String[] ll = f[5].split(",");
            lat = ll.length > 1 ? Double.parseDouble(ll[0]) : 0;
            lon = ll.length > 1 ? Double.parseDouble(ll[1]) : 0;
            busStatus = num(f[6]);
            duty = num(f[7]);
            provider = num(f[8]);
        }
    }

    // a bus on its stops: at stop index `stop`, or past it with `remain` m to the next one
    static class Pos { int stop; boolean at; double remain, azimuth; }

    private final Path file;
    private final HttpServer http;
    private FileTime loadedTime;
    private long loadedSize = -1;
    private String version, dataTime;
    private Map<Integer, Route> routes;
    private Map<Integer, String> providers;
    private List<Bus> buses;

    private BusServer(int port, Path file) throws IOException {
        this.file = file;
        reload();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BusServer start(int port, Path dataFile) throws IOException {
        return new BusServer(port, dataFile);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? num(args[1]) : 8642;
        start(port, Paths.get(args[0]));
        System.out.println("BusServer on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            synchronized (this) {
                reload();
                body = answer(ex.getRequestURI().getPath(), params(ex.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            body = "bad request: " + e;
        }
        int code = body == null ? 404 : body.startsWith("bad request") ? 400 : 200;
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private String answer(String path, Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        if (path.equals("/version"))
            return version == null ? null : version + "\n";
        if (path.equals("/route") || path.equals("/hw")) {
            boolean hw = path.equals("/hw");
            Route r = routes.get(num(q.get("id")));
            if (r == null || !hw && r.region != num(q.get("region")))
                return null;
            line(sb, "R", r.id, r.region, r.fwd, r.name);
            for (int dir : r.dirs.keySet()) {
                if (hw)
                    line(sb, "P", dir, r.paths.get(dir));
                for (Stop s : r.dirs.get(dir))
                    line(sb, "S", dir, s.seq, s.id, s.key, s.name, s.lat, s.lon, eta(r, dir, s.seq - 1));
                for (Bus b : buses)
                    if (hw && b.route == r && b.dir == dir)
                        busLine(sb, b, false);
            }
            for (Bus b : buses)
                if (!hw && b.route == r)
                    busLine(sb, b, false);
        } else if (path.equals("/bus")) {
            for (String plate : q.getOrDefault("plate", "").split(",")) {
                Bus bus = null;
                for (Bus b : buses)
                    if (b.plate.equalsIgnoreCase(plate))
                        bus = b;
                if (bus != null)
                    busLine(sb, bus, true);
                else if (!plate.isEmpty())
                    line(sb, "N", plate);
            }
        } else if (path.equals("/stop")) {
            for (String item : q.getOrDefault("q", "").split(";")) {
                if (item.isEmpty())
                    continue;
                String[] f = item.split(",");
                Route r = routes.get(num(f[1]));
                List<Stop> stops = r == null || r.region != num(f[0]) ? null : r.dirs.get(num(f[2]));
                int index = -1;
                for (int i = 0; stops != null && i < stops.size(); i++)
                    if (stops.get(i).id == num(f[3]))
                        index = i;
                line(sb, "E", index < 0 ? "-1\t1\t-" : eta(r, num(f[2]), index));
            }
        } else {
            return null;
        }
        return sb.toString();
    }

    // 預估到站 "estimate status plate": the nearest in-service bus at or before the stop on the same
    // direction, 90 s a stop plus the drive to its next stop. None: 1 not departed, or 2 no
    // service when the direction's buses are all off duty.
    private String eta(Route r, int dir, int index) {
        Bus from = null;
        double best = 0;
        boolean any = false, inService = false;
        for (Bus b : buses) {
            if (b.route != r || b.dir != dir)
                continue;
            any = true;
            if (b.busStatus != 0 || b.duty != 0)
                continue;
            inService = true;
            Pos p = locate(b);
            if (p == null || (p.at ? p.stop : p.stop + 1) > index)
                continue;
            double t = p.at ? (index - p.stop) * SECONDS_PER_STOP
                    : (index - p.stop - 1) * SECONDS_PER_STOP + p.remain / SPEED;
            if (from == null || t < best) {
                from = b;
                best = t;
            }
        }
        return from != null ? Math.round(best) + "\t0\t" + from.plate : "-1\t" + (any && !inService ? 2 : 1) + "\t-";
    }

    // the stop the bus reports, else the nearest point of its route line (null: off the route)
    private static Pos locate(Bus b) {
        List<Stop> stops = b.route.dirs.get(b.dir);
        Pos pos = null;
        if (b.seq > 0 && b.seq <= stops.size()) {
            pos = new Pos();
            pos.stop = b.seq - 1;
            pos.at = true;
            return pos;
        }
        double best = OFF_ROUTE, k = Math.cos(Math.toRadians(b.lat));
        for (int i = 0; b.lat != 0 && i + 1 < stops.size(); i++) {
            Stop s = stops.get(i), n = stops.get(i + 1);
            // metres, the bus at the origin
            double ax = (s.lon - b.lon) * k * 111195, ay = (s.lat - b.lat) * 111195;
            double bx = (n.lon - b.lon) * k * 111195, by = (n.lat - b.lat) * 111195;
            double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            double d = Math.hypot(ax + t * dx, ay + t * dy);
            if (d < best) {
                best = d;
                pos = new Pos();
                pos.remain = Math.hypot(bx, by);
                pos.at = Math.hypot(ax, ay) <= AT_STOP || pos.remain <= AT_STOP;
                pos.stop = pos.remain <= AT_STOP ? i + 1 : i;
                pos.azimuth = (Math.toDegrees(Math.atan2(bx, by)) + 360) % 360;
            }
        }
        return pos;
    }

    // withPosition (/bus, the vehicle feed, which always has one): a bus known only by its stop
    // gets that stop's position
    private void busLine(StringBuilder sb, Bus b, boolean withPosition) {
        Pos p = locate(b);
        Stop s = p == null ? new Stop() : b.route.dirs.get(b.dir).get(p.stop);
        boolean moving = p != null && !p.at, stopPos = withPosition && b.lat == 0;
        // 高雄的車輛動態只給站牌代碼
        line(sb, "B", b.plate, b.route.region, b.route.id, b.dir, b.route.region == 8 ? 0 : s.id, s.key,
                s.seq, s.name, stopPos ? s.lat : b.lat, stopPos ? s.lon : b.lon, moving ? Math.round(SPEED * 3.6) : 0,
                moving ? Math.round(p.azimuth) : 0, moving || p == null ? 1 : 0, b.busStatus, b.duty,
                b.provider, providers.get(b.provider), dataTime);
    }

    private static void line(StringBuilder sb, Object... fields) {
        for (int i = 0; i < fields.length; i++)
            sb.append(i > 0 ? "\t" : "").append(fields[i] == null ? "-" : fields[i]);
        sb.append('\n');
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    // 資料檔有變動時重讀；讀不成時保留舊資料，下次請求再試
    private void reload() throws IOException {
        FileTime time = Files.getLastModifiedTime(file);
        long size = Files.size(file);
        if (time.equals(loadedTime) && size == loadedSize)
            return;
        String newVersion = null;
        Map<String, String[]> places = new HashMap<>();
        Map<Integer, Route> newRoutes = new HashMap<>();
        Map<Integer, String> newProviders = new HashMap<>();
        List<Bus> newBuses = new ArrayList<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String[] f = lines.get(n).trim().split("\\s+");
            try {
                if (f[0].equals("version")) {
                    newVersion = f[1] + " " + f[2];
                } else if (f[0].equals("c")) {
                    newProviders.put(num(f[1]), f[2]);
                } else if (f[0].equals("p")) {
                    places.put(f[1], f);
                } else if (f[0].equals("r")) {
                    newRoutes.put(num(f[2]), new Route(f));
                } else if (f[0].equals("s") || f[0].equals("h")) {
                    // s <routeId> <dir> <stop>...  h <routeId> <pathId> <name> <stop>...
                    Route r = newRoutes.get(num(f[1]));
                    int first = f[0].equals("h") ? 4 : 3;
                    List<Stop> stops = new ArrayList<>();
                    for (int i = first; i < f.length; i++) {
                        String[] ref = f[i].split(":"), id = ref[0].split("/"), place = places.get(ref[1]);
                        Stop s = new Stop();
                        s.id = num(id[0]);
                        s.key = id.length > 1 ? id[1] : null;
                        s.seq = stops.size() + 1;
                        s.name = place[2];
                        s.lat = Double.parseDouble(place[3]);
                        s.lon = Double.parseDouble(place[4]);
                        stops.add(s);
                    }
                    r.dirs.put(num(f[2]), stops);
                    if (first == 4)
                        r.paths.put(num(f[2]), f[3]);
                } else if (f[0].equals("b")) {
                    newBuses.add(new Bus(f, newRoutes));
                } else if (!f[0].isEmpty() && !f[0].startsWith("#")) {
                    throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + (n + 1) + ": " + e, e);
            }
        }
        version = newVersion;
        routes = newRoutes;
        providers = newProviders;
        buses = newBuses;
        dataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time.toMillis());
        loadedTime = time;
        loadedSize = size;
    }
}

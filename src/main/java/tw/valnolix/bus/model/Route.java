/*
 * A city route and its stops, filled by RouteDatabase.loadStops into a combined list plus forward
 * and backward lists split on forwardDirection. The find methods scan those lists linearly and
 * return null when nothing matches.
 */
package tw.valnolix.bus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 路線：a city route with its two directions.
 */
public class Route implements Serializable {
    public int region;
    public int routeId;
    public String name;
    public String city;          // city name, for region 0
    public String departure, destination;
    public int forwardDirection;
    public ArrayList<Stop> stops = new ArrayList<Stop>();
    public ArrayList<Stop> forwardStops = new ArrayList<Stop>();
    public ArrayList<Stop> backwardStops = new ArrayList<Stop>();
    public List<BusCar> buses = new ArrayList<BusCar>();

    public Route(int region) {
        this.region = region;
    }

    /**
     * The region in brackets before the name, for example [3] followed by the route name.
     */
    public String getLabel() {
        return "[" + region + "]" + name;
    }

    /**
     * forward selects forwardStops, otherwise backwardStops is searched.
     */
    public Stop findStop(boolean forward, int stopId) {
        for (Stop stop : forward ? forwardStops : backwardStops) {
            if (stop.stopId == stopId)
                return stop;
        }
        return null;
    }

    /**
     * Stops whose stopKey is null never match, and a null stopKey argument never matches either.
     */
    public Stop findStopByKey(boolean forward, String stopKey) {
        for (Stop stop : forward ? forwardStops : backwardStops) {
            if (stop.stopKey != null && stop.stopKey.equals(stopKey))
                return stop;
        }
        return null;
    }

    // 以站名及站序尋找站牌
    public Stop findStop(String name, int index) {
        for (Stop stop : stops) {
            if (stop.index == index && stop.name.equals(name))
                return stop;
        }
        return null;
    }
}

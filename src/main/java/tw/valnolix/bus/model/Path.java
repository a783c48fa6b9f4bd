/*
 * One path of an intercity route, holding its stops in list order (looked up by position or by
 * stopId) and the buses attached to it.
 */
package tw.valnolix.bus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 客運行駛路線：one path of an intercity route.
 */
public class Path implements Serializable {
    public int id;
    public String name;
    public ArrayList<Stop> stops = new ArrayList<Stop>();
    public List<BusCar> buses = new ArrayList<BusCar>();

    public Stop getStop(int index) {
        return stops.get(index);
    }

    /**
     * Returns the first stop with that stopId, or null.
     */
    public Stop findStop(int stopId) {
        for (Stop stop : stops) {
            if (stop.stopId == stopId)
                return stop;
        }
        return null;
    }
}

/*
 * One stop of one route direction together with its live arrival state: estimate, status and
 * attached buses. updateEstimateText turns status and estimate into the display string, and
 * TIME_COMPARATOR orders stops by estimate. equals and hashCode use only city, route, direction
 * and stopId, so copies with different estimates are equal.
 */
package tw.valnolix.bus.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 站牌：one stop of one route in one direction, with its arrival estimate.
 */
public class Stop implements Serializable {
    // status values
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_NOT_DEPARTED = 1;
    public static final int STATUS_NO_SERVICE = 2;

    public int city;             // region of the route
    public int routeId;
    public String routeName;
    public int direction;
    public int routeDirection;   // the route's forward direction
    public int returnDirection;  // the route's backward direction
    public int stopId;
    public String stopKey;
    public int index;            // order on its route direction
    public String name;
    public double latitude, longitude;
    public String departure, destination, headsign;

    public int estimate = -1;    // seconds until the next bus, -1 when none
    /**
     * A new stop counts as not departed with estimate -1, so it shows 尚未發車 until data arrives.
     */
    public int status = STATUS_NOT_DEPARTED;
    public String detail;
    public String estimateText = "";
    public List<BusCar> buses;

    public void addBus(BusCar bus) {
        // The list is created on the first addBus, so it stays null for a stop with no buses.
        if (buses == null)
            buses = new LinkedList<BusCar>();
        buses.add(bus);
    }

    public boolean hasEstimate() {
        // A non-negative estimate counts only while status is normal.
        return status == STATUS_NORMAL && estimate >= 0;
    }

    // 計算到站時間文字
    public void updateEstimateText() {
        // Order matters: no-service takes precedence, then a missing estimate. For example, 150
        // gives 將到站, and 600 gives 600/60 = 10分; the division is integer, so 659 also gives 10分.
        if (status == STATUS_NO_SERVICE)
            estimateText = "末班駛離";
        else if (!hasEstimate())
            estimateText = "尚未發車";
        else if (estimate < 60)
            estimateText = "進站中";
        else if (estimate < 180)
            estimateText = "將到站";
        else
            estimateText = (estimate / 60) + "分";
    }

    // 依到站時間排序，無預估時間者排最後
    public static final Comparator<Stop> TIME_COMPARATOR = new Comparator<Stop>() {
        @Override
        public int compare(Stop a, Stop b) {
            // Stops with an estimate come before those without; two without compare equal, so a
            // stable sort keeps their order.
            if (a.hasEstimate() != b.hasEstimate())
                return a.hasEstimate() ? -1 : 1;
            return a.hasEstimate() ? Integer.compare(a.estimate, b.estimate) : 0;
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Stop))
            return false;
        Stop s = (Stop) o;
        return city == s.city && routeId == s.routeId && direction == s.direction && stopId == s.stopId;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal stops share a hash.
        return ((city * 31 + routeId) * 31 + direction) * 31 + stopId;
    }
}

package tw.valnolix.bus.util;

/**
 * 公車標記的說明文字：plate, and the route id when asked for and known.
 */
public class NameFormatter {

    public static String format(int routeId, String carId, boolean withRoute) {
        String text = "車號 " + carId;
        if (withRoute && routeId >= 0)
            text += "（路線 " + routeId + "）";
        return text;
    }
}

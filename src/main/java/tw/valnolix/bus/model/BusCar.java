package tw.valnolix.bus.model;

import java.io.Serializable;

/**
 * 公車：one bus, known by its plate (carId).
 */
public class BusCar implements Serializable {
    public int region;
    public String carId;         // 車號
    public String alias;
    public boolean sticked;      // tracked by the user
    public int routeId = -1;     // -1: no route, -50: only the plate is known
    public int cityCode;
    public int direction;
    public int providerId;
    public String providerName;
    public String dataTime;
    public float azimuth, speed;
    public double latitude, longitude;
    public int arrivalState;     // 0 進站, 1 離站
    public int busStatus;        // 0 normal
    public int dutyStatus;       // 0 in service
    public int stopId, stopIndex;
    public String stopKey, stopName;
    public Stop stop;
    public String statusText;

    public BusCar(int region) {
        this.region = region;
        this.cityCode = region;
    }

    public String getStopName() {
        return stopName;
    }

    public boolean isInService() {
        return busStatus == 0 && dutyStatus == 0;
    }
}

/*
 * A mutable holder that pairs a spot's Point with the java.sql.Timestamp of its latest parking.
 * Both fields are public and can be reassigned by callers.
 */
package fenronor.pd.service.util;

import java.sql.Timestamp;

/**
 * A parking spot and the time it was last parked at.
 */
public class ParkingSpot {
    public Point point;
    public Timestamp recentParking;

    public ParkingSpot(Point point, Timestamp recentParking) {
        this.point = point;
        this.recentParking = recentParking;
    }
}

/*
 * A mutable latitude and longitude pair. getLat and getLon return the public Lat and Long fields
 * unchanged.
 */
package fenronor.pd.service.util;

/**
 * A position in degrees.
 */
public class Point {
    public double Lat;
    public double Long;

    public Point(double lat, double lon) {
        Lat = lat;
        Long = lon;
    }

    public double getLat() {
        return Lat;
    }

    public double getLon() {
        return Long;
    }
}

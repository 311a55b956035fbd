/*
 * A plain mutable pair of a predicted Point and an int hour offset, both public.
 */
package fenronor.pd.service.util;

/**
 * A predicted destination and the hour offset it was predicted for.
 */
public class PointAtHour {
    public Point point;
    public int hour;

    public PointAtHour(Point point, int hour) {
        this.point = point;
        this.hour = hour;
    }
}

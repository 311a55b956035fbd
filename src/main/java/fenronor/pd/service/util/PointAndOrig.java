/*
 * A plain holder for a predicted point with its origin window, grade and optional second point.
 * Every field is public and mutable, and the constructor stores the arguments as given.
 */
package fenronor.pd.service.util;

/**
 * A predicted destination, the window it came from (see DestinationPrediction), its count and a
 * second candidate, which may be null.
 */
public class PointAndOrig {
    public Point point;
    public int origin;
    public int grade;
    public Point second;

    public PointAndOrig(Point point, int origin, int grade, Point second) {
        this.point = point;
        this.origin = origin;
        this.grade = grade;
        this.second = second;
    }
}

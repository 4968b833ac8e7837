package rtreesegmentstorage;

/**
 * Stand-in for the rtreesegmentstorage library's Segment: a line segment {x1, y1, x2, y2}
 * with the two scan-matching deviations it was stored with.
 */
public class Segment {
    public float[] data;
    float stdX;
    float stdY;

    public Segment(float[] data, float stdX, float stdY) {
        this.data = data;
        this.stdX = stdX;
        this.stdY = stdY;
    }
}

package com.mobilerobots.Aria;

/**
 * Stand-in for ARIA's ArPose: x, y in mm and the heading in degrees.
 */
public class ArPose {
    private final double x, y, th;

    ArPose(double x, double y, double th) {
        this.x = x;
        this.y = y;
        this.th = th;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getTh() {
        return th;
    }
}

package com.mobilerobots.Aria;

/**
 * Stand-in for ARIA's ArRobot, i.e. for the Pioneer robot itself: a differential drive whose
 * cycle thread (runAsync) moves the wheel speeds towards the commanded ones, bounded by the
 * maximum speed and acceleration, and integrates the pose every 100 ms
 * (x, y in mm, heading in degrees, counter-clockwise, 0 along +x).
 */
public class ArRobot {
    static final double WHEEL_DISTANCE = 370; // mm, as PioneerRobot's dimensions
    static final long CYCLE = 100; // ms
    static final double BATTERY_VOLTAGE = 12.0; // the pack's nominal voltage

    private double x, y, th;
    private double left, right; // wheel speeds, mm/s
    private double targetLeft, targetRight;
    private double maxVel = Double.POSITIVE_INFINITY;
    private double maxAccel = Double.POSITIVE_INFINITY;
    private double maxDecel = Double.POSITIVE_INFINITY;
    private boolean motorsEnabled = false;
    private volatile boolean running = false;
    private Thread cycleThread;

    public synchronized void setVel2(double left, double right) {
        targetLeft = left;
        targetRight = right;
    }

    public synchronized double getLeftVel() {
        return left;
    }

    public synchronized double getRightVel() {
        return right;
    }

    public synchronized ArPose getPose() {
        return new ArPose(x, y, th);
    }

    public synchronized void enableMotors() {
        motorsEnabled = true;
    }

    /** Disabled motors stand still. */
    public synchronized void disableMotors() {
        motorsEnabled = false;
        left = 0;
        right = 0;
    }

    public double getBatteryVoltage() {
        return BATTERY_VOLTAGE;
    }

    public synchronized void setAbsoluteMaxTransVel(double vel) {
        maxVel = vel;
    }

    public synchronized void setAbsoluteMaxTransAccel(double accel) {
        maxAccel = accel;
    }

    public synchronized void setAbsoluteMaxTransDecel(double decel) {
        maxDecel = decel;
    }

    public void runAsync(boolean stopRunIfNotConnected) {
        running = true;
        cycleThread = new Thread() {
            public void run() {
                while (running) {
                    cycle(CYCLE / 1000.0);
                    try {
                        Thread.sleep(CYCLE);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        cycleThread.setDaemon(true);
        cycleThread.start();
    }

    public void stopRunning() {
        running = false;
    }

    public void waitForRunExit() {
        try {
            if (cycleThread != null) cycleThread.join();
        } catch (InterruptedException e) {
        }
    }

    private synchronized void cycle(double dt) {
        if (motorsEnabled) {
            left = approach(left, Math.max(-maxVel, Math.min(maxVel, targetLeft)), dt);
            right = approach(right, Math.max(-maxVel, Math.min(maxVel, targetRight)), dt);
        }
        double v = (left + right) / 2;
        double a = th * Math.PI / 180;
        x += v * Math.cos(a) * dt;
        y += v * Math.sin(a) * dt;
        th += (right - left) / WHEEL_DISTANCE * dt * 180 / Math.PI;
        while (th > 180) th -= 360;
        while (th <= -180) th += 360;
    }

    /** Moves a wheel speed towards its target by at most one cycle's acceleration or deceleration. */
    private double approach(double speed, double target, double dt) {
        double step = (Math.abs(target) > Math.abs(speed) ? maxAccel : maxDecel) * dt;
        return speed + Math.max(-step, Math.min(step, target - speed));
    }
}

package galdavio;

import java.io.UncheckedIOException;

import kinecttcpclient.KinectTCPClient;

/**
 * Finds objects the gripper can take in the Kinect's point cloud. The cloud comes from the Kinect
 * server in mm, in the robot frame: x ahead, y left, z up from the floor.
 */
public class KinectPointCloud {

    /** Points no higher than this above the floor (mm) are taken as the floor itself. */
    public static final double FLOOR_CLEARANCE = 20;
    /** Points higher than this above the floor (mm) are out of the gripper's reach. */
    public static final double GRIPPER_REACH_HEIGHT = 250;
    /** Points within this distance (mm, in the floor plane) of the nearest one are its object. */
    public static final double OBJECT_WIDTH = 100;

    /** The client of the Kinect server. */
    public KinectTCPClient kinect;

    public KinectPointCloud(String ip, int port) {
        kinect = new KinectTCPClient(ip, port);
    }

    /**
     * Reads the point cloud and keeps the points above the floor and within the gripper's
     * reach. Of these, the one nearest the robot in the floor plane marks the closest object, and
     * the kept points within OBJECT_WIDTH of it make up that object.
     *
     * @return the mean x, y (mm, robot frame) of the object's points; {POSITIVE_INFINITY,
     *         POSITIVE_INFINITY} when no point is kept, or when the cloud can't be read (the
     *         reason is printed)
     */
    public double[] findClosestGrabbableObject() {
        double[] none = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[][] cloud;
        try {
            cloud = kinect.readPointCloud();
        } catch (UncheckedIOException e) {
            System.err.println("No point cloud: " + e.getMessage());
            return none;
        }

        // the grabbable point nearest the robot in the floor plane
        double[] nearest = null;
        double nearestDist = Double.POSITIVE_INFINITY;
        for (double[] p : cloud) {
            double d = Math.hypot(p[0], p[1]);
            if (grabbable(p) && d < nearestDist) {
                nearest = p;
                nearestDist = d;
            }
        }
        if (nearest == null) return none;

        // mean of the grabbable points within an object's width of it
        double sx = 0, sy = 0;
        int n = 0;
        for (double[] p : cloud) {
            if (grabbable(p) && Math.hypot(p[0] - nearest[0], p[1] - nearest[1]) <= OBJECT_WIDTH) {
                sx += p[0];
                sy += p[1];
                n++;
            }
        }
        return new double[]{sx / n, sy / n};
    }

    private static boolean grabbable(double[] p) {
        return p[2] > FLOOR_CLEARANCE && p[2] <= GRIPPER_REACH_HEIGHT;
    }
}

/*
 * Runs GrabObjectControl against a KinectServer on port 8001 that serves a point-cloud file from a
 * temporary folder, with the Pioneer robot on /dev/ttyS0. One test drives to a cylinder until
 * state 3, one rewrites an empty cloud while the control waits in state 1 and checks the target in
 * map coordinates, and one sets state 2 and a target itself to check the turning direction. Each
 * test starts its own server on the same port, so the @After step stops it.
 */
package galdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.KinectServer;

/** GrabObjectControl added to MainControl with the Pioneer robot, the Kinect stand-in on 8001. */
public class GrabObjectControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private KinectServer kinect;

    /** The floor, and the robot-facing half of an upright cylinder 60 mm across, 200 mm tall. */
    static String cylinderCloud(double cx, double cy) {
        StringBuilder sb = new StringBuilder();
        for (int x = 500; x <= 2000; x += 50)
            for (int y = -600; y <= 600; y += 50) sb.append(x).append(' ').append(y).append(" 0\n");
        // face points from the cylinder's axis toward the robot at the origin; the 17 angles
        // k·π/16 around it span a half turn, so only the half facing the Kinect is written.
        double face = Math.atan2(-cy, -cx);
        for (int k = -8; k <= 8; k++)
            for (int z = 25; z <= 200; z += 25) {
                double a = face + k * Math.PI / 16;
                sb.append(cx + 30 * Math.cos(a)).append(' ').append(cy + 30 * Math.sin(a)).append(' ').append(z).append('\n');
            }
        return sb.toString();
    }

    File startKinect(String cloud) throws Exception {
        File c = tmp.newFile("cloud.txt"), ch = tmp.newFile("channels.txt");
        Files.writeString(c.toPath(), cloud);
        kinect = KinectServer.start(c.getPath(), ch.getPath(), 8001);
        return c;
    }

    @After
    public void stopKinect() throws Exception {
        if (kinect != null) kinect.stop();
    }

    @Test
    public void drivesToTheCylinderAndStopsNearIt() throws Exception {
        startKinect(cylinderCloud(1000, 300));
        MainControl mc = new MainControl(new String[]{"-Sim", "off", "-robotPort", "/dev/ttyS0"});
        GrabObjectControl g = new GrabObjectControl(200, 50, (PioneerRobot) mc.robot);
        mc.addControl(g);
        g.start();

        // Polls up to 300 × 100 ms = 30 s for state 3.
        for (int i = 0; i < 300 && g.state != 3; i++) Thread.sleep(100);
        assertEquals(3, g.state);
        // the mean of the cylinder's seen half: a little nearer than its axis
        assertEquals(1000, g.target[0], 30);
        assertEquals(300, g.target[1], 30);
        assertArrayEquals(new double[]{0, 0}, g.getMotorSpeedLR(), 0);
        Thread.sleep(1500); // the robot brakes
        double[] p = mc.robot.getPose();
        double d = Math.hypot(1000 - p[0], 300 - p[1]);
        assertTrue("robot at " + p[0] + ", " + p[1] + ": " + d + " mm from the cylinder", d < 200);
        assertArrayEquals(new double[]{0, 0}, mc.robot.getVelocityLR(), 0);
    }

    @Test
    public void emptyCloudKeepsSearchingThenTheTargetIsInWorldCoordinates() throws Exception {
        // An empty cloud gives the {∞, ∞} result, so the control has nothing to aim at.
        File cloud = startKinect("");
        float[][] map = {{-4, -4, 4, -4}, {4, -4, 4, 4}, {4, 4, -4, 4}, {-4, 4, -4, -4}};
        PioneerRobot robot = new PioneerRobot(new String[]{"-robotPort", "/dev/ttyS0"}, map, new double[]{0, 0, 0});
        GrabObjectControl g = new GrabObjectControl(200, 50, robot);
        g.start();
        // The test drives the robot itself, so the search happens from a changing heading.
        robot.setVelocityLR(-100, 100); // meanwhile the robot turns left on the spot
        Thread.sleep(1500);
        robot.setVelocityLR(0, 0);
        Thread.sleep(1000);
        assertEquals(1, g.state);
        assertArrayEquals(new double[]{0, 0}, g.getMotorSpeedLR(), 0);

        double[] p = robot.getPose();
        // A heading above 30 degrees makes the map-frame target clearly differ from the
        // robot-frame one.
        assertTrue("heading " + p[2], p[2] > 30);
        Files.writeString(cloud.toPath(), cylinderCloud(1000, 300)); // read again at the next request
        for (int i = 0; i < 50 && g.state == 1; i++) Thread.sleep(100);
        assertEquals(2, g.state);
        // the cylinder, 1000 ahead and 300 left of the turned robot, on the map
        double a = Math.toRadians(p[2]);
        assertEquals(p[0] + 1000 * Math.cos(a) - 300 * Math.sin(a), g.target[0], 40);
        assertEquals(p[1] + 1000 * Math.sin(a) + 300 * Math.cos(a), g.target[1], 40);
    }

    @Test
    public void turnsTheShortWayToATargetAcrossTheHalfTurn() throws Exception {
        // The empty cloud keeps the Kinect from giving a target, so only the one set below is
        // used.
        startKinect("");
        float[][] map = {{-4, -4, 4, -4}};
        PioneerRobot robot = new PioneerRobot(new String[]{"-robotPort", "/dev/ttyS0"}, map, new double[]{0, 0, 0});
        robot.setVelocityLR(-100, 100); // heading turns left, past 30 degrees
        Thread.sleep(1500);
        robot.setVelocityLR(0, 0);
        Thread.sleep(1000);
        double[] p = robot.getPose();
        // With the heading past 30 degrees this bearing passes 180 degrees, so 150 degrees left is
        // the short way and 210 degrees right the long one.
        double bearing = Math.toRadians(p[2] + 150); // 150 degrees to the left: beyond 180
        GrabObjectControl g = new GrabObjectControl(200, 50, robot);
        g.target = new double[]{p[0] + 1000 * Math.cos(bearing), p[1] + 1000 * Math.sin(bearing)};
        // State 2 is set directly, with the target already in map coordinates, skipping the
        // search.
        g.state = 2;
        g.start();
        Thread.sleep(300);
        // Left wheel slower than right turns left, as setVelocityLR(-100, 100) does above.
        assertArrayEquals(new double[]{100, 140}, g.getMotorSpeedLR(), 0); // turning left
    }
}

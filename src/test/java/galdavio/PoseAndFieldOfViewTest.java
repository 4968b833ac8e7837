/*
 * Checks pose storage on the simulated robot and field-of-view settings on the simulated laser.
 * Both run with the robot inside the ±4 square.
 */
package galdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pose history and the laser's field of view, as a caller uses them on the simulation. */
public class PoseAndFieldOfViewTest {

    static final float[][] SQUARE = {{-4, 4, -4, -4}, {-4, -4, 4, -4}, {4, -4, 4, 4}, {4, 4, -4, 4}};

    @Test
    public void storedPosesComeBackInRobotAndMapCoordinates() throws Exception {
        // The start pose (1, 2, 90) is on the map in metres and degrees; stored poses are in
        // millimetres relative to it.
        SimulatedDifferentialRobot robot = new SimulatedDifferentialRobot(SQUARE, new double[]{1, 2, 90}, true);
        // Before any pose is stored the list is null, not empty.
        assertNull(robot.getPoseList(false));
        robot.storePose(50, new double[]{1000, 0, 0});
        robot.storePose(50, new double[]{2000, 0, 0}); // sooner than 50 ms: not stored
        // Waiting past the 50 ms interval lets the third pose be stored.
        Thread.sleep(60);
        robot.storePose(50, new double[]{0, 500, 10});

        assertArrayEquals(new double[][]{{1000, 0, 0}, {0, 500, 10}}, robot.getPoseList(false));
        // Worked example: facing 90°, robot x = 1000 mm is 1 m along map +y, giving (1, 3). Robot
        // y = 500 mm is 0.5 m to the left, along map −x, giving (0.5, 2). Headings add to the
        // start's 90.
        double[][] map = {{1, 3, 90}, {0.5, 2, 100}};
        assertArrayEquals(map[0], robot.getPoseList(true)[0], 1e-9);
        assertArrayEquals(map[1], robot.getPoseList(true)[1], 1e-9);
        // Asking for map coordinates leaves the stored list in robot coordinates.
        assertArrayEquals(new double[]{1000, 0, 0}, robot.getPoseList(false)[0], 0);
    }

    @Test
    public void chosenFieldGivesItsOwnReadingsAtTheirAngles() {
        SimulatedDifferentialRobot robot = new SimulatedDifferentialRobot(SQUARE, new double[]{0, 0, 0}, true);
        Simulated2DLaser laser = new Simulated2DLaser(Abstract2DLaser.MODESINGLE, 30, robot);

        // 91 readings = 90° span / 1° + 1, both ends included; index 45 is straight ahead.
        assertTrue(laser.setFieldOfView(-45, 45, 1, 20, 40000));
        assertEquals(91, laser.readPolar(true).length);
        double[][] xy = laser.readCartesian(true);
        assertEquals(91, xy.length);
        // Facing +x from the origin, the wall x = 4 lies 4000 mm ahead, and at −45° the beam meets
        // the corner (4, −4).
        assertArrayEquals(new double[]{4000, 0}, xy[45], 1); // ranges from the sensor
        assertArrayEquals(new double[]{4000, -4000}, xy[0], 2); // -45 degrees, into the corner
        assertArrayEquals(new double[]{4000, 4000}, xy[90], 2);

        assertTrue(laser.setFieldOfView(-45, 45, 0.5, 20, 40000)); // full resolution: no reading left over
        double[] polar = laser.readPolar(true);
        assertEquals(181, polar.length);
        // The last reading, at +45°, hits the corner (4, 4), which is 4000·√2 ≈ 5657 mm away.
        assertEquals(4000 * Math.sqrt(2), polar[180], 2);

        assertFalse(laser.setFieldOfView(-45, 45, 0.75, 20, 40000)); // not a whole multiple of 0.5
        // A rejected setting leaves the full 541 readings (270° / 0.5 + 1) rather than the 181 set
        // before.
        assertEquals(541, laser.readPolar(true).length);
    }
}

/*
 * Starts the simulation with -perfectRobot on and checks for its console notice. It then lets a
 * circle controller drive until x reaches 500 and checks that the pose the robot reports equals
 * its physical pose.
 */
package galdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** `-perfectRobot on`: the simulated robot drives without error model. */
public class PerfectRobotTest {

    @Test
    public void perfectRobotDoesNotDrift() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        MainControl mc = new MainControl(new String[]{"-Sim", "on", "-perfectRobot", "on"});
        System.setOut(stdout);
        assertTrue(out.toString().contains("Perfect Robot."));

        SimpleDifferentialController circle = new SimpleDifferentialController(SimpleDifferentialController.CIRCLE);
        // The controller must be both added and registered with the keyboard device for the typed
        // 's' below to reach it; x growing past 500 shows that it did.
        mc.addControl(circle);
        mc.registerToInputDevice("KeyboardInputDevice", circle);
        Gui.type(Gui.statusWindow(), 's');
        long end = System.currentTimeMillis() + 10000;
        while (mc.robot.getPose()[0] < 500 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(mc.robot.getPose()[0] >= 500);
        // With no error model the reported and physical poses agree within 0.01 in x, y and
        // heading alike.
        assertArrayEquals(mc.robot.getPose(), mc.robot.getPhysicalPose(), 0.01);
    }
}

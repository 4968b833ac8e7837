/*
 * Drives JoystickControl from a temporary text file named by the aria.joystick system property;
 * each line holds the axes and buttons, and the third value acts as the trigger. One test runs
 * MainControl on the simulator and reads its status row; the other compares JoystickControl's
 * speeds with MainControl.getSpeedLRFromArea for each stick area.
 */
package galdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The joystick (ARIA stand-in reading a device file) drives through JoystickControl. */
public class JoystickControlTest {

    static Path stick;

    /**
     * The file is created once per JVM, and both tests call move before building a control;
     * Files.write replaces the content, so the file holds only the newest position.
     */
    static void move(String axesAndButtons) throws Exception {
        if (stick == null) {
            stick = Files.createTempFile("joystick", ".txt");
            System.setProperty("aria.joystick", stick.toString());
        }
        Files.write(stick, (axesAndButtons + "\n").getBytes());
    }

    @Test
    public void stickDrivesAndTriggerTogglesPriority() throws Exception {
        move("0 0.9 0 0 0");
        MainControl mc = new MainControl(new String[]{"-Sim", "on"}); // the joystick is its only controller
        // 0.9 ahead must give a four-digit speed starting with 1, at priority 100.
        Gui.awaitRow("Controller: Joystick Control, Priority = 100.*Vel: 1[0-9]{3}");
        long end = System.currentTimeMillis() + 5000;
        while (mc.robot.getPose()[0] < 100 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(mc.robot.getPose()[0] >= 100);

        move("0.9 0 0 0 0"); // full right: turns clockwise on the spot
        Gui.awaitRow("Ang: -");

        move("0 0 0.9 0 0"); // trigger pressed and held: one toggle
        Gui.awaitRow("Priority = 0");
        // Checking again after 300 ms shows that a held trigger toggles only once.
        Thread.sleep(300);
        Gui.awaitRow("Priority = 0");
        // Released before the next press, so that press counts as a new one.
        move("0 0 0 0 0");
        Thread.sleep(300);
        move("0 0 -0.9 0 0"); // pressed again
        Gui.awaitRow("Priority = 100");
    }

    @Test
    public void stickAreasGiveMainControlsSpeeds() throws Exception {
        move("0 0 0 0 0");
        JoystickControl joystick = new JoystickControl();
        double[][] stickArea = {{0.1, 0.1, 0}, {0.1, 0.6, 1}, {-0.1, 0.9, 2}, {0, -0.6, 3}, {0, -0.9, 4},
                {-0.6, 0, 5}, {-0.9, 0.2, 6}, {0.6, 0, 7}, {0.9, 0, 8},
                {-0.6, 0.7, 9}, {0.6, 0.7, 10}, {-0.6, -0.7, 11}, {0.6, -0.7, 12}};
        for (double[] s : stickArea) {
            move(s[0] + " " + s[1] + " 0 0 0");
            double[] expected = MainControl.getSpeedLRFromArea((int) s[2]);
            long end = System.currentTimeMillis() + 2000;
            while (!java.util.Arrays.equals(expected, joystick.getMotorSpeedLR()) && System.currentTimeMillis() < end) Thread.sleep(10);
            assertArrayEquals("area " + (int) s[2], expected, joystick.getMotorSpeedLR(), 0);
        }
    }
}

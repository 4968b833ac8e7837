/*
 * Drives MainControl with -Sim off against the ARIA library's ArRobot and ArSimpleConnector
 * classes, where any -robotPort argument connects. Typing 's' into the figure window must start
 * the wheels and turn the heading by at least 10 degrees. The second test only checks that
 * receiveCommand takes the one-letter command "s" without throwing.
 */
package galdavio;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** `MainControl -Sim off -robotPort PORT` with the ARIA stand-in: the Pioneer robot is driven. */
public class PioneerRobotTest {

    @Test
    public void pioneerSpinsWithS() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        Gui.startMain("-Sim", "off", "-robotPort", "/dev/ttyUSB0");
        // 12.0 is the voltage ArRobot reports here, whatever the wheels do.
        Gui.awaitRow("Voltage: 12.0\\s*\\|Controller: SimpleDifferentialController.*Pose: 0.0, 0.0, 0.0");
        System.setOut(stdout);
        assertTrue(out.toString().contains("Connected robot: Pioneer DX"));

        Gui.type(Gui.figure(), 's');
        // A digit 1 to 9 right after "Vel: " means the first wheel speed has left zero.
        Gui.awaitRow("Vel: [1-9]");
        long end = System.currentTimeMillis() + 5000;
        while (Math.abs(Gui.pose()[2]) < 10 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(Math.abs(Gui.pose()[2]) >= 10);
    }

    @Test
    public void aCommandShorterThanTheKeyboardsIsTaken() throws Exception {
        float[][] map = {{-4, -4, 4, -4}};
        // A single wall and a zero start pose are enough to construct the robot; the test passes
        // as long as no exception is thrown.
        new PioneerRobot(new String[]{"-robotPort", "/dev/ttyS0"}, map, new double[3]).receiveCommand("s");
    }
}

/*
 * Starts an LMS100Scanner on port 2111 that serves ranges from a file, builds MainControl with the
 * Pioneer robot and the laser display on, and waits for the safety-stop message in the status row.
 */
package galdavio;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

import standins.LMS100Scanner;

/** MainControl with a real robot reads the LMS100 (through the scanner stand-in) for its safety stop. */
public class LMS100SafetyStopTest {

    @Test
    public void scanInsideTheRobotsFootprintHaltsIt() throws Exception {
        Path file = Files.createTempFile("ranges", ".txt");
        // 541 readings of 150 mm: every ray ends close to the robot.
        Files.write(file, String.join("\n", Collections.nCopies(541, "150")).getBytes());
        try (LMS100Scanner scanner = LMS100Scanner.start(file, 2111)) {
            MainControl mc = new MainControl(new String[]{"-Sim", "off", "-robotPort", "/dev/ttyS0", "-laserDisplay", "on"});
            assertTrue(mc.robot instanceof PioneerRobot);
            assertTrue(mc.laser instanceof LMS100);
            Gui.awaitRow(">>> SAFETY STOP ENABLED. HALT. <<<");
        }
    }
}

package galdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import standins.LMS100Scanner;

/** LaserFollowerControl tracks a leg in the LMS100's scan (served by the scanner stand-in) and drives by its area. */
public class LaserFollowerControlTest {

    private Path file;
    private LMS100 lms;

    private static void poll(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Serves a far background (5 m) with a leg about 100 mm wide whose readings lie at (x, y).
     * Once the laser is there, waits until it has read them, checks that the followers track
     * the leg and gives their threads a few cycles (50 ms each).
     */
    private void placeLeg(double x, double y, LaserFollowerControl... followers) throws Exception {
        double d = Math.hypot(x, y), a = Math.toDegrees(Math.atan2(y, x));
        double half = Math.toDegrees(Math.atan(50 / d));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 541; i++) sb.append(Math.abs(-45 + 0.5 * i - a) <= half ? d : 5000).append('\n');
        Path tmp = Files.createTempFile(file.getParent(), "scan", ".txt");
        Files.write(tmp, sb.toString().getBytes());
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        if (lms == null) return;
        int i = (int) Math.round((a + 45) / 0.5);
        poll(() -> Math.abs(lms.readPolar(false)[i] - d) < 1);
        for (LaserFollowerControl f : followers) assertTrue("tracked at " + x + ", " + y, f.trackTargetCenter());
        Thread.sleep(200);
    }

    private static BooleanSupplier drivesAsArea(LaserFollowerControl f, int area) {
        return () -> Arrays.equals(f.getMotorSpeedLR(), MainControl.getSpeedLRFromArea(area));
    }

    @Test
    public void followsALegInStepsAndDrivesByItsArea() throws Exception {
        file = Files.createTempFile("ranges", ".txt");
        try (LMS100Scanner scanner = LMS100Scanner.start(file, 2111)) {
            placeLeg(0, 1000);
            lms = new LMS100("127.0.0.1", Abstract2DLaser.MODETHREADED, 30);
            LaserFollowerControl plain = new LaserFollowerControl(0, 1000, lms, null, 200, false);
            LaserFollowerControl trail = new LaserFollowerControl(0, 1000, lms, null, 200, true);

            placeLeg(0, 1000, plain, trail);            // within 200 mm of (0, 1000): tracked, more than 5 points
            poll(drivesAsArea(plain, 0));
            placeLeg(0, 1150, plain, trail);            // steps under 200 mm ahead
            placeLeg(0, 1300, plain, trail);
            poll(drivesAsArea(plain, 1));
            poll(drivesAsArea(trail, 1));               // trail remembers (0, 1300), the first point outside 200 mm
            placeLeg(0, 1450, plain, trail);
            assertEquals(2, plain.determineDirectionalArea(0, 1450));
            poll(drivesAsArea(plain, 2));
            assertArrayEquals(new double[]{MainControl.FULLSPEED, MainControl.FULLSPEED}, plain.getMotorSpeedLR(), 0);
            placeLeg(-150, 1450, plain, trail);         // to the left
            placeLeg(-300, 1450, plain, trail);
            assertEquals(9, plain.determineDirectionalArea(-300, 1450));
            poll(drivesAsArea(plain, 9));
            // trail still steers to the oldest remembered point, not to the leg
            assertArrayEquals(MainControl.getSpeedLRFromArea(1), trail.getMotorSpeedLR(), 0);
        }
    }
}

/*
 * Checks LMS100 against an LMS100Scanner on port 2111 that serves ranges from a file:
 * LaserTest.main's printed points, the laser thread's recovery after a bad scan, the NO LASER
 * output with no scanner, and parseScan's scaling. runLaserTest swaps System.out for a buffer and
 * restores it in finally, even when main throws.
 */
package galdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standins.LMS100Scanner;

/** LaserTest reads the LMS100 through the scanner stand-in, and says NO LASER without one. */
public class LMS100Test {

    /** Runs LaserTest.main and returns what it printed. */
    private static String runLaserTest() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            LaserTest.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        return buf.toString();
    }

    @Test
    public void laserTestPrintsTheScannersReadings() throws Exception {
        StringBuilder ranges = new StringBuilder();
        // Index 270 is -45 + 270 × 0.5 = 90 degrees, so 3000 mm there gives x 0, y 3000; index 0
        // is at -45 degrees, so 1000 mm gives y = 1000 sin(-45°) ≈ -707.
        for (int i = 0; i < 541; i++) ranges.append(i == 270 ? 3000 : 1000 + i).append('\n');
        Path file = Files.createTempFile("ranges", ".txt");
        Files.write(file, ranges.toString().getBytes());

        String out;
        try (LMS100Scanner scanner = LMS100Scanner.start(file, 2111)) {
            out = runLaserTest();
        }
        List<double[]> xy = new ArrayList<>();
        for (String line : out.split("\n")) {
            String[] t = line.trim().split("\t");
            // Only lines with exactly two tab-separated fields count as points; other output is
            // skipped.
            if (t.length == 2) xy.add(new double[]{Double.parseDouble(t[0]), Double.parseDouble(t[1])});
        }
        assertEquals(out, 541, xy.size());
        assertEquals(0, xy.get(270)[0], 0.01);         // straight ahead
        assertEquals(3000, xy.get(270)[1], 0.01);
        assertEquals(-1000 / Math.sqrt(2), xy.get(0)[1], 0.01); // first reading at -45 degrees
        assertFalse(out.contains("NO LASER"));
    }

    @Test
    public void aBadFirstScanLeavesTheLaserThreadReading() throws Exception {
        Path file = Files.createTempFile("ranges", ".txt");
        Files.write(file, "1000\n".repeat(540).getBytes()); // one reading short: a read error
        try (LMS100Scanner scanner = LMS100Scanner.start(file, 2111)) {
            // getRawData catches the failed read and returns an empty array, so the thread, run
            // every 33 ms, keeps going and reads all 541 points once the file is rewritten.
            LMS100 lms = new LMS100("169.254.107.92", Abstract2DLaser.MODETHREADED, 33);
            Thread.sleep(300);
            Files.write(file, "1000\n".repeat(541).getBytes());
            Thread.sleep(300);
            assertTrue(lms.laserThread.isAlive());
            assertEquals(541, lms.readCartesian(false).length);
        }
    }

    @Test
    public void laserTestWithoutScannerSaysNoLaser() {
        String out = runLaserTest();
        // No point lines may be printed, so the output must hold no tab.
        assertTrue(out, out.contains("NO LASER") && !out.contains("\t"));
    }

    @Test
    public void rangesAreScaledByTheChannelsScaleFactor() {
        // scale factor 2.0 (40000000), offset 0, start -45 degrees, step 0.5, 2 values
        double[] r = LMS100.parseScan("sRA LMDscandata 1 1 0 0 0 1 1 0 0 0 0 0 0 0 1388 168 0 1 "
                + "DIST1 40000000 00000000 FFF92230 1388 2 3E8 FA0 0 0 0 0 0 0");
        assertEquals(2000, r[0], 0);
        assertEquals(8000, r[1], 0);
    }
}

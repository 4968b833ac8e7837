/*
 * Checks that -MapFile turns each row of four numbers into one map segment, in file order. It also
 * checks that a file with a short row makes MainControl print an error and fall back to the square
 * with corners at ±4.
 */
package galdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** `-MapFile FILE`: the file's "x1 y1 x2 y2" rows become the map; an unreadable file leaves the default square. */
public class MapFileTest {

    @Test
    public void rowsOfTheFileAreTheMapElseTheDefaultSquare() throws Exception {
        Path file = Files.createTempFile("map", ".txt");
        // Four rows make a ±2 square, side by side in order, and the fifth is a diagonal the
        // default map lacks, so finding it in the figure's data proves the file was used.
        Files.write(file, "-2 2 -2 -2\n-2 -2 2 -2\n2 -2 2 2\n2 2 -2 2\n0 1 1 0\n".getBytes());
        Gui.startMain("-Sim", "on", "-MapFile", file.toString());
        Gui.awaitRow("Controller");
        float[][] rows = {{-2, 2, -2, -2}, {-2, -2, 2, -2}, {2, -2, 2, 2}, {2, 2, -2, 2}, {0, 1, 1, 0}};
        assertArrayEquals(rows, Map.mapSegments);
        assertTrue(MainControlTest.mapHolds(0, 1, 1, 0));

        PrintStream stdout = System.out;
        // System.out is swapped for a buffer only around the constructor call, so the error text
        // can be checked and later output reaches the console again.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        Files.write(file, "-2 2 -2\n".getBytes()); // three numbers on a line
        new MainControl(new String[]{"-Sim", "on", "-MapFile", file.toString()});
        System.setOut(stdout);
        assertTrue(out.toString().contains("Could not read map-file"));
        // After the failed read the static mapSegments holds the ±4 default rather than the five
        // rows loaded just before, so a bad file resets the map instead of keeping the last one.
        assertArrayEquals(new float[][]{{-4, 4, -4, -4}, {-4, -4, 4, -4}, {4, -4, 4, 4}, {4, 4, -4, 4}}, Map.mapSegments);
    }
}

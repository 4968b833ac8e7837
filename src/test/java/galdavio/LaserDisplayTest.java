/*
 * Starts the program on the simulator with the laser display on, then paints the laser window's
 * panel into an image every 100 ms for up to 5 s, until at least 100 pixels have the scan-point
 * colour (0, 100, 0) and 100 have the segment colour orange.
 */
package galdavio;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** `-laserDisplay on`: the laser window shows the scan's points and LineCreator's segments. */
public class LaserDisplayTest {

    /**
     * Counts only pixels of exactly this RGB value; pixels in nearby shades are not counted.
     */
    static int count(BufferedImage img, Color c) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if (img.getRGB(x, y) == c.getRGB()) n++;
            }
        }
        return n;
    }

    @Test
    public void scanPointsAndSegmentsAreShown() throws Exception {
        Gui.startMain("-Sim", "on", "-laserDisplay", "on");
        Abstract2DLaser.LaserPanel panel = Gui.find(Gui.frame(Abstract2DLaser.LaserPanel.class), Abstract2DLaser.LaserPanel.class);
        BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(100);
            panel.paint(img.getGraphics());
        } while ((count(img, new Color(0, 100, 0)) < 100 || count(img, Color.orange) < 100) && System.currentTimeMillis() < end);
        assertTrue("scan points", count(img, new Color(0, 100, 0)) >= 100);
        assertTrue("segments", count(img, Color.orange) >= 100);
    }
}

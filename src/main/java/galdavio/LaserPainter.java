package galdavio;

import java.awt.Graphics;

/**
 * On the newly defined layers, paint stuff about lines, laser points etc. because
 * the graphics are called from the laser thread and should rather come from there.
 * 
 */
public interface LaserPainter {

    /**
     * Paints into the laser panel.
     * @param g graphics to paint in
     * @param scale to adjust from mm to pixels
     * @param size of in pixels
     */
    void paintIntoLaserPanel(Graphics g, double scale, int size);
    
}

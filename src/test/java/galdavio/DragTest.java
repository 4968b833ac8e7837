package galdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.MouseEvent;

import jplot.JPlot;

import org.junit.Test;

/** A drag in the figure window puts the robot at the press point, facing the drag's direction. */
public class DragTest {

    @Test
    public void dragPlacesTheRobotAndTheLaserReadsFromThere() throws Exception {
        MainControl mc = new MainControl(new String[]{"-Sim", "on"});
        mc.robot.map.printMap(); // joined to the figure as main() does
        JPlot.addListener(mc.robot);
        Component plot = ((javax.swing.JFrame) Gui.figure()).getContentPane().getComponent(0);

        // from the centre of the square map up and to the left: 135 degrees
        int cx = plot.getWidth() / 2, cy = plot.getHeight() / 2;
        Gui.mouse(plot, MouseEvent.MOUSE_PRESSED, cx, cy);
        Gui.mouse(plot, MouseEvent.MOUSE_RELEASED, cx - 100, cy - 100);
        assertArrayEquals(new double[]{0, 0, 135}, mc.robot.map.coordsRobotToMap(mc.robot.getPose()), 0.02);
        // the laser's straight-ahead ray now ends in the corner (-4, 4)
        assertEquals(4000 * Math.sqrt(2), mc.laser.readPolar(true)[270], 30);
    }
}

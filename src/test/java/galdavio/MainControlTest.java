package galdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.Test;

/** `MainControl -Sim on`: the simulation control centre as main() joins it. */
public class MainControlTest {

    /** True once the map holds a segment from near (x1, y1) to near (x2, y2). */
    static boolean mapHolds(double x1, double y1, double x2, double y2) {
        for (float[] s : new Map().getMapData()) {
            if (Math.abs(s[0] - x1) < 0.01 && Math.abs(s[1] - y1) < 0.01 && Math.abs(s[2] - x2) < 0.01 && Math.abs(s[3] - y2) < 0.01) return true;
        }
        return false;
    }

    @Test
    public void windowsMapAndSpinToggledFromEitherWindow() throws Exception {
        Gui.startMain("-Sim", "on");
        Frame status = Gui.statusWindow();
        JButton stop = Gui.find(status, JButton.class);
        assertEquals("STOP (SPACE BAR)", stop.getText());
        assertEquals(Color.red, stop.getBackground());
        Gui.awaitRow("Voltage: 0.0\\s*\\|Controller: SimpleDifferentialController, Priority = 150\\s*\\| Pose: 0.0, 0.0, 0.0\\s*\\|Vel: 0.0, 0.0");

        // the figure shows the default square and the robot's outline at (-1, 0), facing +x
        Frame figure = Gui.figure();
        assertTrue(mapHolds(-4, 4, -4, -4) && mapHolds(4, 4, -4, 4));
        long end = System.currentTimeMillis() + 5000;
        while (!mapHolds(-1 + 0.2275, 0, -1, 0) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(mapHolds(-1 + 0.2275, 0, -1, 0));

        Gui.type(figure, 's');
        end = System.currentTimeMillis() + 5000;
        while (Math.abs(Gui.pose()[2]) < 10 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(Math.abs(Gui.pose()[2]) >= 10);
        // the status window, clicked and typed into for real
        java.awt.Robot user = new java.awt.Robot();
        user.setAutoDelay(100);
        java.awt.Point row = Gui.statusRow().getLocationOnScreen();
        user.mouseMove(row.x + Gui.statusRow().getWidth() - 10, row.y + 5); // right of the figure window
        user.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        user.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        user.keyPress(KeyEvent.VK_S);
        user.keyRelease(KeyEvent.VK_S);
        Gui.awaitRow("Vel: 0.0, 0.0");
    }

    /** Started as its own program: Space, or the STOP button, in the status window ends it. */
    public static class Stop {
        public static void main(String[] args) throws Exception {
            Gui.startMain("-Sim", "on");
            Frame status = Gui.statusWindow();
            Gui.awaitRow("Controller");
            if (args[0].equals("space")) Gui.type(status, ' ');
            else Gui.find(status, JButton.class).doClick();
            Thread.sleep(20000);
            System.exit(3);
        }
    }

    @Test
    public void spaceOrStopButtonEndsTheProgram() throws Exception {
        for (String how : new String[]{"space", "button"}) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), Stop.class.getName(), how).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(out, 0, p.exitValue());
            assertEquals(how.equals("space"), out.contains("Emergency Stop!"));
        }
    }
}

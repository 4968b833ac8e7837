package galdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VirtualJoystickTest {

    /** Waits up to 10 s, while the virtual joystick drives, for pose value i (0 x, 2 heading) to move by more than delta from from. */
    private static double awaitPoseMove(int i, double from, double delta) throws InterruptedException {
        double v = from;
        for (long end = System.currentTimeMillis() + 10000; Math.abs(v - from) <= delta && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Gui.awaitRow("Controller: Virtual Joystick");
            v = Gui.pose()[i];
        }
        assertTrue("pose value " + i + " = " + v, Math.abs(v - from) > delta);
        return v;
    }

    @Test
    public void stickDrivesSimulatedRobot() throws Exception {
        Gui.startMain("-Sim", "on", "-VirtualJoystick", "on");
        VirtualJoystick vj = (VirtualJoystick) Gui.frame(f -> f instanceof VirtualJoystick);
        Gui.awaitRow("Controller: SimpleDifferentialController");

        Component stick = vj.getContentPane().getComponent(0);
        int cx = stick.getWidth() / 2, cy = stick.getHeight() / 2;

        // Held and pushed up: the virtual joystick drives forward.
        Gui.mouse(stick, MouseEvent.MOUSE_PRESSED, cx, cy);
        Gui.mouse(stick, MouseEvent.MOUSE_DRAGGED, cx, 0);
        Gui.awaitRow("Controller: Virtual Joystick");
        assertTrue(awaitPoseMove(0, Gui.pose()[0], 100) > 0);

        // Pushed right: it turns clockwise, the heading decreases.
        Gui.mouse(stick, MouseEvent.MOUSE_DRAGGED, stick.getWidth(), cy);
        double h0 = Gui.pose()[2];
        assertTrue("clockwise", awaitPoseMove(2, h0, 10) < h0);

        // Released: the simple controller (stopped) takes over again and the robot halts.
        Gui.mouse(stick, MouseEvent.MOUSE_RELEASED, stick.getWidth(), cy);
        Gui.awaitRow("Controller: SimpleDifferentialController.*Vel: 0\\.0, 0\\.0");
    }

    @Test
    public void fullDeflectionGivesWheelSpeedsAndCommand() throws Exception {
        VirtualJoystick vj = new VirtualJoystick(400, 400);
        List<String> got = new ArrayList<String>();
        vj.addInputDeviceListener(new InputDeviceListener() {
            public void initInputDeviceListener(MainControl mc) {}
            public void receiveCommand(String command) { got.add(command); }
        });
        vj.display();
        Component stick = vj.getContentPane().getComponent(0);
        int cx = stick.getWidth() / 2, cy = stick.getHeight() / 2;

        // Up and to the right beyond the stick's range: x = y = 1.
        Gui.mouse(stick, MouseEvent.MOUSE_PRESSED, cx, cy);
        Gui.mouse(stick, MouseEvent.MOUSE_DRAGGED, stick.getWidth(), 0);
        assertArrayEquals(new double[]{1800 + 180, 1800 - 180}, vj.getMotorSpeedLR(), 1e-9);
        assertEquals(200, vj.getControlPriority());

        Gui.mouse(stick, MouseEvent.MOUSE_RELEASED, stick.getWidth(), 0);
        assertArrayEquals(new double[]{0, 0}, vj.getMotorSpeedLR(), 1e-9);
        assertEquals(0, vj.getControlPriority());
        assertEquals(List.of("0.0,0.0:VirtualJoystick", "1.0,1.0:VirtualJoystick", "0.0,0.0:VirtualJoystick"), got);
        vj.dispose();
    }
}

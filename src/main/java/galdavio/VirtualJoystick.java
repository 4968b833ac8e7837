package galdavio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * On-screen joystick: a window with a stick that the mouse holds and drags.
 * Each move of the stick is sent as "x,y:VirtualJoystick" (x right, y up, each -1..1).
 * While the stick is held it drives the robot at a priority above the simple controller's;
 * released, it recentres and hands control back (priority 0).
 */
public class VirtualJoystick extends JFrame implements InputDevice, InputDeviceListener, DifferentialMotorController {

    private final int MAXPRIORITY = 200;
    private volatile int priority = 0;
    private volatile double[] speedLR = {0, 0};  // replaced as a whole, never changed in place
    private double x = 0, y = 0;                 // stick position, -1..1
    private boolean held = false;                // the mouse holds the stick
    private CopyOnWriteArrayList<InputDeviceListener> listeners = new CopyOnWriteArrayList<InputDeviceListener>();
    private JPanel stick;

    /**
     * Builds the window; display() shows it.
     * @param width window width in pixels
     * @param height window height in pixels
     */
    public VirtualJoystick(int width, int height) {
        super("VirtualJoystick");
        setSize(width, height);
        // At the right edge of the screen, beside the status and figure windows.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(screen.width - width, (screen.height - height) / 2);
        // Only the frame takes focus, so typed keys reach the frame's key listeners.
        setFocusable(true);

        stick = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                int r = range(), k = r / 4, cx = getWidth() / 2, cy = getHeight() / 2;
                g.setColor(Color.lightGray);
                g.fillRect(cx - r, cy - r, 2 * r, 2 * r);
                g.setColor(held ? Color.red : Color.darkGray);
                g.fillOval(cx + (int) (x * r) - k, cy - (int) (y * r) - k, 2 * k, 2 * k);
            }
        };
        stick.setFocusable(false);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The stick is only held when pressed on its knob.
                int r = range();
                double dx = e.getX() - stick.getWidth() / 2 - x * r, dy = e.getY() - stick.getHeight() / 2 + y * r;
                if (dx * dx + dy * dy <= r * r / 16.0) {
                    held = true;
                    moveTo(e);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (held) moveTo(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (held) {
                    held = false;
                    priority = 0;
                    setStick(0, 0);
                }
            }
        };
        stick.addMouseListener(mouse);
        stick.addMouseMotionListener(mouse);
        add(stick);
    }

    /**
     * Shows the window.
     */
    public void display() {
        setVisible(true);
    }

    /** Half the side of the square the stick moves in, in pixels. */
    private int range() {
        return Math.min(stick.getWidth(), stick.getHeight()) * 2 / 5;
    }

    /** Puts the held stick under the mouse, each axis clipped to -1..1. */
    private void moveTo(MouseEvent e) {
        int r = range();
        double nx = (e.getX() - stick.getWidth() / 2) / (double) r;
        double ny = (stick.getHeight() / 2 - e.getY()) / (double) r;
        setStick(Math.max(-1, Math.min(1, nx)), Math.max(-1, Math.min(1, ny)));
        priority = MAXPRIORITY;
    }

    /** Sets the stick position and the wheel speeds it gives, repaints and sends the move. */
    private void setStick(double nx, double ny) {
        x = nx;
        y = ny;
        double turn = x * 2 * MainControl.TURNSPEED;
        speedLR = new double[]{y * MainControl.FULLSPEED + turn, y * MainControl.FULLSPEED - turn};
        stick.repaint();
        sendCommand();
    }

    @Override
    public void addInputDeviceListener(InputDeviceListener receiver) {
        if (receiver != null) listeners.add(receiver);
    }

    /**
     * Sends the stick position as "x,y:VirtualJoystick" to every listener.
     */
    @Override
    public void sendCommand() {
        String s = x + "," + y + ":" + getInputDeviceName();
        for (InputDeviceListener cr : listeners) cr.receiveCommand(s);
    }

    @Override
    public String getInputDeviceName() {
        return "VirtualJoystick";
    }

    @Override
    public void initInputDeviceListener(MainControl mainControl) {
        // nothing to set up
    }

    @Override
    public void receiveCommand(String command) {
        // none of the keyboard's commands are needed here
    }

    @Override
    public double[] getMotorSpeedLR() {
        return speedLR.clone();
    }

    @Override
    public int getControlPriority() {
        return priority;
    }

    @Override
    public void storeMainControl(MainControl mainControl) {
        // needs nothing from the main control
    }

    @Override
    public String toString() {
        return "Virtual Joystick";
    }
}

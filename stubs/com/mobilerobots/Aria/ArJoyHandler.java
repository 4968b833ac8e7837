package com.mobilerobots.Aria;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Stand-in for ARIA's ArJoyHandler, i.e. for the joystick device: a text file named by the
 * system property aria.joystick holds one line, axes 1 to 3 (-1..1), then each button as 0 or 1.
 * getAdjusted() reads it again; without the file there is no joystick.
 */
public class ArJoyHandler {
    private double[] axes = new double[3];
    private boolean[] buttons = new boolean[0];
    private boolean haveJoystick = false;

    public void init() {
        getAdjusted();
    }

    public synchronized void getAdjusted() {
        String file = System.getProperty("aria.joystick");
        if (file == null) return;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String[] values = r.readLine().trim().split("\\s+");
            double[] a = new double[3];
            for (int i = 0; i < 3; i++) a[i] = Double.parseDouble(values[i]);
            boolean[] b = new boolean[values.length - 3];
            for (int i = 0; i < b.length; i++) b[i] = values[i + 3].equals("1");
            axes = a;
            buttons = b;
            haveJoystick = true;
        } catch (Exception e) {
            // no (readable) device file: keep the last reading
        }
    }

    public boolean haveJoystick() {
        return haveJoystick;
    }

    public long getNumButtons() {
        return buttons.length;
    }

    /** @param button 1-based */
    public synchronized boolean getButton(int button) {
        return buttons[button - 1];
    }

    /** @param axis 1-based */
    public synchronized double getAxis(int axis) {
        return axes[axis - 1];
    }
}

package galdavio;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Test helper: starts the program and reads and drives its windows as a user would. */
class Gui {
    static final Pattern POSE = Pattern.compile("Pose: (-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)");

    /** Runs MainControl.main (which loops forever) in a daemon thread. */
    static void startMain(String... args) {
        Thread main = new Thread(() -> MainControl.main(args));
        main.setDaemon(true);
        main.start();
    }

    /** The showing frame that holds a component of this type, waiting up to 10 s. */
    static Frame frame(Class<?> holding) throws InterruptedException {
        return frame(f -> find(f, holding) != null);
    }

    static Frame frame(Predicate<Frame> which) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && which.test(f)) return f;
            }
        }
        throw new AssertionError("no such window");
    }

    /** The status window. */
    static Frame statusWindow() throws InterruptedException {
        return frame(JTextField.class);
    }

    /** The figure window with the map. */
    static Frame figure() throws InterruptedException {
        return frame(f -> f.getTitle().equals("Figure 1"));
    }

    /** MainControl's status row. */
    static JTextField statusRow() throws InterruptedException {
        return find(statusWindow(), JTextField.class);
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            T t = k instanceof Container ? find((Container) k, type) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** Waits up to 15 s for the status row to match regex; returns the row. */
    static String awaitRow(String regex) throws InterruptedException {
        JTextField row = statusRow(); // its text is set off the event thread: a read may give null
        Pattern p = Pattern.compile(regex);
        String s = String.valueOf(row.getText());
        for (long end = System.currentTimeMillis() + 15000; !p.matcher(s).find() && System.currentTimeMillis() < end; s = String.valueOf(row.getText())) {
            Thread.sleep(20);
        }
        assertTrue("status row '" + s + "' should match " + regex, p.matcher(s).find());
        return s;
    }

    /** x, y, heading of the status row's pose. */
    static double[] pose() throws InterruptedException {
        Matcher m = POSE.matcher(awaitRow("Pose"));
        m.find();
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    /** Sends a left-button mouse event at (x, y) to c, as the mouse would. */
    static void mouse(Component c, int id, int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** Types c into the window as the keyboard would. */
    static void type(Component window, char c) throws Exception {
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new KeyEvent(window, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
    }
}

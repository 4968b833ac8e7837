/*
 * Keeps one list of plotted segments and point sets, guarded by the class lock. Each plot call
 * opens the single window on first use, replaces the list unless hold is on, and fits the view
 * with a 5% margin when autoscale is on, then repaints. A mouse press and release in the panel are
 * turned into plot coordinates and sent to every listener as {0, x1, y1, x2, y2, length, angle in
 * degrees}.
 */
package jplot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Stand-in for the jplot plotting library: one Swing figure window, made on first use, that
 * draws segments and points in plot coordinates (x right, y up, one scale on both axes).
 */
public class JPlot {
    private static JFrame frame;
    private static FigurePanel panel;
    private static final ArrayList<Object[]> items = new ArrayList<Object[]>(); // {float[] segment or double[] points, Color, size}
    private static final ArrayList<JPlotPanelListener> listeners = new ArrayList<JPlotPanelListener>();
    private static boolean hold = false;
    private static boolean autoscale = true;
    private static double[] view = {-1, 1, -1, 1}; // xmin, xmax, ymin, ymax

    /** Each row {x1, y1, x2, y2} as a line. */
    public static synchronized void plotSegmentsF(float[][] segments) {
        figure();
        if (!hold) items.clear();
        for (float[] s : segments) items.add(new Object[]{s, Color.blue, 1});
        update();
    }

    /** The x,y pairs of xy as points of colour c and size pixels. */
    public static synchronized void plot(double[] xy, Color c, int size) {
        figure();
        if (!hold) items.clear();
        items.add(new Object[]{xy, c, size});
        update();
    }

    public static synchronized void hold(boolean on) {
        hold = on;
    }

    public static synchronized void clf() {
        items.clear();
        update();
    }

    public static synchronized void setAutoscale(boolean on) {
        autoscale = on;
    }

    public static synchronized void addListener(JPlotPanelListener l) {
        figure();
        listeners.add(l);
    }

    public static synchronized void addKeyListener(KeyListener k) {
        figure();
        frame.addKeyListener(k);
    }

    private static void figure() {
        if (frame != null) return;
        panel = new FigurePanel();
        frame = new JFrame("Figure 1");
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
    }

    /** Fits the view to the data when autoscale is on, then repaints. */
    private static void update() {
        if (frame == null) return;
        if (autoscale && !items.isEmpty()) {
            double[] v = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
            for (Object[] item : items) {
                if (item[0] instanceof float[]) {
                    float[] s = (float[]) item[0];
                    for (int i = 0; i < 4; i += 2) fit(v, s[i], s[i + 1]);
                } else {
                    double[] p = (double[]) item[0];
                    for (int i = 0; i + 1 < p.length; i += 2) fit(v, p[i], p[i + 1]);
                }
            }
            double margin = 0.05 * Math.max(v[1] - v[0], v[3] - v[2]) + 1e-9;
            view = new double[]{v[0] - margin, v[1] + margin, v[2] - margin, v[3] + margin};
        }
        panel.repaint();
    }

    private static void fit(double[] v, double x, double y) {
        v[0] = Math.min(v[0], x);
        v[1] = Math.max(v[1], x);
        v[2] = Math.min(v[2], y);
        v[3] = Math.max(v[3], y);
    }

    static class FigurePanel extends JPanel {
        private double[] press;

        FigurePanel() {
            setPreferredSize(new Dimension(600, 600));
            setBackground(Color.white);
            MouseAdapter drag = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    press = toPlot(e.getX(), e.getY());
                }

                public void mouseReleased(MouseEvent e) {
                    if (press == null) return;
                    double[] release = toPlot(e.getX(), e.getY());
                    double dx = release[0] - press[0];
                    double dy = release[1] - press[1];
                    double[] data = {0, press[0], press[1], release[0], release[1],
                            Math.sqrt(dx * dx + dy * dy), Math.atan2(dy, dx) * 180.0 / Math.PI};
                    press = null;
                    ArrayList<JPlotPanelListener> ls;
                    synchronized (JPlot.class) {
                        ls = new ArrayList<JPlotPanelListener>(listeners);
                    }
                    for (JPlotPanelListener l : ls) l.reactToPanel(data);
                }
            };
            addMouseListener(drag);
        }

        /** One scale on both axes, the view centred in the panel. */
        private double[] transform() {
            double scale = Math.min(getWidth() / (view[1] - view[0]), getHeight() / (view[3] - view[2]));
            double cx = (view[0] + view[1]) / 2;
            double cy = (view[2] + view[3]) / 2;
            return new double[]{scale, cx, cy};
        }

        double[] toPlot(int px, int py) {
            double[] t = transform();
            return new double[]{(px - getWidth() / 2.0) / t[0] + t[1], (getHeight() / 2.0 - py) / t[0] + t[2]};
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            synchronized (JPlot.class) {
                double[] t = transform();
                int w2 = getWidth() / 2;
                int h2 = getHeight() / 2;
                for (Object[] item : items) {
                    g.setColor((Color) item[1]);
                    int size = (Integer) item[2];
                    if (item[0] instanceof float[]) {
                        float[] s = (float[]) item[0];
                        g.drawLine(w2 + (int) Math.round((s[0] - t[1]) * t[0]), h2 - (int) Math.round((s[1] - t[2]) * t[0]),
                                w2 + (int) Math.round((s[2] - t[1]) * t[0]), h2 - (int) Math.round((s[3] - t[2]) * t[0]));
                    } else {
                        double[] p = (double[]) item[0];
                        for (int i = 0; i + 1 < p.length; i += 2) {
                            int x = w2 + (int) Math.round((p[i] - t[1]) * t[0]);
                            int y = h2 - (int) Math.round((p[i + 1] - t[2]) * t[0]);
                            g.fillRect(x - size / 2, y - size / 2, size, size);
                        }
                    }
                }
            }
        }
    }
}

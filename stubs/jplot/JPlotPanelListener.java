package jplot;

/**
 * Stand-in for the jplot plotting library's panel listener: told of each mouse drag in the figure.
 */
public interface JPlotPanelListener {
    /**
     * @param panelData {0, x, y, x2, y2, length, heading}: press and release point in plot
     * coordinates, the drag's length and its direction in degrees
     */
    void reactToPanel(double[] panelData);
}

package com.mobilerobots.Aria;

/**
 * Stand-in for ARIA's ArSimpleConnector: the stand-in robot (ArRobot) answers on whatever port
 * the arguments name with "-robotPort PORT"; without one no robot answers.
 */
public class ArSimpleConnector {
    private final String[] args;

    public ArSimpleConnector(String[] args) {
        this.args = args;
    }

    public boolean connectRobot(ArRobot robot) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-robotPort")) return true;
        }
        return false;
    }
}

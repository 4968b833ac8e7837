package com.mobilerobots.Aria;

/**
 * Stand-in for the ARIA robot control library's global functions: nothing to set up.
 */
public class Aria {
    public static void init() {
    }

    public static boolean parseArgs() {
        return true;
    }

    public static void shutdown() {
    }
}

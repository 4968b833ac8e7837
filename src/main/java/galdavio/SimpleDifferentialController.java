package galdavio;

/**
 * Simple example of a DifferentialMotorController.
 */
public class SimpleDifferentialController implements DifferentialMotorController, InputDeviceListener{

    /*
     * Handle on the main control program
     */
    private MainControl mc;

    // Behaves according to current mode:
    private int mode;

    public static final int SPIN = 0;
    // wheels turn in opposite directions at same speed

    public static final int FORWARD = 1;
    // both wheels turn forward at same speed

    public static final int CIRCLE = 2;
    // circle forward

    private boolean stopping = false;

    /**
     * The constructor.
     * @param mode One of SPIN, FORWARD, CIRCLE
     */
    public SimpleDifferentialController(int mode) {
        this.mode = mode;
    }

    /**
     * Provides the motor speeds. They are constant.
     * @return left and right wheel motor speeds or 0,0 when stopping, in mm/s
     */
    @Override
    public double[] getMotorSpeedLR () {
        double[] halt = {0,0};
        // While stopping, or for a mode other than the three constants, both speeds are 0.
        if (!stopping) switch (mode) {
            case SPIN:
                // Equal and opposite speeds turn the robot on the spot.
                double[] lrs = {1200,-1200};
                return lrs;
            case FORWARD:
                double[] lrf = {500,500};
                return lrf;
            case CIRCLE:
                // The left wheel runs faster than the right (about 581 vs 440 mm/s), so the robot
                // drives a constant circle.
                double[] lrc = {581.1941499999999,880.0 * 0.5};
                return lrc;
        }else return halt;
        return halt;
    }

    @Override
    public int getControlPriority(){return 150;}

    @Override
    public String toString(){return "SimpleDifferentialController";}

    /**
     * Method for InputDeviceListener
     *
     * @param mc The handler on the main control object of the app instance.
     */
    @Override
    public void storeMainControl(MainControl mc){
        this.mc = mc;
    }
    /**
     * Method for InputDeviceListener
     *
     * Receives commands formatted like "X:Description".
     * The command "s:KeyboardInputDevice" toggles start/stop.
     *
     * @param command The command as a string, will be handled in each InputReceiver independently
     */
    @Override
    public void receiveCommand(String command){
        // Only this exact string toggles; every press flips between running and stopped.
        if (command.equals("s:KeyboardInputDevice")) stopping = !stopping;
    }

    /**
     * Method for InputDeviceListener
     *
     * this method is called from the main unit when the Listener is initialized.
     * The controller starts in stopped state.
     */
    @Override
    public void initInputDeviceListener(MainControl mc){
        // The controller starts stopped, so nothing moves until the first 's'.
        stopping=true;
        System.out.println(">>>> Simple Controller: press 's' to toggle start/stop <<<<");
    }

}

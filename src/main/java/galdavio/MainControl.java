package galdavio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jplot.JPlot;

/**
 * Main control class. Is the core of the controlCenter software.
 * Generates and manages the core parts of the structure and gives basic functionality
 * like starting the robot motor control thread and adding and setting up the control
 * components.
 */
public class MainControl
{
    // Constants (e.g. for keeping track of differential speeds
    protected final static double FULLSPEED = 1800;
    protected final static double CAREFULSPEED = 350;
    protected final static double TURNSPEED = 90;
    protected final long SLEEPYTIME = 50; // Time the robot motor control thread rests in milliseconds

    public double[] forDebugging;

    // Declare basic components
    public AbstractDifferentialRobot robot;
    public Abstract2DLaser laser;
    private boolean gripperGrabbed = false; //remember what the control has done with the gripper
    RobotMotorControlThread rmc; // For controlling the robot motors

    // A GUI for enabling emergency stops via Space clicks
    private static MainControlGUI mainControlGUI = null;
    private int guiHandle; // Handle of this MainControl on the GUI

    // lists of controllers
    private LinkedList<DifferentialMotorController> controllerList;
    private ReentrantLock controllerListLock; //lock prevents changes while list is processed by control algorithm

    // lists of input devices
    private LinkedList<InputDevice> InputDeviceList;
    private ReentrantLock InputDeviceListLock;

    // For displaying battery voltage periodically
    private long batteryTimeRead = 0;
    private double batteryVoltage;


    // Handling of simulated robot;
    private int simulationState = 0; // 0..Auto, 1..yes, -1..no

    private JTextField text; // Simple GUI textfield
    public KeyboardInputDevice keyInputDevice;

    // Safety Stop
    private boolean safetyStopEnabled = false;
    private boolean safetyStopAutoRecovery = false;
    private int safetyStopRecoveryState = 0;
    private double[] safetyStopRecoveryTargetPose = null;


    public MainControl() {
        this(null);
    }

    /**
     * MainControl constructor. Does the complete setting up by determining
     * simulationMode and so on and by adding listeners, strategy components and
     * input devices
     */
    public MainControl(String[] args) {
        this(args, new double[]{0,0,0});
    }

    /**
     * Falls back to an empty argument list, so every inArgs lookup below reports its flag as
     * absent and the defaults apply.
     */
    public MainControl(String[] args, double[] robotPose) {

        // Check for incoming arguments (not necessary, but allows easy startup from Windows Command line with parameters.
        if(args == null) args = new String[0];

        // check if tempData folder exists. If not create it.
        File f=new File(".\\TempData");
        if (!f.isDirectory()) {
            new File(".\\TempData").mkdir();
            System.out.println("Created folder TempData.");
        }

        // check for -Sim (otherwise AUTO mode)
        String simPar = inArgs("-Sim", args);
        if( !simPar.equals("N.A.") ){
            if( simPar.equals("off")) simulationState = -1;
            else if( simPar.equals("auto")) simulationState = 0;
            else if( simPar.equals("on")) simulationState = 1;
        }

        System.out.print("Simulation Mode: ");
        if( simulationState==-1 ) System.out.println("OFF");
        else if( simulationState==0 ) System.out.println("AUTO");
        else if( simulationState==1 ) System.out.println("ON");

        // Initialize lists
        controllerList  = new LinkedList<DifferentialMotorController>();
        controllerListLock  = new ReentrantLock();
        InputDeviceListLock         = new ReentrantLock();
        InputDeviceList     = new LinkedList<InputDevice>();

        // Create textfield
        text = new JTextField();
        text.setEditable(false);
        text.setFocusable(false); // keys typed in the window go to the frame's key listener

        // One GUI window is shared by every MainControl in the JVM. The first instance creates it,
        // and later ones only add their status row. This must run after the text field is created,
        // because addMainControl puts each instance's text field into the window.
        if( mainControlGUI == null ) mainControlGUI = new MainControlGUI();
        guiHandle = mainControlGUI.addMainControl(this);

        float[][] map = readMap(args);

        //*****************
        // Initialize robot
        //*****************

        // If not in simulation mode try to connect to the real robot
        if(simulationState != 1){
            try {
                // create robot as DifferentialRobot
                robot = new PioneerRobot(args, map, robotPose);
            } catch (Exception e) {
                robot = null;
                System.out.println("WARNING: No Robot detected.");
            }
        }

        // in simulation mode or if robot fails to connect create simulation
        boolean startSimRobot = (simulationState==1) || (simulationState==0 && robot==null);
        // A simulated robot starts when the simulation is forced on, or in AUTO when no real robot
        // answered. "-perfectRobot on" is passed through as true.
        if(startSimRobot){
            simPar = inArgs("-perfectRobot", args);
            robot = new SimulatedDifferentialRobot(map, robotPose, (simPar.equals("on")));  // Create a simulated robot. Always necessary.
            ((SimulatedDifferentialRobot) robot).startRobot(100);                //Simulated robots always need to be started as threads.
        }

        // Inform on success
        if(robot != null) System.out.println("Connected robot: "+ robot.getName() );
        else System.out.println("No robot connected. For simulated robot start MainControl with args: -SimOn");


        //************
        // Initialize laser
        //************

        if(!startSimRobot){
            // Each address is tried in order and the first successful connection wins. If all
            // fail, laser stays null and checkSafetyStop reports "safe" (0).
            String[] lasers = {"169.254.102.105", "169.254.107.92"};
            for( String ip : lasers ) {
                try {
                    System.out.print("Trying to connect to Laser...");
                    laser = new LMS100(ip, Abstract2DLaser.MODETHREADED, 30);

                    // If successfully connected break from for loop
                    break;
                } catch (Exception e) {
                    laser = null;
                    System.out.println("WARNING: No Laser detected or laser initInputDeviceListener / linecreation failed.");
                }
            }
        } else {
            laser = new Simulated2DLaser(Abstract2DLaser.MODETHREADED, 30, (SimulatedDifferentialRobot) robot);
        }

        // Activate laser if flag was set
        if(laser != null && inArgs("-laserDisplay", args).equals("on")){
            laser.displayOn();
        }

        //*****************
        // Add Control Strategies
        //*****************

        // Create joystick control if allowed
        try {
            JoystickControl jsc = new JoystickControl();
            addControl(jsc);
        } catch (Exception e) {
            System.out.println("WARNING: Joystick control failed to initialize.");
        }

        //*****************
        // Add Input Devices
        //*****************

        // Create Keyboard Control
        keyInputDevice = new KeyboardInputDevice();
        addInputDevice(keyInputDevice);
        // The frame is focusable, so a Space press in it reaches the keyboard device, which
        // forwards it to the GUI's emergency stop.
        mainControlGUI.frame.addKeyListener(keyInputDevice); // For use of emergency stop

        //Create Virtual Joystick (GUI)
        VirtualJoystick vj = null;
        if( inArgs("-VirtualJoystick", args).equals("on")) {
           vj = new VirtualJoystick(400,400);
           vj.display();
           addInputDevice(vj);
           addControl(vj);
           // Give keyboard events to virtual joystick
           vj.addKeyListener(keyInputDevice);
        }


        //************
        // Register listeners to InputDevices
        //************
        registerToInputDevice(keyInputDevice.getInputDeviceName(), mainControlGUI);
        registerToInputDevice(keyInputDevice.getInputDeviceName(), robot);
        if( vj != null ) registerToInputDevice(keyInputDevice.getInputDeviceName(), vj);

        //*****************
        // Now start the thread which controls the robot motors regularly (20Hz)
        // Important to ensure that safety routines are regularly evaluated and in
        // particular after the control strategies are introduced
        //*****************

        rmc = new RobotMotorControlThread();
        rmc.setPriority(Thread.MAX_PRIORITY); // always get the data from the robot when you can
        rmc.start();
    }

    /**
     * Helper method to use when reading arguments in constructor
     */
    public static String inArgs(String parameter, String[] args){

        int i = 0;
        String ret  = "N.A.";

        while( i < args.length ){
            if(args[i].equals(parameter)){
                if( i+1 < args.length ){
                    ret = args[i+1];
                }
                break;
            }
            i++;
        }
        return ret;
    }

    /**
     * Without a readable map file, a closed square of four wall segments from -4 to 4 on both axes
     * is used. Each row is one segment: x1, y1, x2, y2.
     */
    private float[][] readMap(String[] args){
        // check for -MapFile
        String filename = inArgs("-MapFile", args);
        float[][] map = FileHandling.readMapFileF(filename);
        if( map == null) {
        // default values;
        float[][] mapDefault = {{ -4.0f, 4.0f,-4.0f,-4.0f},
                                {-4.0f,-4.0f, 4.0f,-4.0f},
                                { 4.0f,-4.0f, 4.0f, 4.0f},
                                { 4.0f, 4.0f,-4.0f, 4.0f}};
            map = mapDefault;
        }
        return map;
    }


    /**
     * Disconnect from robot and exit java virtual machines
     */
    private void abort(){
        if(robot !=null) {
            robot.disconnect();
        }

        System.exit(0);
    }

    /**
     * Add Control Strategy to the MainControl and store a reference to the MainControl there
     * @param rc ControlStrategy object to be added
     */
    public final void addControl(DifferentialMotorController rc){
        controllerListLock.lock();
        controllerList.addLast(rc);
        controllerListLock.unlock();
        rc.storeMainControl(this);

        System.out.println("Controller '" + rc.toString() + "' added, priority = " + rc.getControlPriority());
    }


    /**
     * Remove Control Strategy from the MainControl
     * @param rc ControlStrategy object to be removed
     */
    public final void removeControl(DifferentialMotorController rc){
        controllerListLock.lock();
        controllerList.remove(rc);
        controllerListLock.unlock();
    }


    /**
     * Adds an InputDevice to the MainControl
     * @param cs InputDevice to be added
     */
    public final void addInputDevice(InputDevice cs){
        InputDeviceListLock.lock();
        InputDeviceList.addLast(cs);
        InputDeviceListLock.unlock();
        System.out.println("Command Sender '" + cs.getInputDeviceName() + "' added to MainControl");
    }

    /**
     * Registers an InputDeviceListener to an InputDevice in the MainControl
     * @param sender Name of the InputDevice in the MainControl
     * @param cr InputDeviceListener to be registered
     * @return true, if the registration was successful
     */
    public final boolean registerToInputDevice(String sender, InputDeviceListener cr){
        if(cr== null){
            System.out.println("Warning: not adding InputDeviceListener NULL to "
                    + sender);
            return false;
        }
        boolean registered = false;
        InputDeviceListLock.lock();
        for( InputDevice cs: InputDeviceList ){
            if( cs.getInputDeviceName().equals(sender) ){
                cs.addInputDeviceListener(cr);
                // Also give the listener access to this MainControl
                cr.initInputDeviceListener( this );

                registered = true;
                System.out.println("Added InputDeviceListener '" + cr
                        + "' to InputDevice '"+ cs.getInputDeviceName() + "'");
                break;
            }
        }
        if( !registered ){
            System.out.println("Warning: InputDevice '" + sender
                + "' not found. Not registering InputDeviceListener " + cr);
        }

        InputDeviceListLock.unlock();
        return registered;
    }

    public void setSafetyStopRecovery(boolean ssrm) {
        safetyStopAutoRecovery = ssrm;
    }

    class RobotMotorControlThread extends Thread {
        // Thread contains the code that computes the right motor settings according
        // to the priority of the strategies

        /*
        * Basic loop of robotMotorControlThread
        *
        * Loops over all controllers (via the controlList) and takes the motor speeds
        * of the controller with the highest priority.
        *
        *  Correct required motor speeds for possible Safety-stop
        *
        *  Send final motor speeds to DifferentialRobot object
        *  */
        public void run(){
            System.out.println("Robot Motor Control Thread started with 20.0Hz");
            while(true) {  // Main loop. You Could check here for a stopping critieria.

                String output =""; // What to show on GUI
                long startTime = System.currentTimeMillis();

                //************
                // Handle battery voltage
                //************
                // Battery voltage query
                if( robot != null && startTime-batteryTimeRead > 60000 ) {
                    batteryTimeRead = startTime;
                    batteryVoltage = robot.getBatteryVoltage();

                    // Round
                    batteryVoltage = Math.round(batteryVoltage*10.0)/10.0;
                }
                output +=  "Voltage: "+ batteryVoltage;

                //************
                // Final control decision is made here. By choosing the right
                // motor speeds from the system and all the emergency stuff.
                //************

                // Determine resulting control speeds
                double[] resultingMotorSpeed = {0,0}; // Initialize with halt if not other info is available.

                // if not in safety mode compute overall velocity from the priority
                // of the controlling algorithms.
                if(!safetyStopEnabled) {

                    // Go through list of control strategies and consider the control
                    // strategy with the highest priority
                    int maxPriority = -1;
                    DifferentialMotorController ctrl = null;
                    controllerListLock.lock();
                    for (DifferentialMotorController rc : controllerList) {
                        double[] motorSpeedLR = rc.getMotorSpeedLR();
                        int priority = rc.getControlPriority();
                        if (priority > maxPriority) {
                            resultingMotorSpeed[0] = motorSpeedLR[0];
                            resultingMotorSpeed[1] = motorSpeedLR[1];
                            maxPriority = priority;

                            // Store controller info
                            ctrl = rc;
                        }
                    }
                    controllerListLock.unlock();
                    if (ctrl != null) {
                        output += "\t|Controller: " + ctrl.toString() + ", Priority = " + ctrl.getControlPriority();
                    }
                }

                //************
                // Handling of collision detection
                //************
                // 0: no collision, slow down: 1, halt: 2, Recovery: 3

                int safeMode = handleSafetyStop();

                //************
                // Send the right motor speeds
                //************

                // Only send the selected speeds to the motors if no safety stop is active
                if(safeMode == 0 && robot != null){
                    // Send calculated Motor Speed to DifferentialRobot
                    robot.setVelocityLR(resultingMotorSpeed[0], resultingMotorSpeed[1]);
                }

                //************
                // Provide GUI status update (regularly)
                //************
                if(robot != null){
                    // Read poses and velocities again to print more current debugging information
                    double[] pose = robot.getPose();
                    output += String.format("\t| Pose: %3.1f, %3.1f, %3.1f", pose[0], pose[1], pose[2]);

                    double[] vel = robot.getVelocityLR();
                    double[] velLAR = robot.velocityMotorLRToVelocityLinAngRad( vel[0], vel[1] );
                    output += String.format("\t|Vel: %3.1f, %3.1f (Lin: %3.1f, Ang: %3.1f, Rad: %3.1f)", vel[0], vel[1], velLAR[0], velLAR[1], velLAR[2]);
                }

                // In a safety mode the whole status line is replaced, which also drops voltage and
                // pose from the display.
                if( safeMode==1 ) {
                    output = ">>> SAFETY STOP CAUSING SLOWDOWN <<<";
                } else if( safeMode==2 ) {
                    output = ">>> SAFETY STOP ENABLED. HALT. <<<";
                } else if( safeMode==3 ) {
                    output = ">>> SAFETY STOP ENABLED, RECOVERING <<<";
                }
                // Display
                text.setText(output);


                //************
                // Limit thread speed
                //************
                // Sleep for a fixed number of milliseconds
                long currentTime =  System.currentTimeMillis();
                long pauseTime = Math.max( 1, SLEEPYTIME-(currentTime-startTime) );
                try {
                    sleep(pauseTime);
                } catch (InterruptedException ignored){}

            } // End of while(true)
        } // run method
    } // RobotMotorControlthread class

    //***************************
    // Helper methods for SafetyStop
    //***************************

    public void enableSafetyStop(boolean ssEN) {
        safetyStopEnabled = ssEN;
        safetyStopRecoveryState = 0;
        if(ssEN){
            robot.hardStop();
        }
    }

    public boolean getSafetyStopEnabled() {
        return safetyStopEnabled;
    }

    // Helper functions for slowWait
    public static double[] getSpeedLRFromArea(int area){
        double[] slr = new double[2];

        switch (area) {
            case 0:
                slr = compVelLR(0, 0);
                break;
            case 1:
                slr = compVelLR(CAREFULSPEED, CAREFULSPEED);
                break;
            case 2:
                slr = compVelLR(FULLSPEED, FULLSPEED);
                break;
            case 3:
                slr = compVelLR(-CAREFULSPEED, -CAREFULSPEED);
                break;
            case 4:
                slr = compVelLR(-FULLSPEED, -FULLSPEED);
                break;
            case 5:
                slr = compVelLR(-TURNSPEED, TURNSPEED);
                break;
            case 6:
                slr = compVelLR(-2*TURNSPEED, 2*TURNSPEED);
                break;
            case 7:
                slr = compVelLR(TURNSPEED, -TURNSPEED);
                break;
            case 8:
                slr = compVelLR(2*TURNSPEED, -2*TURNSPEED);
                break;
            case 9:
                slr = compVelLR(CAREFULSPEED, CAREFULSPEED+180);
                break;
            case 10:
                slr = compVelLR(CAREFULSPEED+180, CAREFULSPEED);
                break;
            case 11:
                slr = compVelLR(-CAREFULSPEED, -CAREFULSPEED-180);
                break;
            case 12:
                slr = compVelLR(-CAREFULSPEED-180, -CAREFULSPEED);
                break;
        }
        return slr;
    }

    private static double[] compVelLR(double l, double r){
        double[] slr = {l,r};
        return slr;
    }

    // Determine whether robot needs to move backward / forward according to collision data

    /**
     * Evaluates the safety of the current velocities using the laser data
     * collected by the laser. It does that by checking for each laser point if it
     * collides with the rectangular shape of the robot at its predicted pose.
     *
     * If there are several laser points in the area (>threshold) then a collision
     * is assumed.
     *
     * @return 0 is safe, 1 is impending collision (danger), 2 is imminent danger (halt)
     */
    private int checkSafetyStop(){

        // A collision is declared only when more than 3 points (at least 4) fall inside the
        // footprint, so a few stray readings are tolerated.
        int threshold = 3; //Tolerance of final recognized collision

        if( laser == null ) return 0;

        // Read laser data
        double[][] laserData = laser.readCartesian(false);

        // Create the robot rectangle for safety stop
        double[] dim = robot.getDimensions();
        // Half extents, because the footprint test below is centred on the predicted pose: |x1| <
        // length and |y1| < width.
        double width = dim[0]/2; // needs to be divided by two
        double length = dim[1]/2; // needs to be divided by two

        // Check the predicted pose after 0.5
        double[] rdp = robot.computeDiffPose(0.5, robot.getVelocityLR() );
        double sin = Math.sin(rdp[2] / 180.0 * Math.PI);
        double cos = Math.cos(rdp[2] / 180.0 * Math.PI);
        // Counts from how many points the robot potentially collides with an object considering the velocity
        int collisionCount = 0;
        boolean collision = false;
        for (int i = 0; i < laserData.length; i++) {
            // A reading of exactly (0,0) counts as "no return" and is skipped.
            boolean validData = laserData[i][0] != 0 || laserData[i][1] != 0;
            // Check laser points if they potentially collide
            if (validData) {

                // Generate relative point locations and compensate rotation
                double x = laserData[i][0] - rdp[0];
                double y = laserData[i][1] - rdp[1];
                double x1 = x * cos - y * sin;
                double y1 = x * sin + y * cos;
                if (x1 > -length && x1 < length && y1 > -width && y1 < width) {
                    collisionCount++;
                    if (collisionCount > threshold) {
                        //Collision warning: there are more points in the collision area than the threshold allows without determining this as a collision.
                        collision = true;
                        break; // don't check further points
                    }
                }
            }
        }
        // return safety level
        if( collision ) {
            return 2;
        }

        // Check the predicted pose after 1.0
        rdp = robot.computeDiffPose(1.0, robot.getVelocityLR() );
        sin = Math.sin(rdp[2] / 180.0 * Math.PI);
        cos = Math.cos(rdp[2] / 180.0 * Math.PI);
        collisionCount = 0;
        for (int i = 0; i < laserData.length; i++) {
            boolean validData = laserData[i][0] != 0 || laserData[i][1] != 0;
            // Check laser points if they potentially collide
            if (validData) {

                // Generate relative point locations and compensate rotation
                double x = laserData[i][0] - rdp[0];
                double y = laserData[i][1] - rdp[1];
                double x1 = x * cos - y * sin;
                double y1 = x * sin + y * cos;
                if (x1 > -length && x1 < length && y1 > -width && y1 < width) {
                    collisionCount++;
                    if (collisionCount > threshold) {
                        collision = true;
                        break; // don't check further points
                    }
                }
            }
        }
        if( collision ) {
            return 1;
        }

        return 0;
    }

    /**
     * Checks if the current situation is unsafe (by calling checkSafetyStop( ))
     * and takes safety measures to avoid collisions.
     * If in recovery does the recovery.
    * @return safety mode: 0 .. safe, 1 .. to be slowed down, 2 .. to be halted, 3 .. recovering
    */
    private int handleSafetyStop() {
        int returnMode = 0;  // no safety problem (normal control mode). 1 to slowDown, 2 halt, 3 recover.
        // Every robot call below depends on this early return.
        if( robot == null ) return returnMode;   // if there is no robot there is no safety stop

        // if safety stop is not enabled (i.e. it is the first time it appears)
        if( !safetyStopEnabled ) {
            // Check if current safety level requires slowdown or halt
            int safety = checkSafetyStop();

            if( safety == 2 ) {
                // Safety problem to be resolved.
                enableSafetyStop(true);
                returnMode = 2;
            }else if ( safety == 1) {
                // Not completely unsafe but not good either.
                // Stop robot now. Ensure that all motor settings are zeroed

                robot.setVelocityLR(0, 0); // Ensures halt of robot
                double[] v = robot.getVelocityLR();
                double[] vLR = robot.velocityMotorLRToVelocityLinAngRad( v[0], v[1] );

                if( vLR[0] < 20 ) {
                    enableSafetyStop(true);
                    returnMode = 2;
                } else {
                    returnMode = 1;
                }
            }
        }

        final double backupDistance = 100;  // mm

        // Once the stop is set, the result stays "halt" unless the recovery below changes it.
        if( safetyStopEnabled ) {
            returnMode = 2; // still don't have safe mode
        }

        // If safetyStopAutoRecovery also handle Recovery first
        if(safetyStopEnabled && safetyStopAutoRecovery) {
            switch (safetyStopRecoveryState) {
                // 0: auto recovery not started
                case 0: {
                    double[] rp = robot.getPose();
                    double a = rp[2] / 180.0 * Math.PI;
                    double[] diff = {backupDistance * Math.cos(a), backupDistance * Math.sin(a)};
                    double[] targetPose = {rp[0] - diff[0], rp[1] - diff[1]};

                    safetyStopRecoveryTargetPose = targetPose;
                    // Back up
                    robot.setVelocityLR(-backupDistance / 2, -backupDistance / 2);

                    safetyStopRecoveryState = 1;
                    returnMode = 2;
                    break;
                }
                case 1: {
                    // backing up
                    returnMode = 3;

                    double[] targetPose = robot.getPose();
                    double dx = targetPose[0] - safetyStopRecoveryTargetPose[0];
                    double dy = targetPose[1] - safetyStopRecoveryTargetPose[1];
                    // If close enough to the backup target (squared distance) then halt and check if you are ready for restart
                    if(dx * dx + dy * dy < backupDistance / 10) {
                        robot.setVelocityLR(0,0);
                        safetyStopRecoveryState = 2;
                    }
                    break;
                }

                case 2: {
                    double[] v = robot.getVelocityLR();
                    // if stopped disable safety
                    if(Math.abs(v[0])<1) {
                        //disable safety stop
                        returnMode = 0;
                        enableSafetyStop(false);
                    } else {
                        //not ready for restart in recovery
                        returnMode = 3;
                    }
                    break;
                }
            }
        }

        return returnMode;
    }

    public void setText(String s){
        text.setText(s);
    }
    public void addText(String s){
        text.setText(text.getText()+s);
    }

    //*************************
    // GUI INTERNAL CLASS
    //*************************

    // Nested class for controlling the behavior of the controlcenter via keypresses
    /*
    This class allows showing one or more frames with global actions (in particular
    the abort action). This makes the debugging process considerably safer.
     */
    class MainControlGUI implements ActionListener, InputDeviceListener {

        private JTextField text;
        JFrame frame;

        ArrayList<MainControl> mainControls = new ArrayList<MainControl>(100);
        ArrayList<JTextField> textFields;
        JPanel centerPanel;

        public MainControlGUI(){

            // Create a basic gui
            JButton exit = new JButton("STOP (SPACE BAR)");
            exit.setBackground(Color.red);
            exit.addActionListener(this);
            exit.setFocusable(false); // Space reaches the frame's key listener, see below

            // Stop button spans the screen width
            int width = Toolkit.getDefaultToolkit().getScreenSize().width;
            exit.setPreferredSize(new Dimension(width, 80));

            frame = new JFrame();
            frame.setFocusable(true);
            // Closing the window must not end the program. Only the stop button or Space may do
            // that.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            frame.getContentPane().add(exit,BorderLayout.SOUTH );

            centerPanel = new JPanel();

            frame.getContentPane().add(centerPanel, BorderLayout.CENTER);
            frame.pack();
            frame.setVisible(true);
        }

        /**
         * Rebuilds the centre panel with one row per MainControl and repacks so the frame fits
         * them. The returned count doubles as this instance's 1-based handle.
         */
        int addMainControl(MainControl mc) {
            mainControls.add(mc);
            int numControls = mainControls.size();

            frame.setVisible(false);

            frame.getContentPane().remove(centerPanel);
            centerPanel = new JPanel();
            centerPanel.setLayout(new GridLayout(numControls,1));
            for( int i =0;i<numControls; i++ ) {
                centerPanel.add(mainControls.get(i).text);
            }
            frame.add(centerPanel, BorderLayout.CENTER);

            frame.pack();
            frame.setVisible(true);

            return numControls;
        }

        // React to action
        public void actionPerformed(ActionEvent e) {
            abort();
        }

        // React to keystrokes
        @Override
        public void receiveCommand(String command){
            // Commands arrive as key character plus ":" plus device name. Space means emergency
            // stop. "S" clears the safety stop flag on every registered MainControl.
            if( command.equals(" :KeyboardInputDevice") ) {
                System.out.println("Emergency Stop!");
                abort();
            } else if ( command.equals("S:KeyboardInputDevice") ) {
                // Reset safety stop for all windows
                for (MainControl mc: mainControls ){
                    mc.safetyStopEnabled = false;
                }
            }
        }

        @Override
        public void initInputDeviceListener(MainControl c) {
            // no need to do anything here
        }

        public String toString(){
            return "MainControlGUI";
        }
    }

    public static void main(String[] args){
        MainControl mc = new MainControl(args);

        mc.robot.map.printMap();

        JPlot.setAutoscale(false);
        JPlot.addListener(mc.robot);
        JPlot.addKeyListener(mc.keyInputDevice);

        // find robot
        double[] mapPose = new double[]{-1,0,0};
        mc.robot.setPoseOnMap(mapPose);

        // find goal
        double[] mapPose1 = new double[]{1,.6,180};

        // hook up strategy to robot

        SimpleDifferentialController rs = new SimpleDifferentialController(0);
        mc.addControl(rs);
        mc.registerToInputDevice("KeyboardInputDevice", rs);

        mc.setSafetyStopRecovery(true);

        // Loop
        while( true ){
            mc.robot.removeFromMap(false);
            mc.robot.addToMap(false);

            JPlot.clf();
            mc.robot.map.printMap();
            if(mc.forDebugging != null) {
                JPlot.hold(true);
                JPlot.plot(mc.forDebugging, Color.red, 5);
            }

            try {
                Thread.sleep(100);
            }catch (InterruptedException ignored){}
        }
    }
}

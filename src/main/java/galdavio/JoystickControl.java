package galdavio;

import com.mobilerobots.Aria.ArJoyHandler;

import java.awt.Toolkit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The JoystickControl is the user implementation of the control loop
 * independently from the main control loop.
 */
public class JoystickControl extends Thread implements DifferentialMotorController {
    
    private ArJoyHandler joy;       // the joystick variable of type ArjoyHandler
    private boolean[] buttons;      // array of buttons to be read
    private long SLEEPYTIME = 50;   // sleep time of this control loop in 
                                    //   millisecond (e.g. 20Hz by default)
    private double[] speedLR;       // speed of left and right motor of the robot


    private ReentrantLock lock;
    private final int MAXPRIORITY = 100;
    /**
     * Starts at MAXPRIORITY. Each trigger press switches the priority between 0 and MAXPRIORITY.
     */
    private int priority = MAXPRIORITY;
    /**
     * Records that the trigger is still held, so one press toggles the priority only once.
     */
    private boolean jTrigger = false;
    private MainControl mc;
  
    
    
    /**
     * The constructor of the JoystickControl checks if there is a joystick
     * present and initializes it. If no joystick is present it will deliver
     * NaN for all read values.
     * @throws java.lang.Exception if the Aria native library cannot be loaded
     */
    public JoystickControl() throws Exception {
       // The constructor starts the thread itself as its last step, so callers must not call
       // start() again.
       speedLR = new double[] { 0, 0 };
       lock = new ReentrantLock();
        // load the Aria native library
        try {
            // The native library has to load before any Aria class such as ArJoyHandler is
            // created.
            System.loadLibrary("AriaJava");
        } catch (UnsatisfiedLinkError  e) {
            System.err.println("Native code library libAriaJava failed to load. Make sure that its directory is in your library path; See javaExamples/README.txt and the chapter on Dynamic Linking Problems in the SWIG Java documentation (http://www.swig.org) for help.\n" + e);
            // Throwing here ends construction, so the control thread is never started.
            throw new Exception();
        }
        
        // create the joystick of type ArJoyHandler
        joy = new ArJoyHandler();
        if (joy != null) {
            // initialize joystick if it is present
            joy.init();
            long numButtons = joy.getNumButtons();
            // Allocates one slot for each button the joystick reports.
            buttons = new boolean[(int)numButtons];
        }
        // start the control loop as a separate thread
        this.start();
    }
           
    /**
     * returns the boolean value of the button which is checked 
     * @param button index of the button
     * @return true if the button is pressed
     */
    public boolean readButton(int button) {
        if ((joy != null) && (joy.haveJoystick())) {
            return joy.getButton(button);
        } else {
            return false;
        }
    }
    
    /**
     * returns the double value of the axis which is supposed to be checked
     * @param axis index of the axis
     * @return the adjusted axis value, or NaN without joystick
     */
    public double readAxis(int axis) {
        if ((joy != null) && (joy.haveJoystick())) {
            joy.getAdjusted();
            return joy.getAxis(axis);
        } else {
            return Double.NaN;
        }
    }
    /**
     * returns if the trigger is pressed or not
     * @return true if the trigger is pressed
     */
    public boolean getTrigger(){
        if((joy != null)&&(joy.haveJoystick())){
            joy.getAdjusted();
            // The trigger counts as pressed when axis 3 is beyond 0.5 in either direction.
            return Math.abs(joy.getAxis(3))>0.5;
        }else{
            return false;
        }
    }
    /**
     * reads out the axis of the joystick
     */
    private void joyRide(){
        double x = readAxis(1);         //x-axis reading of joystick
        double y = readAxis(2);         //y-axis reading of joystick
        int area = 0;                   //area is needed for getSpeedLRFromArea
        if(!Double.isNaN(x) && !Double.isNaN(y)){
            
            // Maps the stick to areas. Both axes under 0.5 is the dead zone, area 0. Along one
            // axis, 0.5 to 0.8 is the slow band and beyond 0.8 the fast band. Both axes beyond 0.5
            // give the diagonals 9 to 12. Examples: (0.1, 0.9) is area 2, (0.6, 0.3) is area 7 and
            // (-0.6, 0.7) is area 9. A value of exactly 0.5 or 0.8 matches no branch and stays at
            // 0.
            if((Math.abs(x)<0.5) && (Math.abs(y)<0.5)){                area = 0;} 
            else if((Math.abs(x)<0.5) && (y>0.5) && (y < 0.8)){        area = 1;}              
            else if((Math.abs(x)<0.5) && (y>0.8)){                     area = 2;} 
            else if((Math.abs(x)<0.5) && (y<-0.5) && (y > -0.8)){      area = 3;} 
            else if((Math.abs(x)<0.5) && (y<-0.8)){                    area = 4;} 
            else if((Math.abs(y)<0.5) && (x<-0.5) && (x > -0.8)){      area = 5;} 
            else if((Math.abs(y)<0.5) && (x<-0.8)){                    area = 6;} 
            else if((Math.abs(y)<0.5) && (x>0.5) && (x < 0.8)){        area = 7;} 
            else if((Math.abs(y)<0.5) && (x>0.8)){                     area = 8;} 
            else if((x<-0.5) && (y>0.5)){                              area = 9;} 
            else if((x>0.5) && (y>0.5)){                               area = 10;} 
            else if((x<-0.5) && (y<-0.5)){                             area = 11;} 
            else if((x>0.5) && (y<-0.5)){                              area = 12;} 

                   
        }else{
            area = 0;
        }
        lock.lock();
        // The speeds are replaced under the lock so getMotorSpeedLR copies a consistent pair.
        speedLR = MainControl.getSpeedLRFromArea(area);
        lock.unlock();
        
    }
    /**
     * toggle the priority from 0 to 100 
     */
    private void togglePriority() {
        
        // While the trigger stays held after a toggle, this returns without acting. Releasing it
        // clears jTrigger, so the next press can toggle again.
        if(jTrigger){jTrigger=getTrigger(); if(jTrigger) return;};
        if (getTrigger()) {  

            // The beep tells the user the priority has changed.
            Toolkit.getDefaultToolkit().beep();

            jTrigger = true;
            if (priority == MAXPRIORITY) {
                priority = 0;
            } else {
                priority = MAXPRIORITY;
            }

            speedLR[0] = 0;                                     //revise reading to displays
            speedLR[1] = 0;                                     //zero when passing to Main control
        }

    }
    /**
     * the run command for continuous thread 
     */
    @Override
    public void run() {
        long startTime;     //start time of the main loop
        long currentTime;   //end time of the control loop
        long pauseTime;     //pause time of the thread
        System.out.println("Joystick Thread started with " + 1000.0/SLEEPYTIME + "Hz");
        // the main control loop runs "infinitely"
        while(true) {
           
            //update start time
            startTime = System.currentTimeMillis();

            togglePriority();    //toggle priority for the control
            joyRide();          //reads out the axis of the joystick.
            
            // update current time
            currentTime = System.currentTimeMillis();
            // Sleeps for the rest of the period. Example: a 50 ms period and 12 ms of work give a
            // 38 ms sleep. The sleep is at least 1 ms even if the work overran.
            pauseTime = Math.max(1, SLEEPYTIME - (currentTime-startTime));
            // sleep this thread and release CPU time for other threads
            try { sleep(pauseTime); } catch(InterruptedException ex) { }
        } // thread runs forever
    }

   /**
    * returns the reading of the joystick to the main control
    * @return left and right motor speed
    */
    @Override
    public double[] getMotorSpeedLR() {
            // Returns a copy so callers cannot change the stored speeds.
            double[] cslr;
            cslr = new double[2];
            lock.lock();
            cslr[0] = speedLR[0];
            cslr[1] = speedLR[1];
            lock.unlock();
          return cslr;
       
    }

    @Override
    public int getControlPriority() {
        return priority;
    }
        

 
    @Override
    public String toString() {
        return "Joystick Control";
    }

    @Override
    public void storeMainControl(MainControl mc) {
        this.mc = mc;
    }
    
}

package galdavio;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Works as a state machine. State 1 asks the Kinect for the closest grabbable object and stores
 * its world position as the target. State 2 steers toward that target. Any other state leaves the
 * motors at their last values.
 */
public class GrabObjectControl extends Thread implements DifferentialMotorController{
    
    int priority;                               // priority of this controller
    long SLEEPYTIME;                            // sleep time for this control
    PioneerRobot robot;                           // reference to the aria robot
    ReentrantLock lock;                         // lock for the motor control
    double motorL;                              // speed of the left motor
    double motorR;                              // speed of the right motor
    KinectPointCloud kpc;                       // kinect point cloud control
    MainControl mc;
    
    /**
     * The state is 1 while searching, 2 while driving and 3 once stopped near the target. Nothing
     * in this class sets it back to 1.
     */
    int state = 1;
    double[] target;
    
    public GrabObjectControl(int priority, long sleeptime, PioneerRobot r) {
        this.priority = priority;           // store priority of grab object control
        SLEEPYTIME = sleeptime;             // store sleep time of grab object control
        robot = r;                          // reference to aria robot
        lock = new ReentrantLock();         // new lock
        motorL = 0;                         // initialize left motor to 0
        motorR = 0;                         // initialize right motor to 0
        kpc = new KinectPointCloud("127.0.0.1", 8001);
        kpc.kinect.sayHello();
    }
    
    @Override
    public void run(){                      // run method of grab object control
        // controller runs in an infinite loop
        System.out.println("Grabbable Thread started with " + 1000.0/SLEEPYTIME + "Hz");
        while(true){
            // get start time
            long startTime = System.currentTimeMillis();
            
            double[] dd;                    // x and y distance to closest grabbable object
            switch(state){
                case 1:
                    
                    System.out.println("IN STATE 1");
                    kpc.kinect.sayHello();

                    dd = kpc.findClosestGrabbableObject();
                    // An x of positive infinity means no object was found, so the state stays 1
                    // and the search repeats on the next cycle.
                    if(dd[0]!=Double.POSITIVE_INFINITY){
                        // cylinder found
                        state = 2;
                        // The target is fixed in world coordinates, so it does not move as the
                        // robot moves. Example: pose (1000, 500, 0) and offset (200, 0) give cos 1
                        // and sin 0, so the target is (1200, 500).
                        double[] pose = robot.getPose();            // get robot pose
                        double cs = Math.cos(Math.toRadians(pose[2])); // cos of the heading (degrees)
                        double sn = Math.sin(Math.toRadians(pose[2])); // sin of the heading (degrees)
                        /*AFFINE TRANSFORM*/
                        double xt = pose[0]+(dd[0]*cs-dd[1]*sn); // translate point cloud robot coordinate to world coordinate
                        double yt = pose[1]+(dd[0]*sn+dd[1]*cs); // translate point cloud robot coordinate to world coordinate            
                        target = new double[]{xt,yt};
                        System.out.println("TARGET "+target[0]+" "+target[1]);
                        // The Kinect is not read again once a target is set, because only state 1
                        // queries it.
                        kpc.kinect.pauseKinect();
                    }
                    break;
                case 2:                  // drive robot to cylinder
                    double[] pose = robot.getPose();
                    System.out.println("POSE angle"+pose[2]);
                    double dx = target[0]-pose[0];            // x direction difference to target
                    double dy = target[1]-pose[1];            // y direction difference to target
                    // Calculate distance to object
                    System.out.println("DX XY "+dx+" "+dy);
                    double dist = Math.sqrt(dx*dx+dy*dy);   // actual distance
                    // Stops within 150 units of the target, in the same units as the pose. Both
                    // motors are zeroed under the lock so getMotorSpeedLR reads them as a pair.
                    if(dist<150){
                         // if we are close to the cylinder, stop
                        lock.lock();
                        motorL = 0;
                        motorR = 0;
                        lock.unlock();
                       state =3;
                       break;
                    }
                    // Bearing to the target in degrees, 0 along +x and counter-clockwise, as the heading
                    double angle = 180*(Math.atan2(dy,dx)/Math.PI);
                    // Calculate the difference between the robot's current heading and the ideal cylinder heading
                    angle = angle - pose[2];
                    while (angle>180) angle-=360;  // the short way round, e.g. -340 becomes 20
                    while (angle<-180) angle+=360;
                    System.out.println("Angle"+angle);
                    // control robot to drive to cylinder
                    lock.lock();
                    motorL = 100;
                    motorR = 100;
                    // The 1 degree dead band keeps the robot straight when it is nearly on course.
                    // Outside the band, one wheel gets 40 more than the base speed of 100.
                    if(angle>1){motorR += 40;System.out.println("turning left");}            // correct left turn
                    if(angle<-1){motorL += 40;System.out.println("turning right");}           // correct right turn
                    lock.unlock();
                    break;
                default:
                    break;

            }
            

            // get current time
            long currentTime = System.currentTimeMillis();
            // adjust sleep time
            long pauseTime = Math.max(1,SLEEPYTIME-(currentTime-startTime));
            // sleep
            try { sleep(pauseTime);
            } 
            catch(InterruptedException ex) { }
            
        }
    }
    
    @Override
    public double[] getMotorSpeedLR(){      // method to return to the control
        // The lock makes both speeds come from the same update.
        lock.lock();                        // lock loop before returning values
        double[] lr = {motorL, motorR};     // return left and right motor control
        lock.unlock();                      // unlock loop before returning values
        // return values
        return lr;
    }
    
    @Override
    public int getControlPriority(){        // method to return control priority
        return priority;                    // return priority
    }

    @Override
    public String toString(){
        return "GrabObjectControl";
    }
    
    @Override
     public void storeMainControl(MainControl mc) {
        this.mc = mc;
    }
}// end of class GrabObjectControl

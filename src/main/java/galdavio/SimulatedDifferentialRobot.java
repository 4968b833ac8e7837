package galdavio;

import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import rtreesegmentstorage.Segment;

/**
 * Simulator for differential robot.
 *
 * Creates a simple representation of the robot in the map array for other
 * robot function to interact with its environment.
 *
 * Has no connections to any real robot.
 */
public final class SimulatedDifferentialRobot extends AbstractDifferentialRobot {
    private SimRobotThread simRobotThread;
    private volatile boolean threadInterrupted=false; // control stop

    // Positions (both physical as well the virtual, i.e. according to sampled data, can be slightly different)

    /**
     * Physical (true) position of the robot in the simulation, including the error model
     */
    private double[] physicalPose;
    // Virtual position of the robot, i.e. the pose computed from the motor speeds without error.
    // The orientation angle is returned in -180 .. +180 degrees
    private double[] virtualPose;
    // Lock for read and write access to pose
    private ReentrantLock poseLock=new ReentrantLock();

    // Motor speed data
    private double[] physicalMotorSpeedLR=new double[2];
    // Motor speed lock
    private ReentrantLock motorSpeedLock=new ReentrantLock();
    // Target motor speed
    private double[] targetMotorSpeedLR=new double[2];

    /**
     * Never negative, because setMotorAcceleration stores the absolute value.
     */
    private double motorAcceleration; // mm/s/s

    // Parameters of error model
    /** Systematic driving error in ICC model*/
    double errorDrift;
    /** Non systematic errors in ICC model */
    double errorSpeedSTD;
    /** Location error parameter */
    double errorLocation;


    // The segments representing the robot at its physical pose on the map
    Segment[] robotPhysicalSegmentRepresentation;

    /**
     * Constructor.
     * The environment (map), the initial location and the robot dimensions (the latter in a fixed way)
     * When noError flag is on, the error model is switched off,
     * thus leading to a perfectly moving robot
     * @param mapData Map represented by segments
     * @param iMapPose Initial pose
     * @param noError true when no error occurs
     */
    public SimulatedDifferentialRobot(float[][] mapData, double[] iMapPose, boolean noError){
        super(); // Parent constructor
        this.name="SimulatedDifferentialRobot";
        double[] d={381,455,237,370,195};
        this.dimensions=d;
        this.setMotorAcceleration(500); // mm/s/s
        if(noError) {
            // The tiny, non-zero speed deviation keeps the noise path in use while making its
            // effect negligible.
            setErrorParameters(0,0.0000000000001,0);
            System.out.println("Simulated Robot: No Error Model created. Perfect Robot.");
        } else {
            // Drift is added to the left wheel only (0.2 %), giving a systematic curve.
            setErrorParameters(0.002,0.0001,20);
        }

        // Both poses start at the robot-frame origin; placement in the map comes from iMapPose via
        // setMap.
        double[] pp = {0,0,0};
        this.physicalPose=pp;
        double[] vp = {0,0,0};
        this.virtualPose=vp;

        // set the map and the initial map pose
        this.setMap(mapData,iMapPose);

        // Created but not started; startRobot starts it. 20 ms is 50 Hz.
        simRobotThread = new SimRobotThread(20); // period in milliseconds

    }

    /**
     * starts the Robot
     * @param delayTime Delay time in ms
     */
    public void startRobot(int delayTime){
        // Must be set before start. A second startRobot call throws IllegalThreadStateException.
        simRobotThread.SLEEPYTIME=delayTime;
        simRobotThread.start();
    }

    /**
     * getDimensions
     * returns the five dimensions of the robot [mm]
     *
     * @return double[]: Dimensions (for better programmer protection: deep copy)
     */
    @Override
    public double[] getDimensions(){
        double[] d = {dimensions[0],dimensions[1],dimensions[2],dimensions[3],dimensions[4]};
        return d;
    }

    /**
     * Get Velocity for left and right wheel
     * @return physical velocity of the robot
     */
    @Override
    public double[] getVelocityLR(){
        motorSpeedLock.lock();
        double[] r = {physicalMotorSpeedLR[0], physicalMotorSpeedLR[1]};
        motorSpeedLock.unlock();
        return r;
    }

    /**
     * Sets target motor velocities for left and right wheel.
     * The simulation thread accelerates the motors towards them.
     * @param left value
     * @param right value
     */
    @Override
    public void setVelocityLR(double left, double right){
        // Only the targets are set. computeNewVelocity ramps the physical speeds towards them.
        motorSpeedLock.lock(); // Lock physical robot speed
        this.targetMotorSpeedLR[0] = left;
        this.targetMotorSpeedLR[1] = right;
        motorSpeedLock.unlock();
    }

    /**
     * Perfect stop.
     */
    @Override
    public void hardStop(){
        // Zeroing the physical speeds too skips the deceleration ramp.
        setVelocityLR(0,0);
        motorSpeedLock.lock();
        physicalMotorSpeedLR[0]=0;
        physicalMotorSpeedLR[1]=0;
        motorSpeedLock.unlock();
    }

    /**
     *  Virtual env. position
     * @return Vector pose (x,y,a(deg))
     */
    @Override
    public double[] getPose(){
        poseLock.lock();
        // Normalized into -180..180 on read only, e.g. 370 becomes 10; the stored angle is
        // unchanged.
        double a=virtualPose[2];
        while (a>180) a-=360;
        while (a<-180)a+=360;
        double[] p = {virtualPose[0], virtualPose[1], a};
        poseLock.unlock();
        return p;
    }

    /**
     * Physical env. position, i.e. the simulated true position
     * @return Vector pose (x,y,a(deg))
     */
    @Override
    public double[] getPhysicalPose(){
        poseLock.lock();
        double a=physicalPose[2];
        while (a>180) a-=360;
        while (a<-180)a+=360;
        double[] p = {physicalPose[0], physicalPose[1], a};
        poseLock.unlock();
        return p;
    }

    /**
     * Defining the error model of the robot
     * @param errorDrift Systematic driving error
     * @param errorSpeedSTD Speed-dependant error
     * @param errorLocation Location error parameter
     */
    public void setErrorParameters(double errorDrift, double errorSpeedSTD, double errorLocation){
        this.errorDrift=errorDrift;
        this.errorSpeedSTD=errorSpeedSTD;
        this.errorLocation=errorLocation;
    }

    /**
     * Each step.
     * The virtual pose is projected with the current motor speeds,
     * the physical pose with motor speeds and position disturbed by the error model.
     * @param deltaT Time step
     */
    private void computeNewPoses(double deltaT){
        motorSpeedLock.lock();
        // Snapshot under the lock so both projections use the same speeds.
        double[] physicalMotorSpeed = {physicalMotorSpeedLR[0],physicalMotorSpeedLR[1]};
        motorSpeedLock.unlock();
        poseLock.lock(); // the poses are read, projected and written as one step
        // Calculation the Planar Pos.change by specified vel
        double[] vp = projectPose(deltaT, physicalMotorSpeed, getPose()); // x y alpha in [deg]
        virtualPose = vp;

        // Error caused by driving error
        Random r=new Random();

        // Each wheel gets a multiplicative Gaussian factor around 1. The drift makes the left
        // factor average 1 + errorDrift.
        double errorSpeed0 = 1.0+r.nextGaussian()*errorSpeedSTD+errorDrift; //offset moves deviation up
        double errorSpeed1 = 1.0+r.nextGaussian()*errorSpeedSTD;

        physicalMotorSpeed[0]*=errorSpeed0; // left motor speed error
        physicalMotorSpeed[1]*=errorSpeed1; // right motor speed error

        double[] ppose = projectPose(deltaT, physicalMotorSpeed, getPhysicalPose()); // x y alpha in [deg]

        // location error scaled by the linear and angular velocity
        motorSpeedLock.lock();
        double[] velLAR=velocityMotorLRToVelocityLinAngRad(physicalMotorSpeedLR[0],physicalMotorSpeedLR[1]);
        motorSpeedLock.unlock();
        ppose[0] += r.nextGaussian() * errorLocation * deltaT * (Math.abs(velLAR[0]/1000) + Math.abs(velLAR[1]/90));
        ppose[1] += r.nextGaussian() * errorLocation * deltaT * (Math.abs(velLAR[0]/1000) + Math.abs(velLAR[1]/90));

        physicalPose = ppose;
        poseLock.unlock();

    }

    /**
     * Adds the robot at its physical pose to the map.
     */
     public void addToMapPhysical(){
        addToMapPhysical(false);
    }

    /**
     * Adds the robot at its physical pose to the map.
     * @param doNotLock true if lock already active
     */
    public void addToMapPhysical(boolean doNotLock){
        // Builds the outline from the current physical pose.
        addToMapPhysical(this.getSegmentRepresentation(this.getPhysicalPose()),doNotLock);
    }

    /**
     * Adds the given physical representation of the robot to the map.
     * @param robotRepresentationP Robots representation by segments
     * @param doNotLock true if lock already active
     */
    public void addToMapPhysical(Segment[] robotRepresentationP, boolean doNotLock){
        // Pass doNotLock=true only while already holding the map lock. Without an initialized map
        // or with a null array nothing is added and the stored reference is kept.
        if (!doNotLock) map.lockMap();
        if (map.isInitialized()&&(robotRepresentationP!=null)){
            map.getSegStorage().addSegments(robotRepresentationP);
            robotPhysicalSegmentRepresentation=robotRepresentationP;
        }
        if (!doNotLock) map.unlockMap();
    }

    /**
     * removeFromMapPhysical
     *
     * removes the physical representation of the robot from the map.
     *
     * @param doNotLock true if lock already active
     * @return the removed physical segments
     */
    public Segment[] removeFromMapPhysical(boolean doNotLock){
        if(!doNotLock)map.lockMap();
        Segment[] ret = null;
        if (map.isInitialized()&& robotPhysicalSegmentRepresentation!=null){
            for (Segment s: robotPhysicalSegmentRepresentation) map.getSegStorage().removeSegment(s);
            Segment[] oldRep=robotPhysicalSegmentRepresentation;

            // Clearing the field makes a second removal remove nothing.
            robotPhysicalSegmentRepresentation=null;
            ret=oldRep; // return removed physical Map data
        } else ret=robotSegmentRepresentation;
        if (!doNotLock) map.unlockMap();
        return ret;
    }

    /**
     * Moves the physical motor speeds towards the target speeds,
     * limited by the motor acceleration.
     */
    private void computeNewVelocity(double deltaT) {
        // Speed change allowed in this step, e.g. 500 mm/s² over 0.02 s gives 10 mm/s.
        double acc = motorAcceleration * deltaT; // acceleration to be allowed within timespan

        // Calc velocity differences from target speed and physical speed
        motorSpeedLock.lock(); // Lock physical robot speed
        double deltaL=targetMotorSpeedLR[0] - physicalMotorSpeedLR[0];
        double deltaR=targetMotorSpeedLR[1] - physicalMotorSpeedLR[1];
        motorSpeedLock.unlock();

        // Also prevents the 0/0 ratio below.
        if (deltaL==0 && deltaR==0) return; // Already correct speed
        double accLR0, accLR1;

        // Proportion derived by maximum difference, at the same time machine acceleration is used
        if (Math.abs(deltaL) > Math.abs(deltaR)) {
            accLR0 = Math.min(Math.abs(deltaL),acc) * Math.signum(deltaL);
            accLR1 = (deltaR / deltaL) * accLR0;
        } else {
            accLR1 = Math.min(Math.abs(deltaR),acc) * Math.signum(deltaR);
            accLR0 = (deltaL / deltaR) * accLR1;
        }
        motorSpeedLock.lock(); // Lock physical robot speed
        physicalMotorSpeedLR[0] += accLR0;
        physicalMotorSpeedLR[1] += accLR1;
        motorSpeedLock.unlock();
    }


    /**
     * Reaction of the robot to panel input.
     * Only data with id 0 is handled; the physical pose then follows the new pose.
     *
     * @param panelData control data from the PanelControl (id,data_0,data_1,data_2...)
     */
    @Override
    public void reactToPanel(double[] panelData) {
        // Data with any other id is ignored entirely, not passed to the parent.
        if(panelData[0]!=0){
            return;
        }
        super.reactToPanel(panelData);
        // The physical pose snaps to the new virtual pose, discarding the error accumulated so
        // far.
        poseLock.lock();
        physicalPose=getPose();
        poseLock.unlock();
    }

    @Override
    public String toString() {
        return "SimulatedDifferentialRobot";
    }

    @Override
    public String getType() {
        return "SimulatedDifferentialRobot";
    }

    @Override
    public void setMotorAcceleration(double acc) {
        this.motorAcceleration = Math.abs(acc);
    }

    @Override
    public void disconnect() {
        // Ends the simulation thread after its current step and pause.
        this.threadInterrupted=true;
    }

    @Override // Simulated robots do not have a Listener yet
    public void initInputDeviceListener(MainControl mc) {
    }

    /**
     * Simulated robot thread.
     */
    class SimRobotThread extends Thread {

        long SLEEPYTIME;

        private long previousTime;

        /**
         *  Starts thread with SLEEPYTIME millisecond intervals.
         * @param sleepytime interval in milliseconds
         */
        SimRobotThread(long sleepytime){
            SLEEPYTIME=sleepytime;
        }

        @Override
        public void run() {
            System.out.println("SimRobot - Thread started with "+(1000.0/SLEEPYTIME)+"Hz");
            previousTime = System.currentTimeMillis();
            while(!threadInterrupted){
                long startTime = System.currentTimeMillis();
                // Measured wall time, not SLEEPYTIME, so slow steps are integrated correctly. The
                // first step has a deltaT near 0.
                double deltaT = (startTime - previousTime)/1000.0;
                previousTime = startTime;
                // Poses move with the speeds of the previous step before the speeds are updated.
                computeNewPoses(deltaT);
                computeNewVelocity(deltaT);
                long currentTime = System.currentTimeMillis();
                // Sleeps the rest of the period, at least 1 ms. Example: period 20 ms and a 5 ms
                // step give 15 ms.
                long pauseTime = Math.max(1, SLEEPYTIME-(currentTime-startTime));

                // An interrupt does not end the loop; only threadInterrupted does.
                try { Thread.sleep(pauseTime);
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}

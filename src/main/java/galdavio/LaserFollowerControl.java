package galdavio;

import java.awt.Color;
import java.awt.Graphics;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * LaserFollowerControl: This reactive control tracks a target cluster in the laser scan
 * and drives depending on where the target lies relative to the default target.
 * For this controller to work optimally, the position of the laser and the position
 * of the robot need to correspond or the proximity measure will be wrong.
 * 
 */
public class LaserFollowerControl extends Thread implements DifferentialMotorController, LaserPainter {
    
    private final double DISTTHRESHRADIUS = 200; // radius around target to switch to center of gravitation behavior
    private double targetCenterX; // mm
    private double targetCenterY; // mm
	private double[] robotPose;
    private int targetSize = 0; // number of scanpoints the cluster that's found
    
    private double defaultTargetX, defaultTargetY;  // initial goal point

    private Abstract2DLaser laser;
    private double[] speedLR={0.0, 0.0};
    private ReentrantLock lock;
    private int priority; // how much control should be priviledged over the joint control?

	
    private final long SLEEPYTIME = 50;   // thread sleeps for 50 milliseconds, 20Hz
    // geometry
    private final int MINTARGETSIZE = 5;
    private final int MAXTARGETSIZE = 300;

	private LinkedList<double[]> trajectory;

	private boolean followTrajectory;
	
	private PioneerRobot robot;
	private MainControl mc;

    /**
     * build a Reactive Laser Follower Controller
     * @param initTCX initial tracking x value
     * @param initTCY initial tracking y value
     * @param iLaser laser providing the scan points
     * @param robot robot providing the pose, may be null
     * @param iPriority within which joint controller list is this controller put?
     * @param followTrajectory if true, follows a remembered trajectory, else laser path
     * @throws Exception 
     */
    public LaserFollowerControl(double initTCX, double initTCY, LMS100 iLaser, 
    		PioneerRobot robot, int iPriority, boolean followTrajectory) throws Exception{
        // start() comes last so the thread begins only after every field it reads has been
        // assigned.
        try{
        	this.followTrajectory = followTrajectory;
        	defaultTargetX=initTCX;
        	defaultTargetY=initTCY;
            targetCenterX = initTCX;
            targetCenterY = initTCY;
            laser = iLaser;
            this.robot = robot;
            lock = new ReentrantLock();
            priority = iPriority;
            trajectory = new LinkedList<double[]>();
            laser.addLaserPainter(this); // paints the fields above
            start();
        }
        catch(Exception e){
            System.out.println("WARNING: Laser Follower Control failed to initialize. "
                    + "Most likely there's no Laser (Laser = "+iLaser+")");
            // The failure is logged and then rethrown, so the caller still sees the exception.
            throw e;
        }
        
    }

    /**
     * Global variables overwritten: targetCenterX, targetCenterY, targetSize
     * Search scanline for similar points, track target cluster (cylinder and or leg)
     * centers. Starting with index [(180-120=) 90, 450] searches for the
     * minimum dist to the target center, tracks the cluster until there's
     * a large gap in the scanline (OR the other tracked side's scanline ends),
     * recomputes center using cluster points.
     * @return true iff there's a tracked target (below maxtargetdifference
     * && size>MINTARGETSIZE && size<MAXTARGETSIZE)
     */
    public boolean trackTargetCenter(){
        final double MAXTARGETDIFFERENCE = 200.0;// maximum cluster center difference to previous one
        final double MAXINTERPOINTDISTANCE = 100.0*100.0;  // LASER SEGMENTATION: max interpoint distance
        int currentS, currentT; // source index for distance computation, target index for distance computation
        int tooFar; // Counts the number of too far away neighboring points 

        // The loops below index up to 449, so the scan needs at least 450 points.
        double[][] d = laser.readCartesian(false);
        double minDistance = Double.POSITIVE_INFINITY; // get ready or comparison by least squares
        int minIndex=0;
        // Nearest scan point to the last known center, by squared distance to save the sqrt; it
        // seeds the cluster.
        for(int i=90; i < 450; ++i ){
            double dx = targetCenterX - d[i][0];
            double dy = targetCenterY - d[i][1];
            double distance = dx*dx + dy*dy;
            if (distance < minDistance) {
                minDistance = distance;
                minIndex = i;
            }
        }

        double meanX = d[minIndex][0];
        double meanY = d[minIndex][1];
        int meanCnt = 1;
        
        currentT = minIndex-1;
        currentS = minIndex;
        tooFar = 0;
        targetSize = 1;
        // Walks left from the seed. A point is joined if it lies within 100 mm of the last joined
        // point (10000 as a squared value); skipped points do not move currentS. Three misses in a
        // row end the walk.
        while (currentT>=0 && tooFar < 3){
            // to the left of the minimum index
            double dx = d[currentS][0] - d[currentT][0];
            double dy = d[currentS][1] - d[currentT][1];
            double distance = dx*dx+dy*dy; // squared distance
            if (distance > MAXINTERPOINTDISTANCE){
                ++tooFar;
                --currentT; // skipping the too far point
            }
            else{
                meanX+=d[currentT][0];
                meanY+=d[currentT][1];
                ++meanCnt;
                tooFar = 0;
                --currentT;
                currentS = currentT+1;
                ++targetSize;
            }
        }
        currentT = minIndex+1;
        currentS = minIndex;
        tooFar = 0;
        // Walks right the same way, but two misses in a row end it.
        while (currentT<d.length && tooFar<2){
            // to the right of the minimum index
            double dx = d[currentS][0] - d[currentT][0];
            double dy = d[currentS][1] - d[currentT][1];
            double distance = dx*dx+dy*dy; // squared distance
            if (distance > MAXINTERPOINTDISTANCE){
                ++tooFar;
                ++currentT;
            }
            else{
                meanX+=d[currentT][0];
                meanY+=d[currentT][1];
                ++meanCnt;
                tooFar = 0;
                ++currentT;
                currentS = currentT-1;
                ++targetSize;
            }
        }

        // decide wither we've found a target. if target difference is too big, then we need a new target 
        meanX = meanX/meanCnt;
        meanY = meanY/meanCnt;
        double dx = meanX-targetCenterX;
        double dy = meanY-targetCenterY;
        double distance = Math.sqrt(dx*dx+dy*dy);
        boolean tracked;
        // A cluster counts only if its center moved under 200 mm and it has 6 to 299 points. A
        // rejected cluster leaves targetCenterX/Y unchanged, so the next scan searches near the
        // last good center.
        if (distance < MAXTARGETDIFFERENCE && targetSize>MINTARGETSIZE && targetSize<MAXTARGETSIZE){
            targetCenterX = meanX;
            targetCenterY = meanY;
            targetSize = meanCnt;
            tracked = true;
        }
        else{ // new localization necessary
            targetSize=0;
            tracked = false;
        }
        return tracked;
    }
    
    /**
     * Maps from x, y to direction, relative to the default target (center of gravitation).
     * @param tcx x of the target center
     * @param tcy y of the target center
     * @return directionMap: 0: target too close, 1: in front, 2: far in front, 3: behind,
     * 9: to one side (x &lt; 0), 10: to the other side (x &gt;= 0),
     * 11: to the side x &gt;= 0 and behind, 12: to the side x &lt; 0 and behind
     */
    public int determineDirectionalArea(double tcx, double tcy){
    	// Offsets are taken from the default target, not from the robot.
    	double x = tcx-defaultTargetX;
    	double y = tcy-defaultTargetY;
    	int area=0;
        // Worked example with default target (0, 1000) and target (100, 1500): x=100, y=500.
        // 100²+500²=260000 is not under 200²=40000. |x|<200 and y>=0, and 500 is not under 400, so
        // the area is 2.
        if (x*x+y*y < DISTTHRESHRADIUS*DISTTHRESHRADIUS){
            area = 0; // target's too close, no action
        }
        else if (Math.abs(x)<DISTTHRESHRADIUS){ // target's center in front
            if (y < 0.0){
                area = 3;
            }
            else if (Math.abs(y)<2*DISTTHRESHRADIUS){
                area = 1;
            }
            else{
                area = 2;
            }
        }
        else {
            int dArea; // area used when the target is behind
            if (x < 0.0){
                area = 9;
                dArea = 12;
            }
            else{
                area = 10;
                dArea = 11;
            }
            // Behind overrides the side: y<0 turns 9 into 12 and 10 into 11.
            if (y < 0.0){
                // behind
                area = dArea;
            }
        }
        return area;
        
    }
    
    /**
     * Drops points from the head of the trajectory while they lie within distance (mm) of the
     * default target, both in world coordinates. One point always stays, so the robot keeps a
     * goal. The distance is squared once, so 200 becomes 40000.
     */
    private void truncateTrajectory(double distance){
		distance*=distance;
		double localDefT[] = {defaultTargetX,defaultTargetY};
		double globalDefaultTarget[] = localToGlobal(localDefT);
		while(trajectory.size()>1){
			double p[] = trajectory.getFirst();
			double dx = globalDefaultTarget[0]-p[0];
			double dy = globalDefaultTarget[1]-p[1];
			double d = dx*dx+dy*dy;
			if(d<=distance)
				trajectory.removeFirst();
			else
				break;
		}
    }
    
    public void print(){
        System.out.println("centerX: "+targetCenterX+", centerY: "+targetCenterY+", size (points): "+targetSize);
    }

    @Override
    public double[] getMotorSpeedLR() {
        // Copying both values under the lock gives the caller a left/right pair from one control
        // step.
        double[] cslr = new double[2];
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
    public void paintIntoLaserPanel(Graphics g, double scale, int size) {
        // draw the localized cylinder center from cluster information
       
        // A copy taken under the lock, as the control thread adds and drops trajectory points
        lock.lock();
        LinkedList<double[]> trajectoryCopy = (LinkedList<double[]>) trajectory.clone();
        lock.unlock();
        g.setColor(Color.white);
        String text = "target size = "+targetSize;
        g.drawString(text, 10, 20);
        text = "trajector size = "+trajectoryCopy.size();
        g.drawString(text, 10, 40);
        
        g.setColor(Color.red);
        
        // Screen mapping: x goes right from the panel center, y goes up from two thirds of the way
        // down (hence the minus).
        int rx = (int)defaultTargetX;
        int ry = (int)defaultTargetY;
        rx = (int)Math.round(rx*scale)+size/2;
        ry = -(int)Math.round(ry*scale)+size*2/3;
        // Diameter of the no-action circle, e.g. 2*200*0.1 = 40 px at scale 0.1.
        int rs = (int)(2*DISTTHRESHRADIUS*scale);
        g.drawOval(rx-rs/2, ry-rs/2, rs, rs);
        
        if(followTrajectory) {
        	g.setColor(Color.yellow);
	        for(double p[] : trajectoryCopy) {
	        	double tp[] = globalToLocal(p);
	        	int x = (int)Math.round(tp[0]*scale)+size/2;
	        	int y = -(int)Math.round(tp[1]*scale)+size*2/3;
	            g.fillOval(x-3, y-3, 6, 6);
	        }
        }
        
        g.setColor(Color.red);
        
        int x = (int)Math.round(targetCenterX*scale)+size/2;
        int y = -(int)Math.round(targetCenterY*scale)+size*2/3;
        
        g.fillOval(x-4, y-4, 8, 8);
        g.drawOval(x-8, y-8, 16, 16);
        
        // The green mark is the trajectory head, the point the robot is currently steering toward.
        if(followTrajectory && !trajectoryCopy.isEmpty()) {
	        g.setColor(Color.green);
	        double p[] = globalToLocal(trajectoryCopy.getFirst());
	        x = (int)Math.round(p[0]*scale)+size/2;
	        y = -(int)Math.round(p[1]*scale)+size*2/3;
	        g.fillOval(x-4, y-4, 8, 8);
	        g.drawOval(x-8, y-8, 16, 16);
        }
        
    }
    
    public String toString(){
        return "Laser Follower Control";
    }

    

    /**
     * Control loop: tracks the target, determines the directional area
     * and sets the speedLR accordingly
     */
    public void run(){
        long startTime, pauseTime, currentTime;
        int area;
        boolean tracked;
        System.out.println("Laser Follower Control Thread started with "
                +1000.0/SLEEPYTIME+"Hz"); 
        while(true){
            startTime = System.currentTimeMillis();

            tracked = trackTargetCenter();
            // robotPose must be set before any local/global conversion in this step. Without a
            // robot the pose is the origin, so local and world coordinates coincide.
            if(followTrajectory) {
            	if(robot!=null)
			    	robotPose = robot.getPose();
			    else
			    {
			    	double rp[] = {0,0,0};
			    	robotPose = rp;
			    }
            	// Only tracked centers are recorded, so the trajectory keeps its last good points
            	// while the target is lost.
            	lock.lock(); // the painter copies the trajectory under this lock
            	if(tracked) { //update trajectory
            		double[] local = {targetCenterX,targetCenterY};
            		double[] tp = localToGlobal(local);
	            	trajectory.addLast(tp);
            	}
            	truncateTrajectory(200);
            	lock.unlock();
            	// Steering uses the oldest remaining trajectory point, in robot coordinates,
            	// rather than the current target.
            	if(trajectory.size()>0) {
            		double tp[] = globalToLocal(trajectory.getFirst());
		            area = determineDirectionalArea(tp[0], tp[1]);
            	}
	            else 
		            area = 0;
            }
            else
            	if(targetSize>=MINTARGETSIZE && targetSize<=MAXTARGETSIZE) // at least 5, at most 300 points
            		area = determineDirectionalArea(targetCenterX, targetCenterY);
	            else
	            	area = 0; 
            
            double[] slr = MainControl.getSpeedLRFromArea(area);
            lock.lock();
            speedLR[0]=slr[0]; // Sets left control
            speedLR[1]=slr[1]; // Sets right control
            lock.unlock();

            currentTime = System.currentTimeMillis();
            // Keeps a 50 ms period (20 Hz) by subtracting the work time. Sleep is at least 1 ms,
            // e.g. 60 ms of work still sleeps 1 ms.
            pauseTime=Math.max(1, SLEEPYTIME-(currentTime-startTime));
            // Interrupts are ignored, so this loop never exits on its own.
            try{Thread.sleep(pauseTime);} catch(InterruptedException ex){}
        }
        
    }

    /**
     * This function converts 2D vectors from the robots coordinate system to the world
     * @param localRobotPoint Vector created by 2D cartesian coordinates in the robot system
     * @return global point computed with the robot position/orientation
     */
	private double[] localToGlobal(double localRobotPoint[]){
		// Rotates by the pose heading (degrees) and then translates. Pose (1000, 0, 90°) maps
		// local (100, 0) to world (1000, 100).
		double r2lx = robotPose[0];
		double r2ly = robotPose[1];
		double[] globalPoint = new double[2];
	     double alpha = robotPose[2]*Math.PI/180; // degrees to radians
	     double sn = Math.sin(alpha);
	     double cs = Math.cos(alpha);
	     globalPoint[0] = localRobotPoint[0]*cs - localRobotPoint[1]*sn + r2lx;
	     globalPoint[1] = localRobotPoint[0]*sn + localRobotPoint[1]*cs + r2ly;
		return globalPoint;
	}

	private double[] globalToLocal(double globalPoint[]){
		double r2lx = robotPose[0];
		double r2ly = robotPose[1];
		double[] localRobotPoint = new double[2];
	     double alpha = robotPose[2]*Math.PI/180; // degrees to radians
	     double sn = Math.sin(alpha);
	     double cs = Math.cos(alpha);
	     // Inverse of localToGlobal: translate first, then rotate by the negative heading.
	     double gx = globalPoint[0] - r2lx;
	     double gy = globalPoint[1] - r2ly;
	     localRobotPoint[0] = gx*cs + gy*sn;
	     localRobotPoint[1] =-gx*sn + gy*cs;
		return localRobotPoint;
	}

	public void storeMainControl(MainControl mc) {
		this.mc = mc;
	}
	
}

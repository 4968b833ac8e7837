package galdavio;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import jplot.JPlotPanelListener;

import rtreesegmentstorage.Segment;

/**
* Class AbstractDifferentialRobot<p>
* 
* <p>
* Is an abstract class for differential drive robots. Offers you handy methods to compute
* the effects of velocity commands both from view of the robot and of the 
* from the inputMotorDevices perspective. Additionally offers you methods for a 
* velocity-to-pose conversion, or in other words for odometry. 
*/
public abstract class AbstractDifferentialRobot implements InputDeviceListener, JPlotPanelListener {
	/** Is set to true if robot has 2D laser
	 */
	public boolean has2DLaser = false;
	/** Is set to true if robot has sonar
	 */
	public boolean hasSonar = false;
	/** Is set to true if robot has gripper (or any other manipulator)
	 */
	public boolean hasGripper = false;


	/**
	 * Store robot name to distinguish it from other ones
	 */
	public String name = "AbstractDifferentialRobot";


	/**
	 * Measurements are provided in mm, angles in degree,
	 * in the following arrays.
	 * 
	 * Agree on: 
	 * x   --> in driving direction
	 * y   --> robot to the left relative to driving direction
	 * z   --> upwards relative to robot
	 * x-y-plane  -->  floor
	 * phi --> counterclockwise (corresponds with motors spinning forward 
	 * by convention)
	 * 
	 * dimensions[0]: width, in mm
	 * dimensions[1]: length, in mm
	 * dimensions[2]: height, in mm
	 * dimensions[3]: wheel distance, centre-to-centre, in mm
	 */
	double[] dimensions; 
	

	
	/**
	 * A<code>LinkedList</code> of doubles containing the robot poses...
	 */
	LinkedList<double[]> poseList;


	
	/**
	 * Locks the pose list.
	 */
	ReentrantLock poseListLock;
	long lastPoseStorageTime = -1;
	
	
	
	public Map map;
	
	
	Segment[] robotSegmentRepresentation;
	
	


	// -----------------------------------------------------------------------------
	// Abstract Methods
	// -----------------------------------------------------------------------------

	/**
	 * To be implemented in inheriting robot class:
	 * Try to maintain convention that for 
	 * convenience lenght-values are directly in mm,
	 * angle-values directly in degrees. 
	 * 
	 * @return the array <code>double[] dimensions</code>. 
	 */	
	public abstract double[] getDimensions();


	/**
	 * To be implemented in inheriting robot class.
	 * @return a short string describing the robot architecture. 
	 */
	public abstract String getType();
	
	
	/**
	 * To be implemented in inheriting robot class.
	 * Set the motor acceleration. 
	 * @param accel The new motor acceleration. 
	 */
	public abstract void setMotorAcceleration(double accel);	
	
	
	/**
	 * To be implemented in inheriting robot class.
	 * If robot core is not available, it must read-in the last
	 * velocity received from robot control, or whatever looks sensible in
	 * that case. 
	 * @return motorVelocity[0] = velLeft (in [mm/s])
	 * @return motorVelocity[1] = velRight (in [mm/s])
	 */
	public abstract double[] getVelocityLR();


	/**
	 * To be implemented in inheriting robot class.
	 * @param velLeft The new velocity of the left motor (in [mm/s])
	 * @param velRight The new velocity of the right motor (in [mm/s])  
	 */
	public abstract void setVelocityLR(double velLeft, double velRight);

	
	/**
	 * Reads the pose values from a robot controller hardware.
	 * If robot core is not available, must return last computed project pose. 
	 * @return pose[] (x, y, phi), where x, y are in mm, phi in degrees.
	 */
	public abstract double[] getPose();
	
	
	
	
	/**
	 * Returns the 'real' robot pose as measured by robot (not necessarily
	 * the result of {@link #getPose()} such as odometry). 
	 * Returns {@link #getPose()} by default. 
	 */
	public double[] getPhysicalPose() {return getPose();}
	
	
	/**
	 * Returns the battery voltage in Volts, 0 by default. 
	 * To be overriden by robots that give a battery voltage. 
	 */
	public double getBatteryVoltage() {return 0;}
	
	
	/**
	 * The robot name is default: "AbstractDifferentialRobot". Overwrite this to get robot-type specific names. 
	 */
	public String getName() {return name;}
	
	
	/**
	 * Issues an emergency stop command to the robot. 
	 * Calls {@link #setVelocityLR(double, double)} with zeros as parameters by default,
	 * robots that have more sophisticated capabilities may override this method to 
	 * maximize safety of halting the robot. 
	 */
	public void hardStop() {
		// The default stop sends zero to both wheels.
		setVelocityLR(0.0, 0.0);
	}


	/**
	 * Disconnects from the robot. Does nothing by default. 
	 */
	public void disconnect() {
	}





	// -----------------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------------




	/**
	 * Convenience constructor. Reads dimensions[] of robot.
	 */
	public AbstractDifferentialRobot() {
		// The array from getDimensions() replaces this one. getDimensions() runs from this
		// constructor before the subclass's field initializers, so an override must not rely on
		// them.
		dimensions = new double[5]; // width, length, height, wheelDistance, infoRadius
		dimensions = getDimensions();
		
		// initialize map object:
		map = new Map();
		
		// initialize pose list:
		poseList = new LinkedList<double[]>();
		poseListLock = new ReentrantLock();

	}








	// -----------------------------------------------------------------------------
	// Virtual receiveCommand, called by the robot's input devices 
	// -----------------------------------------------------------------------------

	/**
	 * InputDeviceListener interface. Overwrite this method, 
	 * therein call e.g. a robot-controlling method like {@link #setVelocityLR(double, double)}.
	 */
	public void receiveCommand(String command) {
		

	}




	// -----------------------------------------------------------------------------
	// Geometric computation of differential drive robot
	// -----------------------------------------------------------------------------




	/**
	 * Converts the left and right wheel velocity of the robot into linear velocity,
	 * angular velocity and curve radius. 
	 * All calculated results are robot-centered.
	 * @param velL describes the speed, in which the left wheel is moving or supposed to move in [mm/s]
	 * @param velR describes the speed, in which the right wheel is moving or supposed to move in [mm/s]
	 * @return an <code> double[]</code> (v, omega, R)
	 * v describes the velocity, in how much the robot core is moving according to this commanded behavior in [mm/s]
	 * omega describes the angular velocity in [deg/s]
	 * R describes the radius of the intrinsic curvature of the wheel velocities in [mm]
	 */
	public double[] velocityMotorLRToVelocityLinAngRad(double velL, double velR) {
		// --------------------------------------------------------------
		// Some computation:
		//
		// R means radius, v means velocity, first index is for left wheel
		//
		// R + b     R          R - b
		// ------- = ------- = -------
		// v_1       v_Rot      v_2
		//
		// therefore:
		//
		//              R - b             R + b
		// R = -b* -------------      v_Rot = ---  *v_1
		//          R + b                   R
		//         |-------v_2-------|
		// --------------------------------------------------------------

		double[] velLinRad = new double[3];
		double EPS = 0.00001;
		double INF = Double.POSITIVE_INFINITY; // a handy substitute for infinity

		// Both wheels below EPS count as standing still; all three outputs are 0, including the
		// radius.
		if (Math.abs(velL) < EPS && Math.abs(velR) < EPS) {
			// standing still
			velLinRad[0] = 0.0;
			velLinRad[1] = 0.0;
			velLinRad[2] = 0.0;
		}
		// straight motion: centre of rotation at infinity
		else if (Math.abs(velL-velR) < EPS) {
			// Equal speeds within EPS mean no rotation and an infinite radius.
			velLinRad[0] = (velL + velR) / 2.0;
			velLinRad[1] = 0.0;
			velLinRad[2] = INF;			
		}
		else {
			// dimensions[3] is the centre-to-centre wheel distance, so this is half of it, the
			// lever from the centre to each wheel.
			double halfWheelDistance = dimensions[3]/2.0;

			// Opposite wheel speeds mean turning on the spot, with radius 0. Example: velL -0.1,
			// velR 0.1 and half distance 0.2 give 0.5 rad/s, about 28.6 deg/s.
			if( Math.abs(velL + velR) < EPS) {
				velLinRad[0] = 0.0;
				velLinRad[1] = velR / halfWheelDistance / Math.PI * 180.0;
				velLinRad[2] = 0.0;
			}
			else {
				double icc; // instantaneous center of curvature
				// fixing mid-computation numerical instability
				if( Math.abs(velL) >= Math.abs(velR)) {
					double k = velR/velL;
					icc = -halfWheelDistance * (k + 1.0) / (k - 1.0 );
				}
				else { 
					double k = velL/velR;
					icc = halfWheelDistance * (k + 1.0) / (k - 1.0 );
				}

				velLinRad[0] = (velL + velR) / 2.0;
				velLinRad[1] = velLinRad[0] / -icc / Math.PI * 180.0;
				velLinRad[2] = icc;
			}
		}
		return velLinRad;
	}



	public double[] velocityLinAngToVelocityMotorLR (double velLin, double velAng) {
		double[] velLR = new double[2];
		double EPS = 0.00001;
		// Angular velocity comes in as deg/s and is used as rad/s from here on.
		velAng = velAng/180.0*Math.PI;

		if (Math.abs(velLin)<EPS && Math.abs(velAng)<EPS) {
			velLR[0] = 0.0;
			velLR[1] = 0.0;
			return velLR;
		}
		else if( Math.abs(velAng)<EPS) {  
			velLR[0] = velLin;
			velLR[1] = velLin;
			return velLR;
		} else {  
			double halfWheelDistance = dimensions[3]/2.0;

			if ( Math.abs(velLin)<EPS) {
				double v = velAng*halfWheelDistance;
				velLR[0] = -v;
				velLR[1] = v;
			}
			else {
				// This is the inverse of velocityMotorLRToVelocityLinAngRad. Example: 0.2 m/s and
				// 28.6 deg/s with half distance 0.2 give 0.1 and 0.3.
				velLR[0] = velLin-halfWheelDistance*velAng;
				velLR[1] = velLin+halfWheelDistance*velAng;
			}
		}

		return velLR;
	}
	
	
	
	
	
	/**
	 * Adds the pose to the pose list and updates the pose storage time.
	 * @param minDelay the minimum delay between two stored pose
	 * items. If time between two calls is shorter, no item is saved. 
	 * A minDelay smaller 0 causes every call of storePose() to store an item. 
	 * @param pose the pose to store. 
	 */
	public void storePose(int minDelay, double[] pose) {
		// The initial timestamp of -1 lets the first call pass for any minDelay.
		long time = System.currentTimeMillis();
		long diff = time - lastPoseStorageTime;
		
		// only if certain minimum time has elapsed
		if (diff > minDelay || minDelay < 0) {
			// A negative minDelay passes on every call and leaves the timestamp unchanged.
			if (minDelay >= 0) lastPoseStorageTime = time;
			
			poseListLock.lock();
			poseList.addLast(pose);
			poseListLock.unlock();
		}
	}







	/**
	 * Uses method {@link #computeDiffPose(double, double[])} to
	 * project a pose from the current pose and the current velocityLR
	 * for the time deltaT.    
	 */	
	public double[] projectPose(double deltaT, double[] velLR, double[] currentPose) {
		double[] poseDiff = computeDiffPose(deltaT, velLR);

		// computing the new pose from the old pose and pose difference:

		double ang = currentPose[2] / 180 * Math.PI; // phi in degree --> phi in rad
		// The robot-frame difference is rotated by the current heading and then added to the
		// position. Headings simply add in degrees.
		double cos = Math.cos(ang);
		double sin = Math.sin(ang);
		double x = poseDiff[0] * cos - poseDiff[1] * sin + currentPose[0];
		double y = poseDiff[0] * sin + poseDiff[1] * cos + currentPose[1];
		double angl = currentPose[2] + poseDiff[2];

		double[] retPose = new double[3];
		retPose[0] = x;
		retPose[1] = y;
		retPose[2] = angl;

		return retPose;
	}








	/**
	 * Basic odometry computation for differential drive robots, an at the moment rough estimate 
	 * of the pose difference of the robot core for the interval deltaT, given the 
	 * current velocity.
	 * 
	 * @return {poseDiff[0], poseDiff[1], [2]}, the difference describing...
	 * @return poseDiff[0] pose difference of x coordinate
	 * @return poseDiff[1] pose difference of y coordinate
	 * @return poseDiff[2] pose angle difference phi.
	 */
	public double[] computeDiffPose(double deltaT, double[] velLR) {
		double EPS = 0.00001;

		double[] poseDiff = new double[3];

		double[] velLAR = velocityMotorLRToVelocityLinAngRad(velLR[0], velLR[1]);

		// Zero linear and angular velocity give a zero difference.
		if (Math.abs(velLAR[0])<EPS && Math.abs(velLAR[1])<EPS)
			return poseDiff;

		// Straight motion must be caught here. Its radius is infinite, so the general formulas
		// would give non-finite values.
		if (Math.abs(velLAR[1]) < EPS) { // no rotation
			poseDiff[0] = velLAR[0] * deltaT;
		}
		else if (Math.abs(velLAR[0]) < EPS) { // no speed
			// Turning on the spot has radius 0, so only the heading changes.
			poseDiff[2] = velLAR[1]*deltaT;
		}
		else { // general cases
			double ang = velLAR[1] / 180 * Math.PI * deltaT;
			// This is the arc displacement in the robot frame for radius R and turned angle a: (-R
			// sin a, R(cos a - 1)). Example: R -0.4, 28.6 deg/s and deltaT 1 s give about (0.192,
			// 0.049) and 28.6 deg.
			poseDiff[0] = velLAR[2] * -Math.sin(ang);
			poseDiff[1] = velLAR[2] * (Math.cos(ang) - 1);
			poseDiff[2] = velLAR[1] * deltaT;
		}

		return poseDiff;
	}





	/**
	 * Method for reading out the pose list. The pose list is locked while 
	 * it is read. 
	 * @param convertToMap if true, the poses are converted to map coordinates.
	 * @return the stored poses, pose with time-stamp i is stored at index i, 
	 * or null if the list is empty   
	 */
	public double[][] getPoseList(boolean  convertToMap) {
		poseListLock.lock();

		// An empty list returns null, not an empty array; the lock is released on both paths.
		if (poseList.size() == 0) {
			poseListLock.unlock();
			return null;
		}
		
		// Rows are replaced by the stored pose arrays or by the converted ones, so the inner
		// length 2 does not hold. Without conversion, changing a returned row changes the stored
		// pose.
		double[][] pts = new double[poseList.size()][2];
		
		int i = 0;
		for (double[] p: poseList) {
			if (convertToMap) {
				p = map.coordsRobotToMap(p.clone()); // a copy, as coordsRobotToMap scales it in place
			}
			pts[i++] = p;
		}
		
		poseListLock.unlock();

		return pts;
	}





	
		
		
		
		
		
		
		
	
	
	
	// ------------------------------------------------
	// Map-related methods
	// ------------------------------------------------
	
	
	/**
	 * Sets the robot map. Calls {@link Map#setMapData(float[][])}, so the
	 * map can be checked for valid data afterwards via map.isInitialized().
	 */
	public void setMap(float[][] iMapData, double[] iMapPose) { 
		map.setMapData(iMapData);
		setPoseOnMap(iMapPose);
	}
	
	

	
	/**
	 * Sets the robot pose on the map. 
	 */
	public void setPoseOnMap(double[] iMapPose) {
		map.computeRobotCoordOrigin(getPose(), iMapPose);
	}
	
	
	
	
	
	/**
	 * Adds this robot to the Map using the actual robot pose. Locks the Map before the operation. 
	 */
	public void addToMap() {
		addToMap(false);
	}
	
	
	
	
	/**
	 * Adds this robot to the Map using the actual robot pose. 
	 * This method must be called to add the robot the map. 
	 * Uses {@link #getSegmentRepresentation(double[])} and
	 * then {@link #addToMap(Segment[], boolean)}.
	 */
	public void addToMap( boolean doNotLock) {
		addToMap(getSegmentRepresentation(getPose()), doNotLock);
	}
	
	


	/**
	 * Adds this robot's representation into a Map. 
	 */
	public void addToMap( Segment[] robotRepresentation, boolean doNotLock) {
		// Pass doNotLock = true only when the caller already holds the map lock through lockMap().
		if (!doNotLock) {
			map.lockMap();
		}
		// The representation is kept only when it was actually added, so removeFromMap() removes
		// only what is in the map.
		if (map.isInitialized() && robotRepresentation != null) {
			map.getSegStorage().addSegments(robotRepresentation);
			robotSegmentRepresentation = robotRepresentation; 
		}
		if (!doNotLock) {
			map.unlockMap();
		}
	}
	
	


	/**
	 * Removes this robot from the Map. 
	 * @param doNotLock if false, locks the map before removing it.
	 * @return the current segment representation of the robot in map coordinates.  
	 */
	public Segment[] removeFromMap(boolean doNotLock) {
		if (!doNotLock) {
			map.lockMap();
		}
		Segment[] ret = null; 
		// Nothing is removed when the map is not initialized or the robot was never added. The
		// stored representation, possibly null, is returned as it is.
		if (!map.isInitialized() || robotSegmentRepresentation == null) {
			ret = robotSegmentRepresentation; 
		}
		else {
		for (Segment s: robotSegmentRepresentation) {
			map.getSegStorage().removeSegment(s);
		}
		// The old representation is returned so the caller can add it back.
		Segment[] oldRep = robotSegmentRepresentation;
		robotSegmentRepresentation = null;
		ret = oldRep;
		}
		if (!doNotLock) {
		map.unlockMap();
		}
		return ret;
	}
	
	
	
	
	
	
	/**
	 * Creates a segment-representation of the robot, according to it's
	 * dimensions ({@link #dimensions}), in map-coordinates. The 
	 * parameter gives the current pose of the robot. 
	 * <p>
	 * The shape is basically the robot's outline, and a line of zero thickness
	 * to show the current driving direction and robot position. 
	 */
	public Segment[] getSegmentRepresentation(double[] pose) {
		
		double[] mp = map.coordsRobotToMap(pose);
		
		double[] dim = getDimensions();
		double l = dim[1]/2.0/1000.0;
		double w = dim[0]/2.0/1000.0;
		
		double[][] pts = new double[6][];
		
		double[] frontLeft = {l, w};
		double[] rearLeft = {-l, w};
		double[] rearRight = {-l, -w};
		double[] frontRight = {l, -w};
		// front mid is at l,0
		double[] frontMid = {l, 0};
		// origin at 0,0
		double[] origin = {0, 0};
		
		pts[0] = frontLeft;
		pts[1] = rearLeft;
		pts[2] = rearRight;
		pts[3] = frontRight;
		pts[4] = frontMid;
		pts[5] = origin;
		
		double angle = mp[2]/180.0*Math.PI;
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		
		// rotate points by robots angle and translate to robots xy-position
		for (double[] p: pts) {
			// Points are rotated by the map heading and moved to the map position in place, so the
			// arrays in pts are overwritten.
			double x = p[0]*cos - p[1]*sin + mp[0];
			double y = p[0]*sin + p[1]*cos + mp[1];
			p[0] = x; p[1] = y;
		}

		// There are four outline edges, front-left to rear-left to rear-right to front-right and
		// back, plus a line from front-mid to the centre.
		float[][] segsF = {
				{(float)pts[0][0], (float)pts[0][1], (float)pts[1][0], (float)pts[1][1]},
				{(float)pts[1][0], (float)pts[1][1], (float)pts[2][0], (float)pts[2][1]},
				{(float)pts[2][0], (float)pts[2][1], (float)pts[3][0], (float)pts[3][1]},
				{(float)pts[3][0], (float)pts[3][1], (float)pts[0][0], (float)pts[0][1]},
				// plus line of zero thickness to show forward dir + position. 
				{(float)pts[4][0], (float)pts[4][1], (float)pts[5][0], (float)pts[5][1]}  
		};
		
		Segment[] segs = new Segment[segsF.length];
		
		for (int i=0; i<segs.length; i++) {
			segs[i] = new Segment(segsF[i], 0.01f, 100f);
		}
		
		return segs;
	}
	
	
	
	


	
	
	
	// ------------------------------------------------------
	/**
	 * Receives click-events from user on the graphical map and 
	 * sets the robot pose on the map accordingly.
	 */ 
	// ------------------------------------------------------
	public void reactToPanel (double[] panelData) {
		// panelData[0]: event type
		if (panelData[0] == 0) {
			// Event type 0 carries the new map pose in entries 1, 2 and 6 as x, y and heading.
			double[] dragData = {panelData[1], panelData[2], panelData[6]};
			map.computeRobotCoordOrigin(getPose(), dragData);

		}
	}
	
	

	
	
	
	
}

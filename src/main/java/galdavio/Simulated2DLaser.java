package galdavio;

import rtreesegmentstorage.Segment;
import rtreesegmentstorage.SegmentStorage;

/**
 * 2D Laser simulation.
 *
 * The laser is simulated by detecting relevant objects with which its beams
 * can collide, and then calculating the crossing distances for each laser ray to
 * each object. The minimum of each calculated distance determines the range
 * measurement.
 *
 */
public class Simulated2DLaser extends Abstract2DLaser{
    /**
     * Stays null with the two-argument constructor; getRawData and createLaserRays need it.
     */
    SimulatedDifferentialRobot robot=null; // robot

    /**
     * Constructor.
     */
    public Simulated2DLaser(int operationMode, int SLEEPYTIME){
        super(operationMode, SLEEPYTIME);
    }

    /**
     * Constructor after fill out simulator info
     * @param operationMode MODETHREADED: threaded
     * @param SLEEPYTIME When laser is created as thread, a sleepy time can be set
     * @param angStart Start angle in degrees
     * @param angEnd End angle in degrees
     * @param angResolution Angle resolution in degrees
     * @param rangeStart Starting range in mm
     * @param rangeEnd Ending range in mm
     * @param robot The simulated robot
     *
     */
    public Simulated2DLaser(int operationMode, int SLEEPYTIME,
                            double angStart, double angEnd, double angResolution,
                            double rangeStart, double rangeEnd,
                            SimulatedDifferentialRobot robot
    ){
        super(operationMode, SLEEPYTIME);
        // Order: start and end angle and resolution in degrees, then minimum and maximum range in
        // mm. It must be set before initVirtualFieldOfView.
        double[] fov = {angStart,angEnd,angResolution,rangeStart,rangeEnd};
        physicalFieldOfView=fov;
        this.initVirtualFieldOfView();
        this.robot=robot;
        // Started only after robot is assigned, because the thread's readings dereference it.
        if (operationMode==MODETHREADED) laserThread.start();
    }

    public Simulated2DLaser(int operationMode, int SLEEPYTIME,SimulatedDifferentialRobot robot){
        // Defaults: 270 degrees in 0.5 degree steps (541 rays), ranging from 20 mm to 40 m.
        this(operationMode, SLEEPYTIME, -135, 135,0.5,20.0,40000.0,robot);
    }

    /**
     * getRawData
     *
     * Calculates the distance intersections of all laser rays with objects
     * (represented by line segments) in the current map.
     *
     * @return virtual2DLaserData = array of the laser rays' distances to objects.
     */
    @Override
    double[] getRawData(){
        float[][] rays = createLaserRays();
        int numRays = rays.length;
        double[] data = new  double[numRays];
        Map map = robot.map;
        // The lock is held until the robot outlines are back in the map, so no other thread sees
        // the map without them. The calls below pass true because the lock is already held.
        map.lockMap(); // access to shared map must be synchronized
        // To get the distances and avoid self-reference, the robot outlines needs to be hidden.
        Segment[] roboRep=robot.removeFromMap(true);
        Segment[] roboRepPhys=robot.removeFromMapPhysical(true);
        // For each laser ray find all obstacles (line segments)
        // that can possibly be touched.
        SegmentStorage segStore=map.getSegStorage();
        for (int rIndex=0; rIndex<numRays; rIndex++){
            // rtree search to get list of all segments intersecting the ray:
            int[] index=segStore.intersect(rays[rIndex]);
            // No candidate segment reads as maximum range.
            if (index==null){ // No line segments
                data[rIndex] = physicalFieldOfView[4];
            } else {
                double minDist = Double.POSITIVE_INFINITY;
                for (int i=0;i<index.length;i++){
                    double[] p = segmentIntersection(rays[rIndex],segStore.getSegment(index[i]).data);
                    // An x of positive infinity marks a ray that does not cross the segment.
                    if(p[0] != Double.POSITIVE_INFINITY){
                        double dx = rays[rIndex][0] - p[0];
                        double dy = rays[rIndex][1] - p[1];
                        // Squared distances are compared, and the square root is taken once for
                        // the minimum. Distance is measured from the ray start, which lies
                        // rangeStart beyond the pose; the range adds it back below.
                        double distSq = dx*dx+dy*dy;
                        if(distSq < minDist){
                            minDist = distSq;
                        }
                    }
                }
                if (minDist != Double.POSITIVE_INFINITY){
                    data[rIndex] = Math.sqrt(minDist)*1000 + physicalFieldOfView[3]; // in mm from the sensor
                }else{
                    data[rIndex] = physicalFieldOfView[4]; // out of range
                }
            }
        }
        // Re-inserted in reverse order of removal.
        robot.addToMapPhysical(roboRepPhys,true);
        robot.addToMap(roboRep,true);
        map.unlockMap();
        return data;
    }

    /**
     * Calculates the laser rays as segments in the Map coordinates.
     * Uses the information of the FOV of this Laser (angles and rays) and projects
     * those lines to the actual location of the robot in the map.
     * @return the laser rays as array of the according line segments
     */
    private float[][] createLaserRays(){
        // getPhysicalPose returns a fresh array, so the in-place mm division in coordsRobotToMap
        // does not alter the robot's pose.
        double[] pose = robot.map.coordsRobotToMap(robot.getPhysicalPose());
        // Example with the defaults: round(270)/0.5 + 1 = 541 rays, both end angles included.
        int numRays=(int)(Math.round(Math.abs(
                physicalFieldOfView[1]-physicalFieldOfView[0])
            )/physicalFieldOfView[2]+1);
        float[][] rays = new float[numRays][];
        double rStart=physicalFieldOfView[3]; // ranges
        double rEnd=physicalFieldOfView[4];
        // First ray at start angle plus robot heading, in radians; each following ray is one
        // resolution step further.
        double angle=(physicalFieldOfView[0]+pose[2])*Math.PI/180;
        double step=(physicalFieldOfView[2])*Math.PI/180;
        for (int i=0; i<numRays;i++){
            double cos=Math.cos(angle);
            double sin=Math.sin(angle);
            // Ranges are in mm and divided by 1000 into map units before offsetting by the map
            // pose.
            double sx=rStart*cos/1000+pose[0];
            double sy=rStart*sin/1000+pose[1];
            double ex=rEnd*cos/1000+pose[0];
            double ey=rEnd*sin/1000+pose[1];
            float[] ray={(float)sx,(float)sy,(float)ex,(float)ey};
            rays[i]=ray;
            angle+=step;
        }
        return rays;
    }
}

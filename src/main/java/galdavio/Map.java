package galdavio;

import java.util.concurrent.locks.ReentrantLock;

import jplot.JPlot;

import rtreesegmentstorage.SegmentStorage;

/**
 * The map class.
 * And doing all the transformations between real coords and map coords.
 *
 */
public class Map {
    /**
     * Pose of the robot's own frame in map coordinates: x and y in map units, angle in degrees. It
     * is replaced by computeRobotCoordOrigin.
     */
    public double[] robotCoordOrigin; // gives the x, y, alpha-position (in m and angle)
                // where the robot was at the moment of initialization
    private static SegmentStorage segStore; // stores the segments the map consists of
    /**
     * Static, like the segment data, so every Map instance shares one lock and one segment
     * storage. A Map constructed while dataInitialized is false creates a new lock.
     */
    private static ReentrantLock dataLock;
    public static boolean dataInitialized = false; // true after initialization
    public static float[][] mapSegments; // storage of the segments of the map as array

    // parameters for scan-matching process
    public final static float parSTDx=0.01f;
    public final static float parSTDy=100.0f;

    /**
     * Once non-null map data has been stored, later constructors only set their own origin. Their
     * iMapData is then ignored.
     */
    public Map (float[][] iMapData, double[] iMapPose){
        robotCoordOrigin=iMapPose;
        if(!dataInitialized){
            dataLock = new ReentrantLock();
            setMapData(iMapData);
        }
    }

    /**
     * The origin defaults to (0,0,0), so robot and map frames coincide apart from the
     * mm-to-map-unit scaling.
     */
    public Map(float[][] iMapData){
        this (iMapData,new double[3]);
    }

    public Map(){
        this(null);
    }

    /**
     * Null data leaves the previous segments and dataInitialized untouched. Needs dataLock, which
     * only the constructor creates.
     */
    public final void setMapData(float[][] iMapData){
        dataLock.lock();
        if(iMapData!=null){
            // read the segment-data into mapSegments
            // and store the segments in the segment storage
            mapSegments=iMapData;
            segStore = new SegmentStorage();
            segStore.addSegments(iMapData,parSTDx, parSTDy);
            dataInitialized = true;
        }
        dataLock.unlock();
    }

    public float[][] getMapData(){
        dataLock.lock();
        // Without a previous non-null setMapData, segStore is still null and the map has no segments.
        float[][] mapData = segStore == null ? new float[0][] : segStore.getAllSegmentData();
        dataLock.unlock();
        return mapData;
    }

    public SegmentStorage getSegStorage(){
        return segStore;
    }

    /**
     * The lock is reentrant, so a thread holding lockMap can still call getMapData or setMapData.
     */
    public void lockMap(){dataLock.lock();}
    public void unlockMap(){dataLock.unlock();}

    // just a print of the whole map
    public void printMap(){
        float[][] data = getMapData();
        JPlot.plotSegmentsF(data);
    }

    // returns the status: true: map initialized, false: not
    public boolean isInitialized(){return dataInitialized;}

    // transforms and rotates a robot pose so that
    // it fits into the map coords
    // robotC[0,1] are x,y in mm (divided by 1000 in place) - robotC[2] alpha in degrees
    public double[] coordsRobotToMap(double[] robotC){
        // Mutates the caller's array: x and y are divided in place, so passing the same array
        // twice scales it twice. Example: robot (1000,0,0) with origin (2,3,90) gives map
        // (2,4,90).
        robotC[0]=robotC[0]/1000;
        robotC[1]=robotC[1]/1000;
        double sin = Math.sin(robotCoordOrigin[2]/180*Math.PI);
        double cos = Math.cos(robotCoordOrigin[2]/180*Math.PI);
        double x;
        double y;
        double alpha;
        x= robotC[0]*cos - robotC[1]*sin + robotCoordOrigin[0];
        y= robotC[0]*sin + robotC[1]*cos + robotCoordOrigin[1];
        // The angle is not normalized and can leave -180..180.
        alpha=robotC[2]+robotCoordOrigin[2];
        double[] mapC = {x,y,alpha};
        return mapC;
    }

    // transforms a map pose back into robot coordinates (x,y in mm)
    public double[] coordsMapToRobot(double[] mapC){

        double sin;
        double cos;
        double xr;
        double yr;
        double[] robotC = new double[3];
        // first translate to the robot coordinate origin
        xr=mapC[0]-robotCoordOrigin[0];
        yr=mapC[1]-robotCoordOrigin[1];
        // Inverse of coordsRobotToMap. Example: map (2,4,90) with origin (2,3,90) gives xr=0,
        // yr=1, rotated to (1,0), i.e. robot (1000,0,0).
        sin = Math.sin(-(robotCoordOrigin[2]/180)*Math.PI);
        cos = Math.cos(-(robotCoordOrigin[2]/180)*Math.PI);
        // turn around -> * -1 of the robot angle
        robotC[0]= (xr*cos - yr*sin) *1000;
        robotC[1]= (xr*sin + yr*cos) *1000;
        robotC[2]= mapC[2]-robotCoordOrigin[2];
        return robotC;
    }

    // rotates and translates all segments of a scan in place
    // by (x,y,alpha)
    public static void transformScan(float[][] scan, double[] trans){
        // Each scan row is one segment [x1,y1,x2,y2]. Both endpoints are rotated about the map
        // origin first, then shifted by (dx,dy). The angle is in degrees.
        double dx = trans[0];
        double dy = trans[1];
        double da = trans[2];
        double cs = Math.cos(da/180*Math.PI);
        double sn = Math.sin(da/180*Math.PI);
        double x;
        double y;
        for (int i=0;i<scan.length;i++){
            // first coords
            x=cs*scan[i][0]-sn*scan[i][1];
            y=sn*scan[i][0]+cs*scan[i][1];
            scan[i][0] = (float)(x+dx);
            scan[i][1] = (float)(y+dy);
            // 2nd coords
            x=cs*scan[i][2]-sn*scan[i][3];
            y=sn*scan[i][2]+cs*scan[i][3];
            scan[i][2] = (float)(x+dx);
            scan[i][3] = (float)(y+dy);
        }
    }

    // computes the differences between the origin of the laser data
    // and the origin of the map
    public void computeRobotCoordOrigin(double[] robotPose, double[] mapPose){
        // Divides the caller's x,y in place. The origin is chosen so that
        // coordsRobotToMap(robotPose) yields mapPose: angle = map angle - robot angle, offset =
        // map position - rotated robot position.
        robotPose[0]=robotPose[0]/1000;
        robotPose[1]=robotPose[1]/1000;
        double alpha = mapPose[2]-robotPose[2];
        double sin = Math.sin(alpha/180*Math.PI);
        double cos = Math.cos(alpha/180*Math.PI);
        // rotate the robot position into the map orientation
        double x = robotPose[0]*cos - robotPose[1]*sin;
        double y = robotPose[0]*sin + robotPose[1]*cos;
        double deltaX = mapPose[0]-x;
        double deltaY = mapPose[1]-y;
        robotCoordOrigin=new double[]{deltaX,deltaY,alpha};
    }



}

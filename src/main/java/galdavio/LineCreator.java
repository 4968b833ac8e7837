package galdavio;

import java.awt.Color;
import java.awt.Graphics;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * LineCreator implements the algorithm presented in Gutmann, Schlegel 1998
 * for line segment extractions in laser scans and additionally offers helper 
 * functions to getting segment coordinates either from a given laser point
 * list (in which case the previous segments are lost) or to get the stored
 * list of segments that LineCreator knows about already.
 * Segments are stored as double arrays [sx, sy, ex, ey].
 * 	 
 */
public final class LineCreator implements LaserPainter{
    
    

    // Parameters
    private double MAX_POINTDISTSQUARED; // squared maximum distance between laser points, in mm
    /**
     * MSE is the mean squared orthogonal distance of segment points to the fitted line, in mm².
     */
    private double MAX_MSE;      // MSE threshold when another point has to be added
    private int MIN_NUMPOINTS;   // minimum number of points per segment
    
    // Line Fitting Variables
    public double[] direction = new double[2];  // [x, y]
    /**
     * K is the scatter matrix about center. P holds sums of x², xy and y², ms holds sums of x and
     * y. Keeping running sums lets each point be added in constant time.
     */
    private double[][] K = new double[2][2]; 
    private double[][] P = new double[2][2]; 
    private double[] ms = new double[2];     
    private double[] center = new double[2]; 

    
    // Online Data structures
    private LinkedList<double[]> temporalPointList; // [x, y]
    private LinkedList<double[]> segmentList; // [sx, sy, ex, ey]
    
    
    private ReentrantLock segmentLock; // locks modifications of segmentList
    

    public LineCreator(double max_mse, int min_numPoints, double max_pointdist){
        MAX_MSE = max_mse;
        MIN_NUMPOINTS = min_numPoints;
        // Stored squared so distance checks need no sqrt, e.g. 100 mm becomes 10000.
        MAX_POINTDISTSQUARED = max_pointdist*max_pointdist; 
        segmentLock = new ReentrantLock();
        temporalPointList = new LinkedList<double[]>();
        // Must follow creation of temporalPointList, which initNewSegment clears.
        initNewSegment();
        segmentList = new LinkedList<double[]>(); // new list for all stored segments to draw in laser panel
    }
    
    public LineCreator(double max_mse, int min_numPoints, double max_pointdist, Abstract2DLaser laser){
    	this(max_mse,min_numPoints,max_pointdist);
    	laser.addLaserPainter(this);
    }
    
    public LineCreator(double max_mse, int min_numPoints, double max_pointdist, LMS100 laser){
    	this(max_mse,min_numPoints,max_pointdist);
    	laser.addLaserPainter(this);
    }
    
    /**
     * creates a segments from a laser scan (array of doubles) coming from the Laser class.
     * @param points scan from the laser (or some other high level proximity sensor)
     * @return list of segments, 4-element double arr [sx, sy, ex, ey] in mm
     */
    public LinkedList<double[]> createSegments(double[][] points){
        LinkedList<double[]> segments = new LinkedList<double[]>();
        initNewSegment();
        // check point by point for segments
        boolean segmentInProgress = true;
        boolean pointAdded;
        // A rejected point closes the current segment and becomes the first point of the next one,
        // so no point is skipped.
        for(int pIndex = 0; pIndex < points.length; ++pIndex){
            pointAdded = addPoint(points[pIndex]);
            if(!pointAdded){
                // current segment is finished
                addSegment(segments);
                // not enough points left for another segment of MIN_NUMPOINTS
                if(pIndex + MIN_NUMPOINTS > points.length){
                    segmentInProgress = false;
                    break;
                }
                initNewSegment();
                addPoint(points[pIndex]);
            }
        }
        // finish last segment if necessary
        if(segmentInProgress){
            addSegment(segments);
        }
        // update segments variable
        segmentLock.lock();
        segmentList.clear();
        for(double[] p : segments){
            segmentList.addLast(p);
        }
        segmentLock.unlock();
        return segments;
    }
    
    
    
    /**
     * This function can be used to get a snapshot of the recently computed segments,
     * taken under the segment lock.
     * @return double arr [sx, sy, ex, ey] segments coming from the last
     * computation/refinement in mm.
     */
    public double[][] getStoredSegments(){
        double segments[][];
        segmentLock.lock(); // the list is sized and copied under the same lock
        segments = new double[segmentList.size()][4]; //S[][0] = x von Segmentpunkt 1
        int count=0;
        for (double[] s : segmentList){
            segments[count][0] = s[0];
            segments[count][1] = s[1];
            segments[count][2] = s[2];
            segments[count][3] = s[3];
            ++count;
        }
        segmentLock.unlock();
        return segments;
    }

	public float[][] getStoredSegmentsF(float scale){
		segmentLock.lock();
		if(segmentList==null)
				System.out.println("LIST IS NULL!");
        float segments[][];
        segments = new float[segmentList.size()][4]; //S[][0] = x von Segmentpunkt 1
        int count=0;
        for (double[] s : segmentList){
            // The cast happens before the multiplication, so the scaling is done in float.
            segments[count][0] = (float)s[0]*scale;
            segments[count][1] = (float)s[1]*scale;
            segments[count][2] = (float)s[2]*scale;
            segments[count][3] = (float)s[3]*scale;
            ++count;
        }
        segmentLock.unlock();
        return segments;
    }
	
    /**
     * initializes the class (clearing old data) to look for a new segment
     * see Gutmann 1998 for details
     */
    private void initNewSegment(){
        
        // initialize all values for the new line fit
        P = new double[2][2]; 
        ms = new double[2];     
        center = new double[2]; 
        temporalPointList.clear();
 
    } 
    
    
    /**
     * computes the squared distance of two points given their coordinates
     * and compares it to MAX_POINTDISTSQUARED
     * @param p1 first point as double arr [x, y] in mm
     * @param p2 second point as double arr [x, y] in mm
     * @return true iff p1's squared distance to p2 <= MAX_POINTDISTSQUARED
     */
    private boolean isPointDistanceOK(double[] p1, double[] p2){
        double dx = p1[0]-p2[0];
        double dy = p1[1]-p2[1];
        double squaredPointDist = dx*dx+dy*dy;
        return (squaredPointDist <= MAX_POINTDISTSQUARED);
    }
    
    
    /**
     * Adds a point to the current temporal point list (and updates P, center, ms, and
     * the current direction), gives feedback if it still seems to fit in the same 
     * line segment (according to MAX_MSE)
     * 
     * @param point [x, y] in mm that needs to be added
     * @return true iff added properly. false in case of MSE exceeding MAX_MSE
     * or laser points that are too far away
     */
    private boolean addPoint(double[] point){
        // check distance of new point to last point
        if(temporalPointList.size() > 0 
                && !isPointDistanceOK(point, temporalPointList.getLast())){
            return false;
        }
        temporalPointList.addLast(point);
        int numberOfPoints = temporalPointList.size();
        
        // remember old variables in case the new point shouldn't be added to the line
        double[] msOld = {ms[0], ms[1]}; // x=0, y=1
        double[] centerOld = {center[0], center[1]}; // x=0, y=1
        double[][] POld = {{P[0][0], P[0][1]}, {P[1][0], P[1][1]}}; // xx=0:0, xy=0:1, yy=1:1
        double[][] KOld = {{K[0][0], K[0][1]}, {K[1][0], K[1][1]}};
        double[] directionOld = {direction[0], direction[1]};
            
        // update the variables ms, center, P with the new point
        ms[0] += point[0];
        ms[1] += point[1];
        center[0] = ms[0]/numberOfPoints;
        center[1] = ms[1]/numberOfPoints;
        P[0][0] += point[0]*point[0];
        P[0][1] += point[0]*point[1];
        P[1][0] = P[0][1];
        P[1][1] += point[1]*point[1];
        
        // compute new variables
        fitLine();
        double mse=0.0;
        // Below MIN_NUMPOINTS, mse stays 0, so any point passing the distance check is accepted.
        if(numberOfPoints >= MIN_NUMPOINTS)
            mse = computeMSE();

        // compute if the distance is low enough (MSE small enough)
        boolean closeEnough = (mse <= MAX_MSE);
        // if the point should not be added, set old values for the next iteration
        if(!closeEnough){ 
            // Restoring the old arrays instead of subtracting the point avoids rounding drift in
            // the sums.
            P = POld;
            center = centerOld;
            ms = msOld;
            temporalPointList.removeLast();
            K = KOld;
            direction = directionOld;
        }
        
        return closeEnough;
        
    }
    
    /**
     * Computes the minimum of the orthogonal distance MSE (1-4) using lagrange for the
     * current line segment. Updates the variables K and direction for the MSE
     * computation (1-3) in Gutmann 1998
     */
    private void fitLine(){
        int numberOfPoints = temporalPointList.size();
        // Expanded form of sum (x-cx)². With n=numberOfPoints, it equals Pxx - 2*cx*msx + n*cx².
        // The other entries follow the same pattern.
        K[0][0] = P[0][0]-2*center[0]*ms[0]+numberOfPoints*center[0]*center[0];
        K[0][1] = P[0][1]-center[1]*ms[0]-center[0]*ms[1]+numberOfPoints*center[0]*center[1];
        K[1][0] = K[0][1];
        K[1][1] = P[1][1]-2*center[1]*ms[1]+numberOfPoints*center[1]*center[1];
           
        // get eigenvalues and eigenvectors
        double[] V = getEigenValues2D(K); 
        // The eigenvector of the largest eigenvalue is the direction of greatest spread, i.e. the
        // line direction.
        direction = getEigenVector2D(K, Math.max(V[0],V[1])); // can have 0,0 --> dividing by zero
    }
    
    /**
     * computes the orthogonal distance  MSE (see Gutmann 1998)
	 * @return mean squared error over all segment points so far
     */
    private double computeMSE(){
        int numberOfPoints = temporalPointList.size();
        double mse;
        // Uses the same expanded sums projected onto the line normal. It assumes direction has
        // unit length; with direction (0,0) the MSE is 0.
        double c1 = direction[0]*direction[0]*
                (numberOfPoints*center[1]*center[1]-2*center[1]*ms[1]+P[1][1]);
        double c2 = -2*direction[0]*direction[1]*
                (numberOfPoints*center[0]*center[1]-center[0]*ms[1]-center[1]*ms[0]+P[0][1]);
        double c3 = direction[1]*direction[1]*
                (numberOfPoints*center[0]*center[0]-2*center[0]*ms[0]+P[0][0]);
        mse = (c1+c2+c3)/numberOfPoints;
        return mse;
         
    }
    
    /**
     * The truncation of the segment line is done by projecting the first and
     * last point (relative to the center) onto the fitted line (normalized direction)
     * @return resSegment: [sx, sy, ex, ey] in mm
     */
    private double[] truncateLineToSegment(){
        if(center == null)
            return null;
        double[] lfc = new double[2]; //vector between first point and center
        double[] firstPoint = temporalPointList.getFirst();
        lfc[0] = firstPoint[0]-center[0];
        lfc[1] = firstPoint[1]-center[1];
        double dr =0;
     	
        // Signed distance along the unit direction from center to the foot of the first point's
        // perpendicular.
        dr = lfc[0]*direction[0]+lfc[1]*direction[1]; // projection
      	
        double[] start = new double[2]; //start point of the segment
        start[0] = direction[0]*dr + center[0];
        start[1] = direction[1]*dr + center[1];
     
        double[] llc = new double[2]; //vector between last point and center
        double[] lastPoint = temporalPointList.getLast();
        llc[0] = lastPoint[0]-center[0];        
        llc[1] = lastPoint[1]-center[1];
        dr = llc[0]*direction[0]+llc[1]*direction[1];
        
        double[] end = new double[2];   //end point of the segment
        end[0] = direction[0]*dr + center[0];
        end[1] = direction[1]*dr + center[1];

        double resSegment[] = new double[4];
        resSegment[0] = start[0];
        resSegment[1] = start[1];
        resSegment[2] = end[0];
        resSegment[3] = end[1];
        
        return resSegment;
   }
     

    /**
     * computes the geometric length of a 6D segment (3D coordinates of two points) 
     * given as double parameter
     * @param s 6D segment
     * @return length in mm
     */
    private double getSegmentLength(double[] s){
        return Math.sqrt((s[0]-s[3])*(s[0]-s[3])+(s[1]-s[4])*(s[1]-s[4])
                +(s[2]-s[5])*(s[2]-s[5]));
    }

    /**
     * compute both Eigenvalues of a 2 by 2 matrix K closed form
     * @param K 2*2 matrix
     * @return double array of the two eigen values
     */
    private double[] getEigenValues2D(double[][] K){
        double a, b, c, d;
        double D1;
        a = K[0][0]; b = K[0][1];
        c = K[1][0]; d = K[1][1];
        double[] eigval = new double[2];
        // For symmetric K (b = c) the radicand 4b² + (a-d)² is never negative. K = [[4,0],[0,1]]
        // gives D1 = 1.5 and eigenvalues 4 and 1.
        D1 = Math.sqrt(4*b*c+(a-d)*(a-d))/2;
        eigval[0] = (a+d)/2+D1;
        eigval[1] = (a+d)/2-D1;
        return eigval;
    }

    /**
     * computes a normalized eigenvector of a 2 by 2 matrix for a given eigenvalue
     * @param K 2*2 matrix
     * @param alpha some eigenvalue (e.g. largest eigenvalue V = max(V[0], V[1]))
     * @return corresponding eigenvector to alpha, or (0, 0) if it can't be computed
     */
    private double[] getEigenVector2D(double[][] K, double alpha){
        final double EPSILON = 1e-10;
        // For K = [[4,0],[0,1]] and alpha 4: p = 0 and q = -3, giving (1, 0) after normalizing.
        double p = K[0][0]-alpha-K[1][0];
        double q = K[1][1]-alpha-K[0][1];
        double[] eigvec = new double[2];
        // prevent division by zero
        if(Math.abs(p) < EPSILON && Math.abs(q) < EPSILON){
            return eigvec;
        }
        // Dividing by the larger of p and q keeps the ratio's magnitude at most 1.
        if (Math.abs(p) < Math.abs(q)){
            eigvec[0] = 1;
            eigvec[1] = p/q;
        }
        else{
            eigvec[0] = q/p;
            eigvec[1] = 1;
        }
        // normalize the vector to the unit vector
        double norm = Math.sqrt(eigvec[0]*eigvec[0]+eigvec[1]*eigvec[1]);
        eigvec[0] /= norm;
        eigvec[1] /= norm;
        return eigvec;
   }
 
    /**
     * completes the last segment from Gutmann 1998 and adds it (if appropriate)
     * to the given list of segments.
     * @param segments where the segment should be added
     */
    private void addSegment(LinkedList<double[]> segments){
        // Segments with fewer than MIN_NUMPOINTS points are dropped silently.
        if(temporalPointList.size() >= MIN_NUMPOINTS){
            fitLine();
            double[] segment = truncateLineToSegment(); // project the limited segment
            segments.addLast(segment);
        }    
    }
 
    /**
     * Draws the stored line segments into the laser panel.
     * @param g graphics to paint in
     * @param scale to adjust from mm to pixels
     * @param size of in pixels
     */
    @Override
    public void paintIntoLaserPanel(Graphics g, double scale, int size) {
        // draw the segments as computed by LineCreator
        segmentLock.lock();
        // A clone is taken under the lock so that drawing happens without holding it.
        LinkedList<double[]> temp = (LinkedList<double[]>) segmentList.clone();
        segmentLock.unlock();
        g.setColor(Color.orange);
        for(double[] s : temp){
            // x=dist (0 is front-most) and y=right/left distance (0 is center)
            int sx = (int)-Math.round(s[1]*scale)+size/2;
            int sy = -(int)Math.round(s[0]*scale)+size*2/3;
            int ex = (int)-Math.round(s[3]*scale)+size/2;
            int ey = -(int)Math.round(s[2]*scale)+size*2/3;
            g.drawLine(sx, sy, ex, ey);
        }
        
    }
}

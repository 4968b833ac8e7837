package galdavio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JFrame;
import javax.swing.JPanel;

	/**
 * Class: Abstract2DLaser<p>
 * Is inherited by every laser class.<br>
 * Laser operation mode: single (measurement triggered manually),
 *		threaded (pulls measurements as fast as possible),
 * 		continuous (laser measurements are triggered by laser scanner)....... <p> 
 *
 * 
 */
abstract public class Abstract2DLaser {


	/** Laser works in single mode: each measurement has to by triggered
	 *  by calling either {@link #readCartesian(boolean)}, 
	 *  {@link #readPolar(boolean)} or {@link #getRawData()} with 
	 *  parameter <code>readnew</code> = true.     */
	public final static int MODESINGLE = 1;
	/** Laser works independent from robot core, using its own thread
	 * to take measurements constantly as fast as possible.
	 */
	public final static int MODETHREADED = 2;
	/** Laser measurements are triggered by laser scanner
	 *
	 */
	public final static int MODECONTINUOUS = 3;
	

	int operationMode;

	/**the laser scanner's  [leftmost, rightmost, resolution, minRange, maxRange], 
	 * which can be queried by {@link #getFieldOfView()} and  {@link #getViewFields()}. 
	 * It can be reduced to a user-defined {@link #virtualFieldOfView}.
	 * <p>
	 * Data is delivered always with the highest resolution the laser scanner can provide. 
	 * An inherited laser class must convert this to a lower resolution and print 
	 * a warning if necessary.  
	 */
	double[] physicalFieldOfView;




	/** the user defined field of view within the {@link #physicalFieldOfView physical field of view}. 
	 * <p>
	 * Reducing the segment ranges results in less data being delivered, although
	 * everything is always read from the laser scanner with resolution 
	 * {@link #physicalFieldOfView}[2]. 
	 * <p>
	 * Cutting and reducing the resolution is done after executing {@link #getRawData()}, by
	 * {@link #extractFieldOfView(double[])}.
	 */
	double[] virtualFieldOfView;


	
	/** Describes by how much the resolution is reduced.
	 * <p> 
	 * == 1 if the resolution of the laser scanner is full (1deg, ...), 
	 * == 2 if it is 2deg, == 4 if 4deg and so on. */ 
	private int resolutionMultiplier;
	
	
	
	/** Locks the incoming laser data from changing during this 
	 * robot-program's reading and computation processes. 
	 */
	ReentrantLock dataLock;
	/** Stores the last incoming polar laser data. 
	 */
	double[] rangeData;
	
	
	/** Stores the last incoming cartesian laser data. */
	double[][] cartData;
	/** Is true if {@link #rangeData}[] has been converted to {@link #cartData}[],
	 * to avoid multiple conversions within a single program cycle. */
	boolean cartDataValid = false;

	/** The laser thread responsible for regular pulling of measurements. */
	LaserThread laserThread = null;
	
	/** A helper class for intelligent segmentation of the data. */
	LineCreator lineCreator;

	/** Indicates if the segments generated with the methods 
	 * {@link #getSegments()} or {@link #getSegmentsF(float)} 
	 * are up-to-date (<code>true</code>) or have to be re-generated 
	 * (<code>false</code>).
	 */
	protected boolean segmentListValid = false;




	LaserPanel laserPanel;
	ReentrantLock paintLock;
	LinkedList<LaserPainter> laserPainters;



	/**
	 * Constructor called by inheriting classes.
	 * @param operationMode
	 * @param SLEEPYTIME
	 */
	public Abstract2DLaser(int operationMode, long SLEEPYTIME) {
		// set operationMode
		this.operationMode = operationMode;


		// initialize data structures:
		// range-data is set up when field of view information arrives, see below,
		// get locks for dataLock:
		dataLock = new ReentrantLock();
		// lock for adding items to LaserPainters, used to draw graphics
		// points etc. to the LaserPanel:
		paintLock = new ReentrantLock();
		// drawables to LaserPanel:
		laserPainters = new LinkedList<LaserPainter>();

		// physicalFieldOfView and virtualFieldOfView: initialize these arrays
		physicalFieldOfView = new double[5]; 
		// This stays null until initVirtualFieldOfView() is called; getFieldOfView() returns null
		// until then.
		virtualFieldOfView = null;

		
		// segmentation (line fitting) utility class
		lineCreator = new LineCreator(
				100,       //max mean squared distance of a segment's points to its line, in mm²
				5,         //minimum number of points per segment
				100,       //max distance between neighbouring points of a segment, in mm
				this);     //the laser scanner delivering input data


		if (operationMode == MODETHREADED) {
			// The thread is only created here; nothing in this class starts it.
			laserThread = new LaserThread(SLEEPYTIME);
		}

	}



	/**
	 * Every inheriting laser scanner must set the fields 
	 * leftmost, rightmost, resolution, minRangeCutoff, maxRangeCutoff.
	 * Calling this routine sets up the virtual segment with which laser data
	 * is requested, simply identical to the physical segment. Of course 
	 * the user can then change or reset it by calling {@link #setFieldOfView(double, double, double, double, double)}.
	 */
	void initVirtualFieldOfView() { 
		// This must run after the subclass has filled physicalFieldOfView. Stored scans are
		// discarded because their length may not match the reset field.
		virtualFieldOfView = new double[5];
		virtualFieldOfView[0] = physicalFieldOfView[0];
		virtualFieldOfView[1] = physicalFieldOfView[1];
		virtualFieldOfView[2] = physicalFieldOfView[2];
		virtualFieldOfView[3] = physicalFieldOfView[3];
		virtualFieldOfView[4] = physicalFieldOfView[4];
		resolutionMultiplier = 1; 
		rangeData = null;
		cartData = null;
		cartDataValid = false;
	}

	
	/**
	 * Adds a LaserPainter, which will be called when the scanner-panel is painted.
	 * @param lp
	 */
	public void addLaserPainter(LaserPainter lp) {
		// paintLock keeps the list from changing while paintComponent iterates over it.
		paintLock.lock();
		laserPainters.addLast(lp);
		paintLock.unlock();
	}




	/** Opens a window and displays measured laser scanner points on it.
	 */
	public void displayOn() {
		JFrame frame;
		frame = new JFrame();

		laserPanel = new LaserPanel();


		// Closing the window only hides it. Each call opens a new frame and replaces laserPanel.
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.getContentPane().add(laserPanel);
		frame.pack();
		frame.setVisible(true);
		frame.setFocusable(false);

	}

	
	
	
	
	
	/** Repaints the laser panel, if it is displayed.
	 */
	public void updatePanel() {
		if (laserPanel != null) {
			laserPanel.repaint();
		}
	}




	/**
	 * Called by user. The user may chose to see only a section of the laser
	 * scanner field of view ("virtual field of view") or reduce the resolution. 
	 * 
	 * 
	 * @param start
	 * @param end
	 * @param resolution
	 * @param rangeStart
	 * @param rangeEnd
	 * @return true if the call was successful, false if virtualFieldOfView was set to physicalFieldOfView. 
	 */
	public boolean setFieldOfView ( double start, double end, double resolution, 
			double rangeStart, double rangeEnd ) {
		boolean ok = true;

		// The new field is filled aside and swapped in under dataLock with its multiplier, so the
		// laser thread never sees a half-set field.
		double[] fieldOfView = new double[5];

		// check for invalid parameters
		// calc effective resolution factor (1, 2, 4,...):
		double resScale = resolution/physicalFieldOfView[2];
		// The requested resolution must be a whole multiple of the physical step, within 0.001.
		// Example: physical 0.5 deg and a request of 1.0 give resScale 2 and a multiplier of 2;
		// 0.75 gives 1.5 and 0.25 gives 0.5, and both are rejected.
		boolean resScaleIsInteger = (Math.abs(resScale - Math.round(resScale)) < 0.001);
		boolean resScaleIsGEQ1 = (resScale >= (1.0-0.001));  
		boolean resScaleOK = resScaleIsInteger && resScaleIsGEQ1;	

		if ( start < physicalFieldOfView[0] ||
				end > physicalFieldOfView[1] ||
				!resScaleOK ||
				rangeStart < physicalFieldOfView[3] ||
				rangeEnd > physicalFieldOfView[4]) {

			System.out.println("WARNING: Abstract2DLaser.setViewSegment: " +
			"segment parameters invalid. Setting virtualFieldOfView to physicalFieldOfView.");
			// The fallback rebuilds the field and clears the stored scans under dataLock, so
			// readers holding the lock see either the old state or the reset one.
			dataLock.lock();

			// fall back to the laser scanner's full field of view
			initVirtualFieldOfView();

			dataLock.unlock();
			ok = false;
		}
		else {
			// set user's field of view
			fieldOfView[0] = start;
			fieldOfView[1] = end;
			fieldOfView[2] = resolution;
			fieldOfView[3] = rangeStart;
			fieldOfView[4] = rangeEnd;

			dataLock.lock();
			virtualFieldOfView = fieldOfView;
			// determine resolution reduction here, so that extractFieldOfView()
			// does not have to compute it on every call
			resolutionMultiplier = (int)Math.round(resScale);	
			dataLock.unlock();
		}

		return ok;
	}




	/**
	 * Gives field of view(s). 
	 * To use: double[][] f=getViewFields()
	 * f[0]=laser field of view
	 * f[1]=laser field of view
	 * @return two field of views as described above. 
	 */
	public double[][] getViewFields() {
		// Both rows are copies of the physical field; the virtual field is not included.
		double[][] f = new double[2][physicalFieldOfView.length];
		System.arraycopy(physicalFieldOfView, 0, f[0], 0, physicalFieldOfView.length);
		System.arraycopy(physicalFieldOfView, 0, f[1], 0, physicalFieldOfView.length);

		return f;
	}



	/**
	 * Gives user defined field of view
	 * @return the virtual field of view
	 */
	public double[] getFieldOfView() {
		if (virtualFieldOfView == null) {
			System.out.println("Abstract2DLaser.getVirtualFieldOfView: ERROR: " +
					"virtualFieldOfView == null." );
			System.out.println("An inherited class did not perform the required " +
			"call to initVirtualFieldOfView().");
			System.out.println("Returning null.");
			return null;
		}
		else {
			// Only the angles and the resolution are returned, not the range limits.
			double[] r = {
					virtualFieldOfView[0], //leftmost
					virtualFieldOfView[1], //rightmost
					virtualFieldOfView[2]  //resolution
			};

			return r;
		}
	}






	/**
	 * In continuous mode: The last Laser Data will be received regardless of the <code>readnew</code>statement.
	 * In threaded mode: If the <code>readnew</code> statement is false it will give you the last stored Laser Data 
	 * @param readnew determines if a new measurement is asked for or not. In continuous mode this parameter has no effect.
	 * @return polar range data of the virtual field of view, or null on a laser read error.
	 * @see #readCartesian(boolean)
	 */
	public double[] readPolar(boolean readnew) {

		// Continuous mode always returns the stored scan, and threaded mode does so unless a new
		// reading is asked for. Single mode always measures.
		boolean justCopy = (operationMode == MODECONTINUOUS ||
				( operationMode == MODETHREADED && !readnew));

		// With no stored scan there is nothing to copy, so a measurement is taken in every mode.
		if (rangeData == null) {justCopy = false;}

		if (justCopy) {
			dataLock.lock();
			double[] polarCopy = new double[rangeData.length];
			System.arraycopy(rangeData, 0, polarCopy, 0, polarCopy.length);
			dataLock.unlock();
			return polarCopy;
		}
		else {
			// A full scan over the physical field must have (rightmost - leftmost)/resolution + 1
			// readings, e.g. -90..90 at 0.5 deg gives 361. Any other length is a read error, and
			// rangeData keeps its previous contents.
			double[] raw = getRawData();

			// set raw range data and reduce if necessary
			if ( Math.abs(raw.length - 
					((physicalFieldOfView[1] - physicalFieldOfView[0])/
							physicalFieldOfView[2] + 1)) > 0.001) {
				System.out.println("Abstract2DLaser.readPolar: "+
				"ERROR. Inconsistent measurement length. Laser read error.");
				return null;
			}
			else {
				dataLock.lock();
				rangeData = extractFieldOfView(raw);
				double[] polarCopy = new double[rangeData.length];
				System.arraycopy(rangeData, 0, polarCopy, 0, polarCopy.length);
				cartDataValid = false;

				dataLock.unlock();
				return polarCopy;
			}
		}
	}
	/**
	 * Returns the laser scan in cartesian coordinates. 
	 * @param readnew determines if a new measurement is asked for or not. In continuous mode this parameter has no effect.
	 * @return a copy of the cartesian laser scan
	 * @see #readPolar(boolean)
	 */
	public double[][] readCartesian(boolean readnew) {
		boolean justCopy = (operationMode == MODECONTINUOUS ||
				( operationMode == MODETHREADED && !readnew));

		if (rangeData == null) {justCopy = false;}
		
		if (justCopy) {
			// Conversion happens once per stored scan; later calls only copy.
			if (!cartDataValid) {
				dataLock.lock();
				cartData = polarToCartesian(rangeData);
				cartDataValid = true;
				// Any new cartData makes the stored segments stale.
				segmentListValid = false;
				dataLock.unlock();
			}
		}
		else {
			// dataLock is reentrant, so readPolar() can take it again inside this block. On a
			// length error readPolar() leaves rangeData as it was, and the previous scan is
			// converted again; before any scan, an empty one is.
			dataLock.lock();
			readPolar(true);
			cartData = polarToCartesian(rangeData != null ? rangeData : new double[0]); 
			cartDataValid = true;
			segmentListValid = false;	
			dataLock.unlock();
		}
		
		
		// copy result
		// Callers get a copy, so later scans cannot change the returned array.
		dataLock.lock();
		double[][] cartCopy = new double[cartData.length][2];
		for (int i=0; i<cartData.length; i++) {
			cartCopy[i][0] = cartData[i][0];
			cartCopy[i][1] = cartData[i][1];
		}
		dataLock.unlock();
		
		return cartCopy; 
	}




	
	
	
	/**
	 * Called within method {@link #readPolar(boolean)}. If the physical field-of-view equals the virtual field-of-view,
	 * this method simply returns the argument array. Otherwise it is cut and reduced in resolution,
	 * if necessary as well. 
	 * <p>
	 * Note: In {@link #dataLock} locked environment! 
	 */
	private double[] extractFieldOfView(double[] raw) {
		// Only the angles and the resolution are compared; the range limits [3] and [4] play no
		// part here. When they match, raw itself is returned, so rangeData holds the very array
		// getRawData() delivered.
		if ((physicalFieldOfView[0] == virtualFieldOfView[0]) &&
				(physicalFieldOfView[1] == virtualFieldOfView[1]) &&
				(physicalFieldOfView[2] == virtualFieldOfView[2]) ) {
			return raw;
		}

		int startIndex = (int) Math.round(
				(virtualFieldOfView[0] 
				 				      -physicalFieldOfView[0]) /
				 				      physicalFieldOfView[2]);

		int endIndex = (int) Math.round(
				(virtualFieldOfView[1] 
				 				      -physicalFieldOfView[0]) /
				 				      physicalFieldOfView[2]);
		
		// One reading is kept every resolutionMultiplier raw readings. Example:
		// physical -90..90 at 1 deg and virtual -45..45 at 2 deg give startIndex 45, endIndex 135
		// and (90/2)+1 = 46 slots, for indices 45, 47, ..., 135.
		int arrayLength = ((endIndex - startIndex) / resolutionMultiplier) + 1;
		
		double[] extracted = new double[arrayLength];
		
		// copy the data, taking care to reduce the resolution
		int outIndex = 0;
		for (int i=startIndex; i<=endIndex; i+=resolutionMultiplier) {
			extracted[outIndex++] = raw[i]; 
		}
		
		return extracted;
	}
	
	
	
	

	/**
	 * Converts an array of measurements from polar coordinates, starting at the 
	 * angle {@link #virtualFieldOfView}[0] and advancing by its resolution, 
	 * to cartesian coordinates using these transformations:
	 * <pre>
	 * x=radius*cos(degree)
	 * y=radius*sin(degree)
	 * </pre>
	 * @param rangeData an array of laser ranges
	 * @return the cartesian laser scan
	 */
	double[][] polarToCartesian(double[] rangeData) {
		double[][] xy = new double[rangeData.length][2];

		// Angles start at the virtual leftmost angle and advance by the virtual resolution,
		// converted from degrees to radians.
		double angle = virtualFieldOfView[0]*Math.PI/180.0;
		double step = virtualFieldOfView[2]*Math.PI/180.0;  

		for (int i=0; i<rangeData.length; i++) {
			xy[i][0] = rangeData[i]*Math.cos(angle);
			xy[i][1] = rangeData[i]*Math.sin(angle);
			angle += step;
		}

		return xy;
	}




	/**
	* Returns the segments created from the cartesian laser data, re-creating 
	* them if they are not up-to-date.
	*
	* @return array in the form {{x1,y1,x2,y2},{x1,y1,x2,y2},...}.
	*/
	public double[][] getSegments() {
		// When the segments are current, they are read without dataLock.
		double[][] segments;
		if (segmentListValid) {
			segments = lineCreator.getStoredSegments();
		}
		else {
			dataLock.lock();
			lineCreator.createSegments(cartData);
			dataLock.unlock();
			segments = lineCreator.getStoredSegments();
		}

		return segments;
	}


	public float[][] getSegmentsF(float scale) {
	// Unlike getSegments(), this holds the lock while the stored segments are read as well.
	dataLock.lock();
	float[][] segments; 
	if (segmentListValid) {
		segments = lineCreator.getStoredSegmentsF(scale);
	}
	else {
		lineCreator.createSegments(cartData);
		segments = lineCreator.getStoredSegmentsF(scale);
	}
	dataLock.unlock();
	
	return segments; 
}

	
	
	/**
	 * For convenience: convert segments read in as float[]-format into 
	 * double arrays and then call {@link #segmentIntersection(double[], double[])}.
	 */
	double[] segmentIntersection(float[] seg1, float[] seg2) {
		// Float coordinates are widened to double, and only the first four entries are read.
		double[] s1 = {seg1[0], seg1[1], seg1[2], seg1[3]};
		double[] s2 = {seg2[0], seg2[1], seg2[2], seg2[3]};
		return segmentIntersection(s1, s2);
	}





	/**
	 * Returns an intersection point of two segments in vectorial representation.
	 * The segments are defined by their coordinates (x1,y1,x2,y2). 
	 * @param seg1 Segment 1 (x1,y1,x2,y2), which defines the translation vector for computation.
	 * @param seg2 Segment 2 (x1,y1,x2,y2).
	 * @return Intersection point (x,y), or (infinity, infinity) if segments do not intersect
	 */
	double[] segmentIntersection(double[] seg1, double[] seg2) {	
		double[] intersection = new double[2];

		double v1x = seg1[2]-seg1[0];
		double v1y = seg1[3]-seg1[1];
		double v2x = seg2[2]-seg2[0];
		double v2y = seg2[3]-seg2[1];
		double s1x = seg1[0];
		double s1y = seg1[1];
		double s2x = seg2[0];
		double s2y = seg2[1];


		// Check for collinearity
		if ( Math.abs(v1x*v2y - v1y*v2x) < 0.0000000001 ) {
			// A near-zero cross product of the direction vectors means the segments are parallel
			// or collinear, so there is no single point.
			intersection[0] =  Double.POSITIVE_INFINITY;
			intersection[1] =  Double.POSITIVE_INFINITY;
			return intersection;
		}
		
		double lambda1;
		double lambda2;

		// To reduce rounding errors in further computation:
		if ( Math.abs(v1x) > Math.abs(v1y)) {
			// The code divides by the larger direction component of seg1. This keeps v1y/v1x or
			// v1x/v1y at most 1 in size and never divides by a near-zero component.
			lambda2 = (s2y - s1y - (v1y/v1x) * (s2x-s1x)) / ((v2x*v1y/v1x) - v2y);
			lambda1 = (s2x-s1x + lambda2*v2x) / v1x;
		}
		else {
			lambda2 = (s2x - s1x - (v1x/v1y) * (s2y-s1y)) / ((v2y*v1x/v1y) - v2x);
			lambda1 = (s2y-s1y + lambda2*v2y) / v1y;
		}

		// Check if segments intersect at all:
		if ( (lambda1 < 0.0) || (lambda1 > 1.0) ||
				(lambda2 < 0.0) || (lambda2 > 1.0) ) {
			// lambda1 and lambda2 are positions along seg1 and seg2, 0 at the first point and 1 at
			// the second. Outside [0,1] the lines cross beyond a segment end. Endpoints count as
			// hits.
			intersection[0] =  Double.POSITIVE_INFINITY;
			intersection[1] =  Double.POSITIVE_INFINITY;
			return intersection;
		}

		// The point is built from seg2 and lambda2.
		intersection[0] = s2x + lambda2*v2x;
		intersection[1] = s2y + lambda2*v2y;

		return intersection; 
	}









	/**
	 * To be implemented in the concrete laser classes.
	 * Method must return the *complete* measurement vector over the 
	 * physical field of view. 
	 */
	abstract double[] getRawData();





	
	
	
	
	


	/**
	 * Pull laser scanner measurements regularly.
	 */
	class LaserThread extends Thread {

		private long SLEEPYTIME; 


		/**
		 * @param sleepytime sleepTime, in [ms]
		 */
		LaserThread(long sleepytime) {
			SLEEPYTIME = sleepytime;		
		}


		public void run() {
			// This is double division, so a SLEEPYTIME of 0 prints Infinity rather than throwing.
			System.out.println("Laser Thread started with " + 
					1000.0/SLEEPYTIME +
			"Hz");

			while (true) {

				long startTime = System.currentTimeMillis();

				
				readCartesian(true);
				getSegments();

				updatePanel();
				
				long currentTime = System.currentTimeMillis();

				// At least 1 ms is slept even when a cycle overran SLEEPYTIME. Example: SLEEPYTIME
				// 100 and a 30 ms cycle give a 70 ms sleep.
				long pauseTime = Math.max(1, SLEEPYTIME - (currentTime - startTime));

				// An interrupt only shortens the current sleep; the loop never ends.
				try {Thread.sleep(pauseTime);} catch (InterruptedException ex) {}

			}
		}
	}
	
	
	
	
	class LaserPanel extends JPanel {

		private double scale = 1.0/45; 

		public LaserPanel() {
			// set up sizing of canvas
			setPreferredSize(new Dimension(400,400));
		}


		public void paintComponent(Graphics g) {

			int sizeX=getSize().width;
			int sizeY=getSize().height;

			int centerX=sizeX/2;
			int centerY=(sizeX*2)/3;

			g.setColor(Color.black);
			g.fillRect(0, 0, sizeX, sizeY);

			g.setColor(Color.green);

			if (lineCreator != null) {
				g.setColor(new Color(0,100,0));
			}

			dataLock.lock();

			
			int x = 0;
			int y = 0;
			if (cartData != null) {
				for (int i=0; i<cartData.length; i++) {
					// Laser x, pointing forward, is drawn upward, and laser y is drawn to the
					// left. Both are scaled to pixels around (centerX, centerY).
					x = (int)Math.round(-cartData[i][1]*scale) + centerX;
					y = -(int)Math.round(cartData[i][0]*scale) + centerY;
					
					// Lines from the first and last points to the centre outline the scanned
					// sector. Points in between are drawn as single pixels.
					if (i == 0) {
						g.drawLine(x, y, centerX, centerY);
					}
					else {
						g.drawLine(x, y, x, y);
					}
				}
				g.drawLine(x,y,centerX,centerY);
			}

			dataLock.unlock();

			// laser coord-system
			g.setColor(Color.white);
			g.drawOval(centerX-5, centerY-5, 10, 10);
			g.drawLine(centerX, sizeY, centerX, 0);
			g.drawLine(0, centerY, sizeX, centerY);


			// LaserPainters
			paintLock.lock();
			// Exceptions from one painter are dropped, so the rest still paint and paintLock is
			// always released.
			for (LaserPainter lp: laserPainters) {
				try {	
					lp.paintIntoLaserPanel(g, scale, sizeX);
				}
				catch (Exception e) {}
			}
			paintLock.unlock();

		}
	}














}

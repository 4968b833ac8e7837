/*
 * Connects to the laser scanner, prints one scan as tab-separated x and y values, then turns on
 * its display.
 */
package galdavio;

public class LaserTest {
	
	public static void main(String args[]) {
		LMS100 lms;
		try {
			lms = new LMS100("169.254.107.92",Abstract2DLaser.MODETHREADED,33);
			double c[][] = lms.readCartesian(true);
			for(int i=0;i<c.length;++i) {
				System.out.println(c[i][0]+"\t"+c[i][1]);
			}
			lms.displayOn();
		} catch (Exception e) {
			// Any exception from connecting, reading or displaying lands here, so every failure
			// prints this same message.
			System.out.println("NO LASER");
		}
		
	}

}

package galdavio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FileHandling {

	/**
	* Reads in a map file of MATLAB file format like follows:
	* x01        y01        x02        y02 <newline>
	* x11        y11        x12        y12 <newline>
	*
	* ...and in general:
	* xi1        yi1        xi2        yi2 <newline>
	*
	* i=0, ..., n-1. @param filename name of map-file to be read in.
	* @return an array of map segments in the format:<br>
	* {{x01, y01, x02, y02},{x11, y11, x12, y12}, ..., {xi1, yi1, xi2, yi2}, ...}
	*/
	public static float[][] readMapFileF(String filename) {
		ArrayList<float[]> segmentList = new ArrayList<float[]>(1000);
		float[][] map = null;
		float[][] template = new float[0][];
		try (FileReader fr=new FileReader(filename)) { // closed on success and on an aborted read
			BufferedReader br=new BufferedReader(fr);
			
			String s;
			while ((s = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(s);
				float[] seg = new float[4];
				int count = 0;
				while (st.hasMoreTokens()) {
					// A fifth token on a line aborts the whole read.
					if (count > 3) throw new Exception();
					seg[count] = Float.parseFloat(st.nextToken());
					count++;
				}
				// Fewer than four numbers, an empty line included, also aborts the read. The
				// caller then gets null, never a partial map.
				if (count != 4) throw new Exception();
				segmentList.add(seg);
			}
			
			// An empty file gives an empty map.
			map = segmentList.toArray(template);	
		}
		catch (Exception ex) {
			System.out.println("Could not read map-file '" + filename + "'");
			map = null;
		}
		
		return map;
	}
	
	
}

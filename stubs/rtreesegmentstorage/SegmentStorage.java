package rtreesegmentstorage;

import java.util.ArrayList;
import java.util.LinkedList;

import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Line;

/**
 * Stand-in for the rtreesegmentstorage library's SegmentStorage: keeps segments under an index
 * and hands the search for segments crossing a line on to the com.github.davidmoten rtree package.
 * The index of a removed segment is used again for the next one added.
 */
public class SegmentStorage {
    private ArrayList<Segment> segments = new ArrayList<Segment>();
    private LinkedList<Integer> freeIndices = new LinkedList<Integer>();
    private RTree<Integer, Line> tree = RTree.create();

    public void addSegments(Segment[] segs) {
        for (Segment s : segs) {
            int index;
            if (freeIndices.isEmpty()) {
                index = segments.size();
                segments.add(s);
            } else {
                index = freeIndices.removeFirst();
                segments.set(index, s);
            }
            tree = tree.add(index, line(s.data));
        }
    }

    public void addSegments(float[][] rows, float stdX, float stdY) {
        Segment[] segs = new Segment[rows.length];
        for (int i = 0; i < rows.length; i++) {
            segs[i] = new Segment(rows[i], stdX, stdY);
        }
        addSegments(segs);
    }

    public void removeSegment(Segment s) {
        int index = segments.indexOf(s);
        if (index < 0) return;
        tree = tree.delete(index, line(s.data));
        segments.set(index, null);
        freeIndices.add(index);
    }

    /**
     * @return the indices of the stored segments that the line {x1, y1, x2, y2} crosses, null when none
     */
    public int[] intersect(float[] line) {
        ArrayList<Integer> found = new ArrayList<Integer>();
        for (Entry<Integer, Line> e : tree.search(line(line)).toBlocking().toIterable()) {
            found.add(e.value());
        }
        if (found.isEmpty()) return null;
        int[] indices = new int[found.size()];
        for (int i = 0; i < indices.length; i++) indices[i] = found.get(i);
        return indices;
    }

    public Segment getSegment(int index) {
        return segments.get(index);
    }

    public float[][] getAllSegmentData() {
        ArrayList<float[]> data = new ArrayList<float[]>();
        for (Segment s : segments) {
            if (s != null) data.add(s.data);
        }
        return data.toArray(new float[data.size()][]);
    }

    private static Line line(float[] d) {
        return Geometries.line(d[0], d[1], d[2], d[3]);
    }
}

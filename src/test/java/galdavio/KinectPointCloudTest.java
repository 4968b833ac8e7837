package galdavio;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.KinectServer;

/** KinectPointCloud's rules: floor and height filter, nearest in the floor plane, object width. */
public class KinectPointCloudTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsTheObjectNearestInTheFloorPlane() throws Exception {
        File cloud = tmp.newFile("cloud.txt");
        Files.writeString(cloud.toPath(), String.join("\n",
                "300 0 5",      // floor
                "400 0 700",    // a table edge, out of the gripper's reach
                "600 0 240",    // a tall object: 600 mm away in the floor plane (646 mm in space)
                "640 0 100",    //   and its other point
                "0 630 25",     // a low object: 630 mm away in the floor plane, nearer in space
                "") );
        KinectServer kinect = KinectServer.start(cloud.getPath(), tmp.newFile("channels.txt").getPath(), 8001);
        try {
            KinectPointCloud kpc = new KinectPointCloud("127.0.0.1", 8001);
            assertArrayEquals(new double[]{620, 0}, kpc.findClosestGrabbableObject(), 1e-9);
        } finally {
            kinect.stop();
        }
    }
}

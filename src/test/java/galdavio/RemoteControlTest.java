/*
 * Serves a channels file through KinectServer on port 8001 and checks that RemoteControl.readData
 * returns the first number of its first line. A second read after the file is rewritten must
 * return the new value.
 */
package galdavio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.KinectServer;

/** RemoteControl reads the first value of the Kinect server's channel 0. */
public class RemoteControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheFirstValueOfChannelZero() throws Exception {
        File ch = tmp.newFile("channels.txt");
        // The first line is channel 0; the 7, the 9 and the second line must not affect the
        // result.
        Files.writeString(ch.toPath(), "42 7 9\n5 6\n");
        KinectServer kinect = KinectServer.start(tmp.newFile("cloud.txt").getPath(), ch.getPath(), 8001);
        try {
            RemoteControl rc = new RemoteControl("127.0.0.1", 8001);
            assertEquals(42, rc.readData());
            // A rewritten file shows that each readData call fetches a fresh value, and that a
            // negative number comes through.
            Files.writeString(ch.toPath(), "-3\n5 6\n");
            assertEquals(-3, rc.readData());
        } finally {
            // Stopping in finally frees port 8001 even when an assertion fails.
            kinect.stop();
        }
    }
}

/*
 * Stands in for the client library of the Kinect server program (kinecttcpclient), which no
 * package registry serves. It is a real TCP client with the members the project calls. It talks
 * a plain text line protocol to the Kinect server stand-in (stubs/standins/KinectServer.java):
 * each call opens a connection, sends one request line and reads the reply.
 *
 *   HELLO        ->  OK <greeting>
 *   PAUSE        ->  OK <text>
 *   CHANNEL n    ->  OK v1 v2 ...          (the integers of communication channel n)
 *   CLOUD        ->  OK count, then count lines "x y z" (mm, robot frame)
 *   any failure  ->  ERR <reason>
 */
package kinecttcpclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class KinectTCPClient {

    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 5000;

    private final String host;
    private final int port;

    /** Only stores the address; every call makes its own connection. */
    public KinectTCPClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** @return true when the server answers; false (with a message on stderr) when it does not */
    public boolean sayHello() {
        return answers("HELLO");
    }

    /** Tells the Kinect to pause. @return true when the server answers, false when it does not */
    public boolean pauseKinect() {
        return answers("PAUSE");
    }

    /**
     * @return the integers of communication channel {@code channel}
     * @throws UncheckedIOException when the server can't be reached or answers with an error
     */
    public int[] readDataFromCommunactionChannel(int channel) {
        String[] v = request("CHANNEL " + channel, null).trim().split("\\s+");
        if (v.length == 1 && v[0].isEmpty()) return new int[0];
        int[] d = new int[v.length];
        for (int i = 0; i < v.length; i++) d[i] = Integer.parseInt(v[i]);
        return d;
    }

    /**
     * @return the point cloud, one row {x, y, z} per point, in mm in the robot frame
     *         (x ahead, y left, z up from the floor)
     * @throws UncheckedIOException when the server can't be reached or answers with an error
     */
    public double[][] readPointCloud() {
        List<String> lines = new ArrayList<>();
        int n = Integer.parseInt(request("CLOUD", lines).trim());
        if (lines.size() != n) {
            throw new UncheckedIOException(where() + ": cloud ended after " + lines.size()
                    + " of " + n + " points", new IOException("short reply"));
        }
        double[][] cloud = new double[n][3];
        for (int i = 0; i < n; i++) {
            String[] p = lines.get(i).trim().split("\\s+");
            for (int k = 0; k < 3; k++) cloud[i][k] = Double.parseDouble(p[k]);
        }
        return cloud;
    }

    private boolean answers(String command) {
        try {
            request(command, null);
            return true;
        } catch (UncheckedIOException e) {
            System.err.println(e.getMessage());
            return false;
        }
    }

    /**
     * Sends one request line and returns the text after "OK " of the reply's first line; the
     * lines that follow are added to {@code rest} when it is given.
     */
    private String request(String command, List<String> rest) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out.println(command);
            String reply = in.readLine();
            if (reply == null) throw new IOException("no reply to " + command);
            if (!reply.startsWith("OK")) throw new IOException(reply);
            if (rest != null) {
                for (String line = in.readLine(); line != null; line = in.readLine()) rest.add(line);
            }
            return reply.substring(2);
        } catch (IOException e) {
            throw new UncheckedIOException(where() + ": " + e.getMessage(), e);
        }
    }

    private String where() {
        return "Kinect server " + host + ":" + port;
    }
}

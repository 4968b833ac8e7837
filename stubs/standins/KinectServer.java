/*
 * Stands in for the Kinect with its server program: a TCP server (port 8001 unless given) that
 * answers the requests of the kinecttcpclient stand-in (see stubs/kinecttcpclient/) from two
 * text files, read again at each request so that a run can change the scene by rewriting them:
 *   - the point cloud: one point "x y z" a line, in mm, in the robot frame
 *     (x ahead, y left, z up from the floor);
 *   - the communication channels: line n (from 0) holds channel n's integers.
 *
 *   java -cp target/controlcenter.jar standins.KinectServer cloud.txt channels.txt [port]
 */
package standins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class KinectServer {

    public static final int DEFAULT_PORT = 8001;

    private final Path cloudFile;
    private final Path channelsFile;
    private final ServerSocket server;
    private final Thread thread;

    private KinectServer(Path cloudFile, Path channelsFile, int port) throws IOException {
        this.cloudFile = cloudFile;
        this.channelsFile = channelsFile;
        server = new ServerSocket(port);
        thread = new Thread(this::serve, "KinectServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts serving the two files on {@code port} in this JVM. */
    public static KinectServer start(String cloudFile, String channelsFile, int port) throws IOException {
        return new KinectServer(Paths.get(cloudFile), Paths.get(channelsFile), port);
    }

    /** Stops serving and frees the port. */
    public void stop() throws IOException {
        server.close();
        try {
            thread.join(2000);
        } catch (InterruptedException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java standins.KinectServer CLOUDFILE CHANNELSFILE [PORT]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PORT;
        KinectServer k = start(args[0], args[1], port);
        System.out.println("Kinect server stand-in on port " + port + ": cloud " + args[0]
                + ", channels " + args[1]);
        k.thread.join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), false, StandardCharsets.UTF_8);
                String request = in.readLine();
                out.print(answer(request == null ? "" : request.trim()));
                out.flush();
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("KinectServer: " + e.getMessage());
            }
        }
    }

    /** The whole reply to one request line, each line ended by a newline. */
    private String answer(String request) {
        String[] r = request.split("\\s+");
        try {
            switch (r[0]) {
                case "HELLO":
                    return "OK Kinect server stand-in\n";
                case "PAUSE":
                    System.out.println("KinectServer: Kinect paused");
                    return "OK paused\n";
                case "CHANNEL":
                    return "OK " + channel(Integer.parseInt(r[1])) + "\n";
                case "CLOUD":
                    return cloud();
                default:
                    return "ERR unknown request: " + request + "\n";
            }
        } catch (IOException e) {
            System.err.println("KinectServer: " + request + ": cannot read " + e.getMessage());
            return "ERR cannot read " + e.getMessage() + "\n";
        } catch (RuntimeException e) {
            String why = e.getMessage() != null ? e.getMessage() : e.toString();
            System.err.println("KinectServer: " + request + ": " + why);
            return "ERR " + why + "\n";
        }
    }

    private String channel(int n) throws IOException {
        List<String> lines = Files.readAllLines(channelsFile);
        if (n < 0 || n >= lines.size()) {
            throw new IllegalArgumentException("no channel " + n + " in " + channelsFile
                    + " (" + lines.size() + " lines)");
        }
        String[] v = lines.get(n).trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String x : v) {
            if (x.isEmpty()) continue;
            try {
                Integer.parseInt(x);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(channelsFile + " line " + (n + 1) + ": not an integer: " + x);
            }
            sb.append(sb.length() == 0 ? "" : " ").append(x);
        }
        return sb.toString();
    }

    private String cloud() throws IOException {
        StringBuilder points = new StringBuilder();
        int n = 0;
        int lineNo = 0;
        for (String line : Files.readAllLines(cloudFile)) {
            lineNo++;
            String[] p = line.trim().split("\\s+");
            if (p.length == 1 && p[0].isEmpty()) continue;
            if (p.length != 3) {
                throw new IllegalArgumentException(cloudFile + " line " + lineNo + ": not \"x y z\": " + line);
            }
            try {
                for (String x : p) Double.parseDouble(x);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(cloudFile + " line " + lineNo + ": not \"x y z\": " + line);
            }
            points.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append('\n');
            n++;
        }
        return "OK " + n + "\n" + points;
    }
}

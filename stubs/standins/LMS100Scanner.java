package standins;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a SICK LMS100 laser scanner answering CoLa-A scan requests over TCP.
 * <p>
 * A small TCP server on the loopback address (port 2111 unless given) that answers each
 * "sRN LMDscandata" telegram (framed by STX/ETX) with an "sRA LMDscandata" telegram whose
 * DIST1 channel holds the ranges of a text file: 541 values in mm, from -45 to 225 degrees
 * in 0.5 degree steps, separated by whitespace or newlines. The file is read again for each
 * request, so a run can move a target by rewriting it. Other requests get "sFA 1" (error).
 * <p>
 * Run: <code>java -cp target/controlcenter.jar standins.LMS100Scanner ranges.txt [port]</code>;
 * tests use {@link #start(Path, int)} and {@link #close()}.
 */
public class LMS100Scanner implements Closeable {

    private static final char STX = '\u0002', ETX = '\u0003';
    private static final int START_ANGLE = -450000; // 1/10000 degree
    private static final int ANGLE_STEP = 5000;     // 1/10000 degree

    private final Path file;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Thread acceptThread;
    private final long startNanos = System.nanoTime();
    private int scanCounter = 0;

    private LMS100Scanner(Path file, int port) throws IOException {
        this.file = file;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(this::acceptLoop, "LMS100Scanner:" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts serving the ranges of file on the loopback address at port. */
    public static LMS100Scanner start(Path file, int port) throws IOException {
        return new LMS100Scanner(file, port);
    }

    /** Stops serving and closes every connection. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) s.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "LMS100Scanner client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // server closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String request;
            while ((request = readTelegram(in)) != null) {
                String reply = "sFA 1"; // error: unknown request, or the range file unreadable
                if (request.trim().equals("sRN LMDscandata")) {
                    try {
                        reply = scanTelegram();
                    } catch (IOException | RuntimeException e) {
                        System.out.println("LMS100Scanner: cannot read " + file + ": " + e);
                    }
                }
                out.write((STX + reply + ETX).getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // client gone or server closed
        } finally {
            clients.remove(s);
        }
    }

    /** The text between STX and ETX, or null at the end of the stream. */
    private static String readTelegram(InputStream in) throws IOException {
        int c;
        while ((c = in.read()) != STX) {
            if (c < 0) return null;
        }
        StringBuilder sb = new StringBuilder();
        while ((c = in.read()) != ETX) {
            if (c < 0) return null;
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** An "sRA LMDscandata" reply whose DIST1 channel holds the file's ranges. */
    private String scanTelegram() throws IOException {
        String[] values = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().split("\\s+");
        int counter;
        synchronized (this) { counter = ++scanCounter; }
        long micros = (System.nanoTime() - startNanos) / 1000;
        StringBuilder sb = new StringBuilder("sRA LMDscandata");
        // version, device number, serial number, device status (2), telegram and scan counter,
        // time since start-up and of transmission (us), digital inputs (2), outputs (2), reserved,
        // scanning frequency (1/100 Hz: 50 Hz), measurement frequency (100 Hz), encoders, 16-bit channels
        sb.append(" 1 1 10C5A3E 0 0 ").append(hex(counter)).append(' ').append(hex(counter))
          .append(' ').append(hex((int) micros)).append(' ').append(hex((int) micros + 200))
          .append(" 0 0 0 0 0 1388 168 0 1");
        // channel name, scale factor 1.0 and offset 0.0 (IEEE-754), start angle, step, count
        sb.append(" DIST1 3F800000 00000000 ").append(hex(START_ANGLE)).append(' ')
          .append(hex(ANGLE_STEP)).append(' ').append(hex(values.length));
        for (String v : values) {
            long mm = Math.round(Double.parseDouble(v));
            sb.append(' ').append(hex((int) Math.max(0, Math.min(0xFFFF, mm))));
        }
        // 8-bit channels, position, name, comment, time, event info: none
        sb.append(" 0 0 0 0 0 0");
        return sb.toString();
    }

    private static String hex(int v) {
        return Integer.toHexString(v).toUpperCase();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: LMS100Scanner RANGEFILE [PORT]");
            return;
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2111;
        LMS100Scanner scanner = start(Paths.get(args[0]), port);
        System.out.println("LMS100 stand-in serving " + args[0] + " on 127.0.0.1:" + port);
        scanner.acceptThread.join();
    }
}

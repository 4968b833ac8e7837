package galdavio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Driver of a SICK LMS100 laser scanner.
 * <p>
 * The scanner is asked for one scan at a time over TCP (port 2111) with SICK's CoLa-A
 * ASCII telegrams, framed by STX (0x02) and ETX (0x03): the request "sRN LMDscandata"
 * is answered by "sRA LMDscandata ... DIST1 scale offset start step count v1 ... vcount ...",
 * all numbers in hexadecimal. The DIST1 channel holds the ranges: 541 readings from -45 to
 * 225 degrees in 0.5 degree steps, so that 90 degrees looks straight ahead (x right, y ahead).
 * <p>
 * The system property <code>LMS100.host</code>, when set, replaces the address the caller names.
 */
public class LMS100 extends Abstract2DLaser {

    /** TCP port of the scanner's CoLa-A ASCII interface. */
    private static final int PORT = 2111;
    private static final int TIMEOUT = 2000; // ms, for connecting and for each reply
    private static final char STX = '\u0002', ETX = '\u0003';

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private boolean readFailed = false; // so that a lost scanner is reported once, not per scan

    /**
     * Connects to the scanner.
     * @param ip the scanner's address (replaced by the system property LMS100.host when set)
     * @param operationMode {@link #MODESINGLE} or {@link #MODETHREADED}
     * @param sleepytime period of the laser thread in ms (threaded mode)
     * @throws Exception when the scanner can't be reached
     */
    public LMS100(String ip, int operationMode, int sleepytime) throws Exception {
        super(operationMode, sleepytime);
        ip = System.getProperty("LMS100.host", ip);
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        // [leftmost, rightmost, resolution] in degrees, [minRange, maxRange] in mm (LMS100: 0.5 m to 20 m)
        physicalFieldOfView = new double[]{-45, 225, 0.5, 500, 20000};
        initVirtualFieldOfView();
        if (operationMode == MODETHREADED) laserThread.start();
    }

    /**
     * Asks the scanner for one scan.
     * @return the DIST1 ranges in mm, or an empty array when the scanner gave no scan
     */
    @Override
    synchronized double[] getRawData() {
        try {
            out.write((STX + "sRN LMDscandata" + ETX).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            double[] ranges = parseScan(readTelegram());
            readFailed = false;
            return ranges;
        } catch (Exception e) {
            if (!readFailed) System.out.println("LMS100: no scan read: " + e);
            readFailed = true;
            return new double[0];
        }
    }

    /** Reads one telegram: the text between STX and ETX. */
    private String readTelegram() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != STX) {
            if (c < 0) throw new IOException("connection closed");
        }
        while ((c = in.read()) != ETX) {
            if (c < 0) throw new IOException("connection closed");
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Parses an "sRA LMDscandata" telegram (without STX/ETX).
     * @return the DIST1 values times the channel's scale factor plus its offset, in mm
     */
    static double[] parseScan(String telegram) {
        String[] t = telegram.trim().split(" +");
        if (t.length < 2 || !t[1].equals("LMDscandata")) {
            throw new IllegalArgumentException("not a scan: " + telegram);
        }
        int i = java.util.Arrays.asList(t).indexOf("DIST1");
        if (i < 0) throw new IllegalArgumentException("no DIST1 channel: " + telegram);
        double scale = hexFloat(t[i + 1]);
        double offset = hexFloat(t[i + 2]);
        // t[i+3], t[i+4]: start angle and angular step in 1/10000 degree
        int count = Integer.parseInt(t[i + 5], 16);
        double[] ranges = new double[count];
        for (int k = 0; k < count; k++) {
            ranges[k] = Integer.parseInt(t[i + 6 + k], 16) * scale + offset;
        }
        return ranges;
    }

    /** A hexadecimal IEEE-754 single precision number, e.g. 3F800000 is 1.0. */
    private static double hexFloat(String hex) {
        return Float.intBitsToFloat((int) Long.parseLong(hex, 16));
    }
}

package galdavio;

import com.mobilerobots.Aria.ArPose;
import com.mobilerobots.Aria.ArRobot;
import com.mobilerobots.Aria.ArSimpleConnector;
import com.mobilerobots.Aria.Aria;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Controls a Pioneer DX robot through the ARIA ArRobot interface.
 */
public class PioneerRobot extends AbstractDifferentialRobot{

    /**
     * Created in connectToAria. The remaining methods all dereference it.
     */
    protected ArRobot robot;
    private ArSimpleConnector connector;
    private long motorControlAccessTime = -1; // for estimation of time between motor control commands
    public double robotWidth;

    /**
     * Constructor for PioneerRobot
     * @param argz The argument values: varies between Windows OS and linux OS
     * @param mapData  The MapData to be added
     * @param iMapPose the initial map pose
     * @throws Exception When no connection to robot was possible
     */
    public PioneerRobot(String[] argz, float[][] mapData, double[] iMapPose) throws Exception{
        super();

        // Overwritten on each construction; toString and getType return their own fixed strings.
        this.name="Pioneer DX";

        //Standard initialization
        boolean connected = false;
        // Set the name of the native lib to load. Please note: It will never contain a
        // Version number in its name. Additionally 'lib' will be prepended on linux.
        // The operation system needs to find it in an accessible path directory known
        // to the loader.
        try {
            // Must precede any Aria call. The name is mapped to the platform file name, and a
            // failure is turned into a plain Exception for the caller.
            System.loadLibrary("AriaJava");
        }catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library libAriaJava failed to load. Make sure that its directory is in your library path; See javaExamples/README.txt and the chapter on Dynamic Linking Problems in the SWIG Java documentation (http://www.swig.org) for help.\n" + e);
            throw new Exception();
        }

        // get operating system
        String os = System.getProperty("os.name");

        // On Windows the serial port is taken from a file or found by scanning. Elsewhere the port
        // comes from argz, and a failed connection is reported and thrown on.
        if (os.startsWith("Windows")) {
            // searches the serial port of the robot
            connected = connectRobotOnWindowsOS();
            if(!connected){
                System.out.println("Could not connect to robot on any serial port");
                throw new Exception();
            }
        } else {
            try{
                connectToAria(argz);
            }catch(Exception e){
                System.out.println("Could not connect to robot on port "+MainControl.inArgs("-robotPort", argz));
                throw e;
            }
        }

        // The same five dimensions as SimulatedDifferentialRobot, in mm.
        double[] d = {381,455,237,370,195};
        this.dimensions=d;

        // ARIA speeds are in mm/s and accelerations in mm/s². The same value limits both
        // acceleration and deceleration.
        this.setMotorAcceleration(200);
        robot.setAbsoluteMaxTransVel(800);

        //Add MapData
        this.setMap(mapData,iMapPose);
    }

    /**
     * Connects to the robot on a serial port, read from the port file
     * or found by scanning COM0..COM9
     * @return true if successful, else false
     */
    private boolean connectRobotOnWindowsOS(){
        // search for port number in
        //file, if file not exists then auto-detection
        boolean connected = false;
        // ......read portnumber from tempfile
        try(FileReader rpf = new FileReader(".\\TempData\\robotport.txt")){ // closed on leaving
            // Relative to the working directory. Only the first line is read as the port name. A
            // missing file and a failed connection both fall through to scanning.
            BufferedReader brpf = new BufferedReader(rpf);
            String line = brpf.readLine();

            String[] winPorts = new String [2];
            winPorts[0] ="-robotPort";
            winPorts[1] = line;
            connectToAria(winPorts);
            connected=true;

        }catch(Exception e){
            System.out.println("no port-file detected. Going to robot auto-detection. Scanning ports.");
        }
        if(connected) return true;

        // serial port has not been found in the file
        // so we do an autodetection
        int port=0;
        // Tries COM0 to COM9 and stops at the first port that connects. If saving the port file
        // throws after a successful connection, connected is already true, so the loop breaks
        // instead of trying the next port.
        while(port<10){
            String[] winPorts = new String [2];
            winPorts[0] ="-robotPort";
            winPorts[1] = "COM"+port;
            try{
                connectToAria(winPorts);
                connected=true;
                // store the finding in the temp file
                FileWriter outFile = new FileWriter(".\\TempData\\robotport.txt");
                PrintWriter out = new PrintWriter(outFile);
                out.println(winPorts[1]);
                out.close();
            }catch(Exception e){
                //in case of exc. thrown try the next port, unless already connected
                if(!connected){port++; continue;}
            }
            break;
        }
        return connected;
    }




    /**
     * Sets the left and right motor velocity
     */
    @Override
    public void setVelocityLR(double l, double r){
        // Warns when more than 100 ms pass between two commands. The initial -1 suppresses the
        // check on the first call.
        long t1 = System.currentTimeMillis();
        long dt = (t1-motorControlAccessTime);
        if (dt>100 && motorControlAccessTime > -1) System.out.println("PioneerRobot: Attention! Time between sends:"+dt);
        motorControlAccessTime=t1;
        robot.setVel2(l,r);
    }

    /**
     * Disconnects the robot
     */
    @Override
    public void disconnect(){
        // Trigger the ArRobot and thereby the run loop thread to terminate
        robot.stopRunning();
        // Wait for termination
        robot.waitForRunExit();
        // Shut down Aria
        Aria.shutdown();
    }

    /**
     * Initial connection to robot via ArRobot interface
     */
    private void connectToAria (String[] argz) throws Exception{
        // Aria.init must run before ArRobot and the connector are created. parseArgs then
        // evaluates the arguments handed to ArSimpleConnector.
        Aria.init();

        robot = new ArRobot();
        connector = new ArSimpleConnector(argz);

        // Trigger argument parsing
        if (!Aria.parseArgs()){
            Aria.shutdown();
            System.out.println("The command line arguments could not be parsed. Exiting...");
            throw new Exception();
        }

        // The same program could control more robots, but here just one data type ArRobot is needed.

        System.out.println("Connecting to robot...");
        // A failed parse or connection throws, which the Windows scan treats as "try the next
        // port".
        if (!connector.connectRobot(robot)){
            System.out.println("Could not connect to robot");
            throw new Exception();
        }
        System.out.println("Connection established.");

        // Trigger the run loop async and let the program run in a spawned thread.
        robot.runAsync(true);

        // Make the robot move (otherwise it is only tended)
        robot.enableMotors();
    }

    /**
     * Get position data from robot-position
     * & normalise theta to -180..+180 degrees
     */
    @Override
    public double[] getPose(){
        // ARIA reports x,y in mm and the heading in degrees. The loops bring it into -180..180,
        // e.g. 190 becomes -170.
        ArPose p = robot.getPose();
        double x = p.getX();
        double y = p.getY();
        double theta=p.getTh();
        while (theta>180)theta-=360;
        while (theta<-180)theta+=360;
        double[] rp={x,y,theta};
        return rp;
    }

    /**
     * Intended for Implementation of navigation command reactions
     */
    @Override
    public void receiveCommand(String command){
        //  Receive the KeyboardInputDevice entered "xy:description"
        //  Interpretation could be done here or in Driver
        if (command.endsWith("KeyboardInputDevice")){
            // do nothing
        }
    }

    @Override
    public String toString(){
        return "PioneerRobot";
    }

    @Override
    /**
     * Get battery voltage via ArRobot interface
     */
    public double getBatteryVoltage(){
        return robot.getBatteryVoltage();
    }

    @Override
    public void initInputDeviceListener(MainControl mc){
    }

    @Override
    public double[] getDimensions(){
        // Returns a copy, so callers cannot change the robot's dimensions.
        double[] d = {dimensions[0],dimensions[1],dimensions[2],dimensions[3],dimensions[4]};
        return d;
    }

    @Override
    public String getType(){
        return "PioneerDX";
    }

    @Override
    public void setMotorAcceleration(double acc){
        robot.setAbsoluteMaxTransAccel(acc);
        robot.setAbsoluteMaxTransDecel(acc);
    }

    @Override
    public double[] getVelocityLR(){
        double[] lr ={robot.getLeftVel(), robot.getRightVel()};
        return lr;
    }

    @Override
    public void hardStop(){
        // hard reset of the robot: disable the motors, stop,
        // and enable the motors again after a short pause
        robot.disableMotors();
        // The zero command is sent while the motors are disabled. An interrupted pause is ignored,
        // so the motors are always re-enabled.
        this.setVelocityLR(0,0);
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
        }
        robot.enableMotors();
    }
}

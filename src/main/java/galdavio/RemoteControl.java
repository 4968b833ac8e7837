package galdavio;

import kinecttcpclient.KinectTCPClient;

public class RemoteControl {
    //Client to receive data to carry out the commands
    KinectTCPClient cl;

    /**
     * Constructor for RemoteControl
     * @param ipaddress IP address where control system can be reached
     * @param port port of access to CS
     */
    public RemoteControl(String ipaddress, int port){
        cl = new KinectTCPClient(ipaddress, port);
    }

    /**
     * Read data from client
     * @return first value read from communication channel 0
     */
    public int readData(){

        // Only the first value of channel 0 is returned; any further values are dropped.
        int[] d = cl.readDataFromCommunactionChannel(0);

        return d[0];
    }
}

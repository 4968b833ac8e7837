/*
 * Declares a receiver that is given a MainControl and takes command strings.
 */
package galdavio;

public interface InputDeviceListener {
    public void initInputDeviceListener(MainControl mainControl);
    public void receiveCommand(String command);
    
    
}

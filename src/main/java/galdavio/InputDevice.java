/*
 * Declares a command source that registers listeners and pushes commands to them.
 */
package galdavio;

public interface InputDevice {
    public void addInputDeviceListener(InputDeviceListener receiver);
    public void sendCommand();
    public String getInputDeviceName();
    
}

package galdavio;

/**
 * A source of left and right motor speeds with a control priority. It receives the MainControl
 * object through storeMainControl().
 */
public interface DifferentialMotorController {
	/** <p>Returns a 2-dim vector of motor speeds (left first). 
	 * 
	 * @see #getControlPriority()
	 * @return motorspeed("left"/"right")
	 */
	public double[] getMotorSpeedLR();
	
	
	
	/**
	 *  Returns the priority of this device. 
	 */
	public int getControlPriority();
	
	
	
	/** Stores main control object
	 * 
	 * @param mainControl
	 */
	public void storeMainControl(MainControl mainControl);
}

package galdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import org.junit.Test;

/** A controller driving toward a wall is halted before contact; 'S' clears the stop; recovery backs up and resumes. */
public class SafetyStopTest {

    @Test
    public void haltBeforeWallClearAndRecover() throws Exception {
        MainControl mc = new MainControl(new String[]{"-Sim", "on"});
        mc.robot.setPoseOnMap(new double[]{3, 0, 0}); // 1 m before the wall x = 4
        SimpleDifferentialController forward = new SimpleDifferentialController(SimpleDifferentialController.FORWARD);
        mc.addControl(forward);
        mc.registerToInputDevice("KeyboardInputDevice", forward);
        Frame status = Gui.statusWindow();

        Gui.type(status, 's');
        Gui.awaitRow(">>> SAFETY STOP ENABLED. HALT. <<<");
        assertTrue(mc.getSafetyStopEnabled());
        double front = mc.robot.map.coordsRobotToMap(mc.robot.getPhysicalPose())[0] + 0.455 / 2;
        assertTrue("no contact: front at " + front, front < 4);

        Gui.type(status, 's'); // controller stopped, then the stop cleared
        Gui.type(status, 'S');
        Gui.awaitRow("Controller: SimpleDifferentialController");
        assertFalse(mc.getSafetyStopEnabled());

        mc.setSafetyStopRecovery(true);
        Gui.type(status, 's');
        Gui.awaitRow(">>> SAFETY STOP ENABLED, RECOVERING <<<");
        double haltX = mc.robot.getPose()[0];
        Gui.awaitRow("Controller: SimpleDifferentialController"); // resumed
        assertEquals(haltX - 100, mc.robot.getPose()[0], 15);
    }
}

package galdavio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AUTO mode: with the ARIA library but no robot answering, the simulated robot is used. */
public class AutoModeTest {

    @Test
    public void noRobotFallsBackToSimulation() {
        MainControl mc = new MainControl(new String[]{"-laserDisplay", "off"});
        assertTrue(mc.robot instanceof SimulatedDifferentialRobot);
        assertTrue(mc.laser instanceof Simulated2DLaser);
    }
}

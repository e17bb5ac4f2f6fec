/*
 * Launches the game through Player and follows GameScreen's state from the splash (state 0, tick
 * running, logoImage loaded) to the title at state 1. The second test uses the file record store
 * so that the launch count persists across five launches, and expects the sixth to neither show
 * the canvas nor advance the tick.
 */
package miretro;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the trial check by launches, the splash, then the title. */
public class LaunchTest {

    @Test
    public void launchWithinTheTrialShowsTheSplashThenTheTitle() throws Exception {
        final Player p = Player.launch();
        p.awaitShown();
        Player.await("the splash", new Player.Check() {
            public boolean ok() throws Exception {
                return p.state() == 0 && p.num("GameScreen", "tick") > 0 && p.screen("logoImage") != null;
            }
        });
        p.awaitState(1);
        Player.await("the title picture", new Player.Check() {
            public boolean ok() throws Exception {
                return p.screen("menuIcons") != null && p.screen("logoImage") != null;
            }
        });
    }

    @Test
    public void launchPastFiveLaunchesShowsNothingOfTheGame() throws Exception {
        for (int launch = 1; launch <= 5; launch++) {
            Player p = Player.launch(true);
            p.awaitShown();
            p.awaitState(1);
        }
        Player p = Player.launch(true);
        // Two seconds is ample time for a running game to tick; a tick still at 0 shows the game
        // loop never started.
        Thread.sleep(2000);
        assertFalse(p.shown());
        assertEquals(0, p.num("GameScreen", "tick"));
    }
}

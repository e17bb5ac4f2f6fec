/*
 * Checks the pause menu and both exit paths by pressing keys on the canvas. A run counts as ended
 * once MIDletBridge stops reporting this test's MIDlet as current. The pause test opens help
 * (state 3) and about (state 11) over play, and SOFT_RIGHT must return to play at state 2.
 * Choosing the main menu must then save the score and drop the world.
 */
package miretro;

import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Jobs 10 and 13: the pause menu, and exit from the title or the pause menu. */
public class PauseAndExitTest {

    Player p;

    void awaitEnd() throws Exception {
        Player.await("the MIDlet to end", new Player.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != p.midlet;
            }
        });
    }

    @Test
    public void pauseMenuContinuesOpensPagesOverPlayAndSavesOnMainMenu() throws Exception {
        p = Player.launch();
        p.startGame(0);
        p.press(Player.SOFT_LEFT);
        assertEquals(10, p.state());
        p.press('5');
        assertEquals(2, p.state());
        p.press(Player.SOFT_LEFT);
        p.press(Player.DOWN);
        p.press(Player.DOWN);
        p.press(Player.CENTRE);
        assertEquals(3, p.state());
        p.press(Player.SOFT_RIGHT);
        assertEquals(2, p.state());
        p.press(Player.SOFT_LEFT);
        p.press('8');
        p.press(Player.SOFT_LEFT);
        assertEquals(11, p.state());
        p.press(Player.SOFT_RIGHT);
        assertEquals(2, p.state());
        p.set("PuzzleBoard", "score", 300);
        p.press(Player.SOFT_LEFT);
        p.press('2');
        p.press('2');
        p.press('5');
        assertEquals(1, p.state());
        assertEquals(300, p.scores()[0]);
        assertNull(p.get("GameScreen", "world"));
    }

    @Test
    public void exitFromTheTitleEndsTheMIDlet() throws Exception {
        p = Player.launch();
        p.awaitState(1);
        // LEFT from the first title item wraps to the last, which exits.
        p.press(Player.LEFT);
        p.press('5');
        awaitEnd();
    }

    @Test
    public void exitFromThePauseMenuSavesTheScoreAndEndsTheMIDlet() throws Exception {
        p = Player.launch(true);
        p.startGame(0);
        p.set("PuzzleBoard", "score", 250);
        p.press(Player.SOFT_LEFT);
        // UP wraps the pause cursor to its last item, exit; the relaunch with the file store shows
        // that 250 was saved before the MIDlet ended.
        p.press(Player.UP);
        p.press('5');
        awaitEnd();
        p = Player.launch(true);
        assertEquals(250, p.scores()[0]);
    }
}

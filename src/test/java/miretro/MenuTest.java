/*
 * Presses keys on the canvas through Player and checks the menu indexes and the GameScreen states
 * they lead to. From the first title item, LEFT wraps titleIndex to 4, and '6' moves right as
 * RIGHT does.
 */
package miretro;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2 and 3: the title menu and the ship choice with its locked third ship. */
public class MenuTest {

    @Test
    public void titleMenuCyclesAndEachSelectKeyOpensItsPage() throws Exception {
        Player p = Player.launch();
        p.awaitState(1);
        p.press(Player.LEFT);
        assertEquals(4, p.num(p.canvas, "titleIndex"));
        p.press(Player.RIGHT);
        p.press('6');
        assertEquals(1, p.num(p.canvas, "titleIndex"));
        p.press('5');
        assertEquals(7, p.state());
        p.press(Player.SOFT_RIGHT);
        assertEquals(1, p.state());
        p.press(Player.RIGHT);
        p.press(Player.CENTRE);
        assertEquals(3, p.state());
        p.press(Player.SOFT_RIGHT);
        p.press('4');
        p.press('4');
        p.press(Player.SOFT_LEFT);
        assertEquals(8, p.state());
    }

    @Test
    public void thirdShipStaysLockedUntilFullVersion() throws Exception {
        Player p = Player.launch();
        p.awaitState(1);
        p.press('5');
        assertEquals(8, p.state());
        // UP from the first ship wraps optionIndex to 2; choosing it opens confirmPending instead
        // of starting play.
        p.press(Player.UP);
        assertEquals(2, p.num(p.canvas, "optionIndex"));
        p.press('5');
        assertEquals(8, p.state());
        assertEquals(Boolean.TRUE, p.screen("confirmPending"));
        p.press('8');
        assertEquals(Boolean.FALSE, p.screen("confirmPending"));
        p.press('2');
        // With fullVersion forced true, the third ship starts play with world mode 2 at level 1.
        p.set("GameScreen", "fullVersion", Boolean.TRUE);
        p.press(Player.CENTRE);
        p.awaitState(2);
        assertEquals(2, Player.num(p.get("GameScreen", "world"), "mode"));
        assertEquals(1, p.num("GameScreen", "level"));
    }
}

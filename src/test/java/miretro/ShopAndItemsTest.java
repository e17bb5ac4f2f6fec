/*
 * Tests item pickups and the shop using the first enemy slot. initType turns the slot into an
 * enemy, and collect() makes it carry a chosen item, drift, and sit on the ship's corner until the
 * game clears drifting on pickup. The item test checks each item's effect on health, bombs, fire
 * level and timeLeft, and the caps where they stop. The shop test reaches state 9 and buys with
 * the score as money.
 */
package miretro;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 7 and 8: items from the wrecks of large enemies, and the shop. */
public class ShopAndItemsTest {

    Player p;

    int board(String name) throws Exception {
        return p.num("PuzzleBoard", name);
    }

    Object enemy(int i) throws Exception {
        return ((Object[]) p.get("GameScreen", "enemies"))[i];
    }

    /** Drops item `item` from a wreck onto the ship and waits for it to be taken. */
    void collect(final Object wreck, int item) throws Exception {
        // The same wreck serves every pickup, with item and position rewritten each time, so
        // drifting turning false is the only sign it was taken.
        Player.set(wreck, "item", new Integer(item));
        Player.set(wreck, "drifting", Boolean.TRUE);
        Player.set(wreck, "posX", new Integer(board("baseX")));
        Player.set(wreck, "posY", new Integer(board("baseY")));
        Player.await("the item to be taken", new Player.Check() {
            public boolean ok() throws Exception {
                return Player.get(wreck, "drifting") == Boolean.FALSE;
            }
        });
    }

    @Test
    public void shotDownWreckDriftsAsAnItemThatTheShipTakes() throws Exception {
        p = Player.launch();
        p.startGame(0);
        final Object wreck = enemy(0);
        // the slot's last occupant was a roaming type worth 300
        Player.set(wreck, "roaming", Boolean.TRUE);
        Player.set(wreck, "points", new Integer(300));
        // initType with type 100 must clear the roaming left by the earlier occupant, as checked
        // next.
        Player.call(wreck, "initType", new Object[] {new Byte((byte) 100), new Integer(board("baseX") + 5),
                new Integer(20)});
        assertEquals(Boolean.FALSE, Player.get(wreck, "roaming"));
        Player.await("the wreck", new Player.Check() {
            public boolean ok() throws Exception {
                return Player.get(wreck, "drifting") == Boolean.TRUE;
            }
        });
        assertTrue("the wreck pays in items, not points", board("score") < 300);
        int lives = board("health"), bombs = board("bombs");
        // Item 0 adds a life, 3 a bomb, and 1 raises the fire level to 1 with a running timer.
        collect(wreck, 0);
        assertEquals(lives + 1, board("health"));
        collect(wreck, 3);
        assertEquals(bombs + 1, board("bombs"));
        collect(wreck, 1);
        assertEquals(1, board("level"));
        assertTrue(board("timeLeft") > 0);
        p.set("PuzzleBoard", "timeLeft", 20);
        // Item 2 adds time: from 20 to above 200.
        collect(wreck, 2);
        assertTrue(board("timeLeft") > 200);
        // With 3 ticks left, the fire level falls back to 0 when the timer runs out.
        p.set("PuzzleBoard", "timeLeft", 3);
        Player.await("the fire level to run out", new Player.Check() {
            public boolean ok() throws Exception {
                return board("level") == 0;
            }
        });
        // At 9 lives and 6 bombs more items add nothing, and three level items stop at level 2, so
        // these are the caps.
        p.set("PuzzleBoard", "health", 9);
        p.set("PuzzleBoard", "bombs", 6);
        collect(wreck, 0);
        collect(wreck, 3);
        collect(wreck, 1);
        collect(wreck, 1);
        collect(wreck, 1);
        assertEquals(9, board("health"));
        assertEquals(6, board("bombs"));
        assertEquals(2, board("level"));
    }

    @Test
    public void shopSellsEachItemAtItsPriceAndTellsAShortBalance() throws Exception {
        p = Player.launch();
        p.startGame(0);
        // Type 107 placed on the ship brings the game to state 9, where the purchases below
        // happen.
        Player.call(enemy(0), "initType", new Object[] {new Byte((byte) 107), new Integer(board("baseX")),
                new Integer(board("baseY"))});
        p.awaitState(9);
        int lives = board("health"), bombs = board("bombs");
        // At 100 points the first item is too dear: the labels switch to insufficientMessages and
        // health is unchanged.
        p.set("PuzzleBoard", "score", 100);
        p.press('5');
        assertSame(p.get("GameScreen", "insufficientMessages"), p.get("GameScreen", "currentLabels"));
        assertEquals(lives, board("health"));
        // From 1000, a life costs 250 (750 left), the next item 200 (550), the time item 50 (500)
        // and the bomb 150 (350).
        p.set("PuzzleBoard", "score", 1000);
        p.press(Player.CENTRE);
        assertEquals(lives + 1, board("health"));
        assertEquals(750, board("score"));
        // RIGHT moves to the next item and restores itemLabels; SOFT_LEFT buys as '5' and CENTRE
        // do.
        p.press(Player.RIGHT);
        assertSame(p.get("GameScreen", "itemLabels"), p.get("GameScreen", "currentLabels"));
        p.press(Player.SOFT_LEFT);
        assertEquals(1, board("level"));
        assertEquals(550, board("score"));
        p.press('6');
        // timeLeft is lowered to 100 first, and the purchase must set it to moveInterval.
        p.set("PuzzleBoard", "timeLeft", 100);
        p.press('5');
        assertEquals(500, board("score"));
        assertEquals(board("moveInterval"), board("timeLeft"));
        p.press('6');
        p.press('5');
        assertEquals(bombs + 1, board("bombs"));
        assertEquals(350, board("score"));
        // SOFT_RIGHT leaves the shop and play resumes at state 2.
        p.press(Player.SOFT_RIGHT);
        assertEquals(2, p.state());
    }
}

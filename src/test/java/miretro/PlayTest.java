/*
 * Moves the ship and its fire through PuzzleBoard's baseX, baseY, width and height and the world's
 * step and cells, using key holds and presses on the canvas. hold() stores the ship's size in
 * shared fields, and the edge checks read those fields, so hold must run before the right and
 * bottom bounds are worked out. Shots are counted by scanning every cell in the world's rows for
 * alive ones.
 */
package miretro;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: moving within the screen, the rows of shots, pausing fire and the bomb. */
public class PlayTest {

    Player p;
    Object world;
    int width, height;

    void start() throws Exception {
        p = Player.launch();
        p.startGame(0);
        world = p.get("GameScreen", "world");
    }

    int board(String name) throws Exception {
        return p.num("PuzzleBoard", name);
    }

    /** Holds a key until the ship stops moving, then releases it. */
    void hold(int key) throws Exception {
        // Each pass reads the position, sleeps 400 ms and compares again, so the loop ends only
        // when the ship has not moved over a full pause, that is, at an edge.
        p.down(key);
        int x, y;
        do {
            x = board("baseX");
            y = board("baseY");
            Thread.sleep(400);
        } while (x != board("baseX") || y != board("baseY"));
        // the size is that of the pose the ship moved in
        width = board("width");
        height = board("height");
        p.up(key);
    }

    int shots() throws Exception {
        Object[] rows = (Object[]) Player.get(world, "cells");
        int n = 0;
        for (int i = 0; i < rows.length; i++) {
            Object[] row = (Object[]) rows[i];
            for (int j = 0; j < row.length; j++) {
                if (Player.get(row[j], "alive") == Boolean.TRUE) n++;
            }
        }
        return n;
    }

    @Test
    public void shipMovesInEightDirectionsAndStopsAtTheEdges() throws Exception {
        start();
        int step = Player.num(world, "step");
        int x = board("baseX"), y = board("baseY");
        hold('1');
        assertTrue(board("baseX") > 0 && board("baseX") <= step);
        // Key '1' moves up and left: when x stops at the left edge, y must have dropped by the
        // same amount and not slid on. For example, x from 80 to 3 needs y from 200 to 123.
        assertEquals("a blocked diagonal does not slide", y - (x - board("baseX")), board("baseY"));
        hold(Player.UP);
        assertTrue(board("baseY") > 0 && board("baseY") <= step);
        hold(Player.RIGHT);
        // Right bound is screenWidth less the width stored by hold; the ship must stop within one
        // step short of it.
        int right = p.num("GameScreen", "screenWidth") - width;
        assertTrue(board("baseX") < right && board("baseX") + step >= right);
        hold('9');
        hold('8');
        // The bottom bound is screenHeight less the stored height, checked after holding '9' and
        // then '8'.
        int bottom = p.num("GameScreen", "screenHeight") - height;
        assertTrue(board("baseY") < bottom && board("baseY") + step >= bottom);
    }

    @Test
    public void shotsKeepComingUntilFivePausesThem() throws Exception {
        start();
        Player.await("shots", new Player.Check() {
            public boolean ok() throws Exception {
                return shots() > 1;
            }
        });
        // '5' toggles fire. After the first press the shots in flight leave, and none come for
        // half a second; the second press brings them back.
        p.press('5');
        Player.await("the shots to leave the screen", new Player.Check() {
            public boolean ok() throws Exception {
                return shots() == 0;
            }
        });
        Thread.sleep(500);
        assertEquals(0, shots());
        p.press('5');
        Player.await("shots again", new Player.Check() {
            public boolean ok() throws Exception {
                return shots() > 0;
            }
        });
    }

    @Test
    public void bombClearsEnemyShotsOncePerFlash() throws Exception {
        start();
        Object shot = ((Object[]) p.get("GameScreen", "effects"))[0];
        // An enemy shot is placed in the first effects slot at x 10, y 0, for the bomb to clear.
        Player.call(shot, "spawn", new Object[] {new Byte((byte) 30), new Integer(10), new Integer(0), new Byte((byte) 1)});
        int bombs = board("bombs");
        // '0' and then CENTRE during one flash cost only one bomb, and that bomb kills the shot at
        // once.
        p.press('0');
        p.press(Player.CENTRE);
        assertEquals(bombs - 1, board("bombs"));
        assertEquals(Boolean.FALSE, Player.get(shot, "alive"));
        Player.await("the flash to end", new Player.Check() {
            public boolean ok() throws Exception {
                return p.get("PuzzleBoard", "flashing") == Boolean.FALSE;
            }
        });
        // Once flashing is false, a new press costs a second bomb.
        p.press(Player.CENTRE);
        assertEquals(bombs - 2, board("bombs"));
    }
}

/*
 * Checks enemy spawning, scoring and damage by driving GameScreen and PuzzleBoard through Player.
 * Enemies are slots of the static pools projectiles, enemies and effects. A test either waits for
 * the game's own timetable after jumping the tick ahead, or spawns a shot or ram at once by
 * calling a slot's spawn or initType near the ship's baseX/baseY. The last test brings health to
 * zero to reach state 6, then the title at state 1, where the score table's first entry must hold
 * the saved score.
 */
package miretro;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 5 and 6: enemies and points; enemy shots, rams, the hit flash and game over. */
public class FightTest {

    Player p;

    int board(String name) throws Exception {
        return p.num("PuzzleBoard", name);
    }

    Object enemy(String pool, int i) throws Exception {
        return ((Object[]) p.get("GameScreen", pool))[i];
    }

    @Test
    public void flyersAndTimetabledEnemiesComeAndKillsPayPoints() throws Exception {
        p = Player.launch();
        p.startGame(0);
        Player.await("a flyer", new Player.Check() {
            public boolean ok() throws Exception {
                return Player.num(enemy("projectiles", 0), "state") == 1;
            }
        });
        assertEquals(5, Player.num(enemy("projectiles", 0), "type"));
        // Jumping the tick to 148 brings the first timetabled enemy soon; slot 0 must then hold
        // type 0 at x 50.
        p.set("GameScreen", "tick", 148);
        Player.await("the first timetabled enemy", new Player.Check() {
            public boolean ok() throws Exception {
                return Player.num(enemy("enemies", 0), "state") == 1;
            }
        });
        assertEquals(0, Player.num(enemy("enemies", 0), "type"));
        assertEquals(50, Player.num(enemy("enemies", 0), "posX"));
        // Passes once the score reaches 50, the amount this test expects a kill to pay.
        Player.await("a kill", new Player.Check() {
            public boolean ok() throws Exception {
                return board("score") >= 50;
            }
        });
    }

    /** Waits for a running timetabled enemy of `type` at `x`, keeping the ship alive. */
    void see(String what, final int type, final int x) throws Exception {
        // The whole pool is scanned, since the slot the timetable fills is not fixed; health is
        // refilled on every poll so the ship outlasts the wait.
        Player.await(what, new Player.Check() {
            public boolean ok() throws Exception {
                p.set("PuzzleBoard", "health", 9);
                Object[] all = (Object[]) p.get("GameScreen", "enemies");
                for (int i = 0; i < all.length; i++) {
                    if (Player.num(all[i], "state") == 1 && Player.num(all[i], "type") == type
                            && Player.num(all[i], "posX") == x) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void levelThreeSpawnsEveryRowOfItsTimetable() throws Exception {
        p = Player.launch();
        p.startGame(0);
        p.set("GameScreen", "level", 2);
        p.set("GameScreen", "state", 5);
        p.awaitState(2);
        // From 329 the game reaches tick 330, whose second row is looked for as type 102 at x 100.
        p.set("GameScreen", "tick", 329);
        see("the second row of tick 330", 102, 100);
        // Jumping to 879 puts the 882 row next; the wait needs the timetable to pass it and still
        // spawn the 940 row, type 1 at x 100.
        p.set("GameScreen", "tick", 879);
        see("the row of tick 940, after the one of tick 882", 1, 100);
    }

    @Test
    public void enemyShotTakesOneAndShowsTheHitFrame() throws Exception {
        p = Player.launch();
        p.startGame(0);
        final int lives = board("health");
        Object shot = enemy("effects", 0);
        // The shot is placed 8 right of and 30 above the ship's corner, close enough to hit it
        // soon.
        Player.call(shot, "spawn", new Object[] {new Byte((byte) 30), new Integer(board("baseX") + 8),
                new Integer(board("baseY") - 30), new Byte((byte) 4)});
        Player.await("the hit flash", new Player.Check() {
            public boolean ok() throws Exception {
                return p.get("PuzzleBoard", "animating") == Boolean.TRUE;
            }
        });
        // Exactly one life is lost and the world shows frame 3 while the flash runs.
        assertEquals(lives - 1, board("health"));
        assertEquals(3, Player.num(p.get("GameScreen", "world"), "frame"));
        Player.await("the flash to end", new Player.Check() {
            public boolean ok() throws Exception {
                return p.get("PuzzleBoard", "animating") == Boolean.FALSE;
            }
        });
        // Still one life down after the flash, with the shot dead, so one shot damages only once.
        assertEquals(lives - 1, board("health"));
        assertEquals(Boolean.FALSE, Player.get(shot, "alive"));
    }

    @Test
    public void ramTakesTwoAndTheLastLifeEndsTheGameWithTheScoreSaved() throws Exception {
        p = Player.launch();
        p.startGame(0);
        final int lives = board("health");
        // A type 0 enemy placed on the ship's own corner rams it, and the ram must cost two lives.
        Player.call(enemy("enemies", 0), "initType", new Object[] {new Byte((byte) 0), new Integer(board("baseX")),
                new Integer(board("baseY"))});
        Player.await("the ram", new Player.Check() {
            public boolean ok() throws Exception {
                return board("health") == lives - 2;
            }
        });
        // Score 700 with one life left: the next shot ends the game, and 700 must then top the
        // score table read from the canvas.
        p.set("PuzzleBoard", "score", 700);
        p.set("PuzzleBoard", "health", 1);
        Player.call(enemy("effects", 0), "spawn", new Object[] {new Byte((byte) 30), new Integer(board("baseX") + 8),
                new Integer(board("baseY") - 30), new Byte((byte) 4)});
        p.awaitState(6);
        assertEquals(Boolean.FALSE, p.get("GameScreen", "victory"));
        p.awaitState(1);
        assertEquals(700, ((int[]) Player.get(p.screen("scoreTable"), "scores"))[0]);
    }
}

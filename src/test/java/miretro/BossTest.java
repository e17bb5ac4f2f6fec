/*
 * Drives two boss fights through Player. Each test starts play, sets the GameScreen tick to one
 * before the canvas's waveLimit so the boss appears, and waits on the boss object's own fields,
 * refilling the ship's health on every poll. The first test follows the boss's shots, damage and
 * defeat through loading state 5 into level 2. The second jumps to level 3, zeroes the boss's
 * health, and checks victory, a fullVersion flag that survives a relaunch with a kept record
 * store, and the third ship.
 */
package miretro;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the boss at waveLimit, the next level, and level 3's victory that unlocks the third ship. */
public class BossTest {

    Player p;

    /** Waits for `check`, keeping the ship alive under the boss's fire. */
    void survive(String what, final Player.Check check) throws Exception {
        Player.await(what, new Player.Check() {
            public boolean ok() throws Exception {
                p.set("PuzzleBoard", "health", 9);
                return check.ok();
            }
        });
    }

    Object boss() throws Exception {
        return p.get("GameScreen", "boss");
    }

    void meetBoss() throws Exception {
        // One below waveLimit, so the next game tick reaches the limit; the boss counts as arrived
        // once its posY turns positive.
        p.set("GameScreen", "tick", p.num(p.canvas, "waveLimit") - 1);
        survive("the boss to come down", new Player.Check() {
            public boolean ok() throws Exception {
                return Player.num(boss(), "posY") > 0;
            }
        });
        assertEquals(Boolean.TRUE, p.get("GameScreen", "bossPhase"));
        assertEquals(Boolean.FALSE, p.get("GameScreen", "levelEnding"));
    }

    @Test
    public void bossFiresWearsDownAndItsDefeatLoadsTheNextLevel() throws Exception {
        p = Player.launch();
        p.startGame(0);
        meetBoss();
        // The boss's cells are read once: each row holds shot objects, and any alive one means the
        // boss has fired.
        final Object[] shots = (Object[]) Player.get(boss(), "cells");
        survive("the boss to fire", new Player.Check() {
            public boolean ok() throws Exception {
                for (int i = 0; i < shots.length; i++) {
                    Object[] row = (Object[]) shots[i];
                    for (int j = 0; j < row.length; j++) {
                        if (Player.get(row[j], "alive") == Boolean.TRUE) return true;
                    }
                }
                return false;
            }
        });
        final int health = Player.num(boss(), "health");
        survive("the ship's shots to wear the boss down", new Player.Check() {
            public boolean ok() throws Exception {
                return Player.num(boss(), "health") < health;
            }
        });
        // Health is cut to 2 so the ship's ongoing fire finishes the boss quickly; boss state 2 is
        // what this waits on as the defeat.
        Player.set(boss(), "health", new Integer(2));
        survive("the boss's defeat", new Player.Check() {
            public boolean ok() throws Exception {
                return Player.num(boss(), "state") == 2;
            }
        });
        survive("the loading card", new Player.Check() {
            public boolean ok() throws Exception {
                return p.state() == 5;
            }
        });
        p.awaitState(2);
        assertEquals(2, p.num("GameScreen", "level"));
        assertEquals(Boolean.FALSE, p.get("GameScreen", "bossPhase"));
        assertEquals(1, Player.num(boss(), "level"));
        // assertSame compares references, so patternSteps must be the very patternB array, not an
        // equal copy.
        assertSame("level 2's boss moves its own way", Player.get(boss(), "patternB"), Player.get(boss(), "patternSteps"));
    }

    @Test
    public void levelThreeBossGivesVictoryAndUnlocksTheThirdShipForGood() throws Exception {
        p = Player.launch(true);
        p.startGame(0);
        // Level 2 with state 5 puts the game on the loading step, which must raise level to 3
        // before play resumes at state 2.
        p.set("GameScreen", "level", 2);
        p.set("GameScreen", "state", 5);
        p.awaitState(2);
        assertEquals(3, p.num("GameScreen", "level"));
        meetBoss();
        Player.set(boss(), "health", new Integer(0));
        survive("the result", new Player.Check() {
            public boolean ok() throws Exception {
                return p.state() == 6;
            }
        });
        assertEquals(Boolean.TRUE, p.get("GameScreen", "victory"));
        p.awaitState(1);
        assertEquals(Boolean.TRUE, p.get("GameScreen", "fullVersion"));
        p.startGame(0);
        // Zero health ends this fresh game at state 6 without any boss, so victory must have been
        // cleared at its start.
        p.set("PuzzleBoard", "health", 0);
        p.awaitState(6);
        assertEquals("a new game lost after a win", Boolean.FALSE, p.get("GameScreen", "victory"));
        // The kept file store carries fullVersion into the new launch; startGame(2) then reaches
        // play with world mode 2.
        p = Player.launch(true);
        assertEquals(Boolean.TRUE, p.get("GameScreen", "fullVersion"));
        p.startGame(2);
        assertEquals(2, Player.num(p.get("GameScreen", "world"), "mode"));
    }
}

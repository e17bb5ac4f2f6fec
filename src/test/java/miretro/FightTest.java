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
        p.set("GameScreen", "tick", 148);
        Player.await("the first timetabled enemy", new Player.Check() {
            public boolean ok() throws Exception {
                return Player.num(enemy("enemies", 0), "state") == 1;
            }
        });
        assertEquals(0, Player.num(enemy("enemies", 0), "type"));
        assertEquals(50, Player.num(enemy("enemies", 0), "posX"));
        Player.await("a kill", new Player.Check() {
            public boolean ok() throws Exception {
                return board("cursorIndex") >= 50;
            }
        });
    }

    @Test
    public void enemyShotTakesOneAndShowsTheHitFrame() throws Exception {
        p = Player.launch();
        p.startGame(0);
        final int lives = board("stageCount");
        Object shot = enemy("effects", 0);
        Player.call(shot, "spawn", new Object[] {new Byte((byte) 30), new Integer(board("baseX") + 8),
                new Integer(board("baseY") - 30), new Byte((byte) 4)});
        Player.await("the hit flash", new Player.Check() {
            public boolean ok() throws Exception {
                return p.get("PuzzleBoard", "animating") == Boolean.TRUE;
            }
        });
        assertEquals(lives - 1, board("stageCount"));
        assertEquals(3, Player.num(p.get("GameScreen", "world"), "frame"));
        Player.await("the flash to end", new Player.Check() {
            public boolean ok() throws Exception {
                return p.get("PuzzleBoard", "animating") == Boolean.FALSE;
            }
        });
        assertEquals(lives - 1, board("stageCount"));
        assertEquals(Boolean.FALSE, Player.get(shot, "alive"));
    }

    @Test
    public void ramTakesTwoAndTheLastLifeEndsTheGameWithTheScoreSaved() throws Exception {
        p = Player.launch();
        p.startGame(0);
        final int lives = board("stageCount");
        Player.call(enemy("enemies", 0), "initType", new Object[] {new Byte((byte) 0), new Integer(board("baseX")),
                new Integer(board("baseY"))});
        Player.await("the ram", new Player.Check() {
            public boolean ok() throws Exception {
                return board("stageCount") == lives - 2;
            }
        });
        p.set("PuzzleBoard", "cursorIndex", 700);
        p.set("PuzzleBoard", "stageCount", 1);
        Player.call(enemy("effects", 0), "spawn", new Object[] {new Byte((byte) 30), new Integer(board("baseX") + 8),
                new Integer(board("baseY") - 30), new Byte((byte) 4)});
        p.awaitState(6);
        assertEquals(Boolean.FALSE, p.get("GameScreen", "victory"));
        p.awaitState(1);
        assertEquals(700, ((int[]) Player.get(p.screen("scoreTable"), "scores"))[0]);
    }
}

/*
 * Checks the persistent score ranking and the scrolling text pages. The ranking test uses the file
 * record store: it ends a game at 420 through the pause menu, adds six scores through the table's
 * addScore, relaunches, and reads the ranking page at state 7. The page test holds a direction key
 * and waits on firstLine, lineCount and linesPerPage.
 */
package miretro;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 11 and 12: the ranking kept across launches, and the help and about pages. */
public class PagesTest {

    Player p;

    @Test
    public void rankingKeepsTheFiveBestAcrossLaunches() throws Exception {
        p = Player.launch(true);
        p.startGame(0);
        p.set("PuzzleBoard", "score", 420);
        p.press(Player.SOFT_LEFT);
        p.press(Player.DOWN);
        p.press('5');
        p.awaitState(1);
        Object table = p.screen("scoreTable");
        // With 420 already saved, the seven scores sort to 600, 420, 420, 100, 50, 30, 10; a
        // duplicate is kept twice and only the best five remain.
        int[] points = {100, 600, 420, 50, 30, 10};
        for (int i = 0; i < points.length; i++) {
            Player.call(table, "addScore", new Object[] {new Integer(points[i]), Boolean.FALSE});
        }
        p = Player.launch(true);
        p.awaitState(1);
        p.press(Player.RIGHT);
        p.press('5');
        assertEquals(7, p.state());
        assertArrayEquals(new int[] {600, 420, 420, 100, 50}, p.scores());
    }

    void scroll(final Object page, int key, final boolean toEnd) throws Exception {
        p.down(key);
        Player.await("the page to scroll", new Player.Check() {
            public boolean ok() throws Exception {
                // The last first line is lineCount - linesPerPage: 30 lines with 10 per page
                // scroll to a first line of 20.
                int last = Player.num(page, "lineCount") - Player.num(page, "linesPerPage");
                return Player.num(page, "firstLine") == (toEnd ? last : 0);
            }
        });
        // Holding the key 300 ms more lets the later assert show that scrolling stops at the bound
        // instead of passing it.
        Thread.sleep(300);
        p.up(key);
    }

    @Test
    public void helpAndAboutScrollWithinTheirTextAndGoBack() throws Exception {
        p = Player.launch();
        p.awaitState(1);
        String[] names = {"helpPage", "aboutPage"};
        // One RIGHT here and one per pass reach help, then the item next to it, about.
        p.press(Player.RIGHT);
        for (int i = 0; i < 2; i++) {
            p.press(Player.RIGHT);
            p.press('5');
            assertEquals(i == 0 ? 3 : 11, p.state());
            Object page = p.screen(names[i]);
            assertTrue(Player.num(page, "lineCount") > Player.num(page, "linesPerPage"));
            scroll(page, Player.DOWN, true);
            int last = Player.num(page, "lineCount") - Player.num(page, "linesPerPage");
            assertEquals(last, Player.num(page, "firstLine"));
            // The scroll bar's track is the screen height less 13, and the bar's end must stay
            // within it at the bottom.
            int track = p.num("GameScreen", "screenHeight") - 13;
            assertTrue(Player.num(page, "scrollOffset") + Player.num(page, "scrollBarHeight") <= track);
            scroll(page, Player.UP, false);
            assertEquals(0, Player.num(page, "firstLine"));
            p.press(Player.SOFT_RIGHT);
            assertEquals(1, p.state());
        }
    }

    @Test
    public void textWithSingleCharLineEndsKeepsEveryCharAndMayEndInALineEnd() throws Exception {
        // Launching only brings up the device; the TextViewer is built straight from /lf.txt at
        // 176 by 220.
        Player.launch(); // the running device gives the viewer its font
        TextViewer page = new TextViewer("/lf.txt", 176, 220);
        assertEquals("ab", page.lines[0]);
        assertEquals("cd", page.lines[1]);
    }
}

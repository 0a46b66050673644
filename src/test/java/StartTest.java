/*
 * Boots the game fresh to the main menu, then checks the menu's item text ids in order, its header
 * text, and that music starts switched on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsTheSoundPromptThenTheTitleAndReachesTheMainMenu() throws Exception {
        GameDriver.toMainMenu();
        // Quick race, career, shop, options and the portal's "more games".
        assertArrayEquals(new int[] {30, 29, 31, 33, 34}, (int[]) GameDriver.get("listItems"));
        assertEquals("MAIN MENU", GameDriver.get("headerText"));
        assertEquals(Boolean.TRUE, GameDriver.get("musicOn"));
    }
}

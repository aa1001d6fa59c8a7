/*
 * Drives the main menu with emulated key presses: the cursor wraps between the last and first
 * entries, the 8 and 5 number keys move and select, and the entry with text id 2 starts a game
 * with a balance of 50000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsTheMenuWhoseEntriesStartTheGames() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.menu(7);
        // The entry with text id 7 is the last one, so DOWN wraps the cursor to index 0 and UP
        // wraps it back.
        Phone.press(Phone.DOWN);
        assertEquals(0, canvas.menuCursor);
        Phone.press(Phone.UP);
        assertEquals("Exit", Main.getText(canvas.menuItems[canvas.menuCursor]));
        Phone.menu(2);
        Phone.press('8');
        assertEquals("Career", Main.getText(canvas.menuItems[canvas.menuCursor]));
        // UP returns to the entry with text id 2, and the 5 key starts it as FIRE would.
        Phone.press(Phone.UP, '5');
        Phone.until(() -> GameCanvas.canvasState != 10 && Phone.screen() != null);
        assertEquals(0, BlackjackScreen.mode);
        assertEquals(50000, Phone.screen().player.balance);
        assertNotNull(GameCanvas.header);
        // soft left: back to the menu at any time
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(() -> GameCanvas.canvasState == 10);
    }
}

/*
 * Checks that the music track follows the screen being shown, that the music entry toggles
 * playback, that hiding the canvas releases the player, and that soft-key commands act once. Every
 * test starts on the menu with music on. The canvas's trackRunning flag and GameScreen.currentSong
 * report the track that is playing, and the test waits on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MusicTest {

    private GameCanvas canvas;

    @Before
    public void menu() throws Exception {
        canvas = Phone.start();
        Phone.menu(2);
        // Firing the entry with text id 5 flips GameScreen.musicEnabled, so it is fired only when
        // music is off.
        if (!GameScreen.musicEnabled) {
            Phone.menu(5);
            Phone.press(Phone.FIRE);
        }
        Phone.menu(2);
    }

    private void playing(int track) {
        // Phone.until polls every 5 ms and fails after 20 seconds if the wanted track never runs.
        Phone.until(() -> canvas.trackRunning && GameScreen.currentSong == track);
    }

    @Test
    public void theTrackIsTheOneTheScreenAskedFor() {
        // The menu plays track 0, the quick game plays track 2 and a new career plays track 1.
        playing(0);
        Phone.press(Phone.FIRE);
        playing(2);
        Phone.press(Phone.SOFT_LEFT);
        playing(0);
        Phone.newCareer("Ann");
        playing(1);
        // The career's menu has to be up on screen 10 before FIRE leads to track 2.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.until(() -> Phone.screen().screen == 10 && Phone.get(Phone.screen(), "menuOptions") != null);
        Phone.press(Phone.FIRE);
        playing(2);
    }

    @Test
    public void musicOffStopsItAndOnStartsTheMenusTrack() {
        playing(0);
        Phone.menu(5);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.musicEnabled);
        // Turning music off drops the player at once, and the canvas flag clears within two ticks.
        assertNull(GameScreen.player);
        Phone.ticks(2);
        assertFalse(canvas.trackRunning);
        Phone.press(Phone.FIRE);
        playing(0);
        // after an error no track is tried again
        GameCanvas.musicError = true;
        GameScreen.stopMusic();
        canvas.nextTrack = 1;
        Phone.ticks(3);
        assertEquals(-1, canvas.nextTrack);
        assertNull(GameScreen.player);
        GameCanvas.musicError = false;
    }

    @Test
    public void hidingPausesAndShowingResumes() {
        playing(0);
        Display display = Display.getDisplay(Main.instance);
        // Making a Form current hides the canvas, which must release the player. Showing the
        // canvas again resumes track 0.
        display.setCurrent(new Form("call"));
        Phone.until(() -> GameScreen.player == null && !canvas.trackRunning);
        display.setCurrent(canvas);
        playing(0);
    }

    @Test
    public void softKeyCommandsActOnce() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.screen() != null);
        // Commands are sent through the emulator's DisplayAccess instead of key presses.
        // gameCmdLeft leads back to the menu.
        display.commandAction(GameScreen.gameCmdLeft, canvas);
        Phone.until(() -> GameCanvas.canvasState == 10);
        Phone.newCareer("Ann");
        BlackjackScreen career = Phone.screen();
        Phone.press(Phone.FIRE);
        Phone.until(() -> career.screen == 9 && Phone.get(career, "menuOptions") != null);
        Phone.press(Phone.FIRE);
        Phone.until(() -> ((Boolean) Phone.get(career, "inMessages")).booleanValue());
        // gameCmdRight closes the messages. The three extra ticks check that it did not act a
        // second time: the career stays on screen 9 and the canvas stays current.
        display.commandAction(GameScreen.gameCmdRight, canvas);
        Phone.until(() -> !((Boolean) Phone.get(career, "inMessages")).booleanValue());
        Phone.ticks(3);
        assertEquals(9, career.screen);
        assertTrue(display.getCurrent() == canvas);
    }
}

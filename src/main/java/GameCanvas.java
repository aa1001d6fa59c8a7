/*
 * Runs the game on its own thread. run calls tick about every 50 ms under the canvas lock. tick
 * takes the keys gathered by keyPressed and passes them either to the main menu (canvasState 10)
 * or to the current BlackjackScreen, then starts any requested track. paint takes the same lock,
 * so a frame is never drawn while a tick runs, and it draws either the menu or the screen.
 * startGame leaves the menu by setting canvasState to 0 and creating the screen, and backToMenu
 * and leaveCareer return through showMenu. The static helpers handle sprite packs, random numbers,
 * fixed-point trigonometry, text wrapping and shared drawing.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

// The canvas: the loop that ticks the game, the main menu and the drawing helpers.
public class GameCanvas extends GameScreen implements Runnable {

    /**
     * Target length of one loop pass; run sleeps for whatever part of it the tick left over, but
     * never less than 5 ms.
     */
    private static final int TICK_MILLIS = 50;
    // the soft-key bar at the bottom, below screenHeight
    public static final int SOFT_KEY_BAR = smallFontHeight + 3;

    /**
     * Rises by one on each tick that actually runs, so it stops while the game is paused.
     */
    public static int tickCounter = 0;
    /**
     * Height of the play area: the 208-pixel screen less the soft-key bar, which drawSoftKeys
     * fills from here down to 208.
     */
    public static int screenHeight = 208 - SOFT_KEY_BAR;
    /**
     * Keys currently down as a bit mask: set on press and cleared on release, so a screen can test
     * a key across many ticks, unlike pressedKeys.
     */
    public static int heldKeys = 0;
    // the canvas's state: 10 the main menu, 0 a game
    public static int canvasState = 10;
    /**
     * While set, tick drops track requests instead of playing them.
     */
    public static boolean musicError = false;
    public static Sprite header;
    public static Sprite[] avatars;
    /**
     * Frames of 9 x 5 pixels cut from arrows.png, read left to right then down.
     */
    public static Sprite[] scrollArrows;

    private static final Random random = new Random();
    // the running career: saved by saveCareer and leaveCareer
    private static PlayerData career;

    // the track to start (SONG_FILES), -1 none
    public int nextTrack = 0;
    /**
     * Refreshed at the end of every tick: true only while a player exists and is in the STARTED
     * state.
     */
    public boolean trackRunning = false;
    /**
     * The game in progress; showMenu sets it to null.
     */
    public BlackjackScreen screen;
    // main menu entries, as text ids: 2 quick game, 3 continue, 4 career, 5 music, 7 exit
    public int[] menuItems;
    /**
     * Keys pressed since the last tick. tick reads and clears it in one step, so a key pressed and
     * released between two ticks is still seen, and seen only once.
     */
    private int pressedKeys = 0;
    /**
     * Guards pressedKeys and heldKeys between the event thread and the game thread. It is separate
     * from the canvas lock, so key events never wait for a tick or a paint.
     */
    private final Object keyLock = new Object();
    /**
     * Set by pauseGame. While it holds, tick and paint do nothing, but the loop keeps running and
     * requesting repaints.
     */
    private boolean paused = false;
    /**
     * Cleared by stop; the loop ends after its current pass.
     */
    private boolean running = true;
    /**
     * The name prompt for a new career; it is created from the menu and set back to null once its
     * OK is chosen.
     */
    private TextBox nameBox;
    /**
     * commandAction compares against this by identity to tell the prompt's OK apart from the
     * canvas's own commands.
     */
    private Command nameOk;

    /**
     * Sets the pack to /res_0 before loading the two sprites, so their paths get that prefix.
     * setLoading(true) then resets the pack to empty. The commands labelled with texts 10 and 11
     * are added and the menu is prepared, all before Main starts the thread.
     */
    public GameCanvas() {
        loadResources("/res_0");
        header = new Sprite("header.png");
        scrollArrows = new Sprite("arrows.png").split(9, 5);
        setLoading(true);
        checkTracks();
        gameCmdLeft = new Command(Main.getText(10), Command.SCREEN, 1);
        gameCmdRight = new Command(Main.getText(11), Command.BACK, 1);
        addCommand(gameCmdLeft);
        addCommand(gameCmdRight);
        setCommandListener(this);
        showMenu();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                if (!paused) {
                    tick();
                }
            }
            repaint();
            // Whatever is left of the 50 ms is slept. A tick that took 30 ms sleeps 20; one that
            // took 48 ms would leave 2, but sleeps 5, so the loop always yields to other threads.
            long wait = TICK_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    private void tick() {
        tickCounter++;
        int keys;
        synchronized (keyLock) {
            keys = pressedKeys;
            pressedKeys = 0;
        }
        try {
            // Only the menu or an existing screen receives the keys. Between showMenu and the next
            // startGame, screen is null, and a non-menu state would simply ignore the keys.
            if (canvasState == 10) {
                handleMenuKeys(keys);
            } else if (screen != null) {
                screen.handleKeys(keys);
            }
        } catch (RuntimeException e) {
            // a screen that went back to the menu finishes its tick on what it unloaded
            if (canvasState != 10) {
                e.printStackTrace();
            }
        }
        // Requests wait until the canvas is shown. A track asked for while the name box is current
        // therefore starts once the canvas is back.
        if (nextTrack >= 0 && isShown()) {
            if (!musicError) {
                // a new request replaces a track paused while hidden
                pendingSong = -1;
                playTrack(nextTrack, true);
            }
            // The request is used up even when musicError stopped it from playing, so it is not
            // retried on every tick.
            nextTrack = -1;
        }
        trackRunning = player != null && player.getState() == Player.STARTED;
    }

    /**
     * Called from Main.destroyApp: ends the loop, saves any running career and stops the music.
     */
    public void stop() {
        running = false;
        saveCareer();
        stopMusic();
    }

    public void keyPressed(int keyCode) {
        // The key's mask from getKeyMask is added both to the pending presses and to the held
        // keys.
        int mask = getKeyMask(keyCode);
        synchronized (keyLock) {
            pressedKeys |= mask;
            heldKeys |= mask;
        }
    }

    public void keyReleased(int keyCode) {
        int mask = getKeyMask(keyCode);
        synchronized (keyLock) {
            // Only the held mask is cleared; a press still pending is kept for the next tick.
            heldKeys &= ~mask;
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Commands other than the prompt's OK go to GameScreen's handler. On OK, the typed name
        // starts a career (mode 1) under the canvas lock, so no tick or paint sees the screen half
        // replaced, and then the canvas is made current again.
        if (c != nameOk) {
            super.commandAction(c, d);
            return;
        }
        PlayerData newCareer = new PlayerData();
        newCareer.name = nameBox.getString();
        nameBox = null;
        synchronized (this) {
            startGame(1, newCareer);
        }
        Display.getDisplay(Main.instance).setCurrent(this);
    }

    public void pauseGame() {
        paused = true;
    }

    public void resumeGame() {
        paused = false;
    }

    // quick game left: back to the main menu
    public void backToMenu() {
        showMenu();
    }

    // career left: save it and go back to the main menu
    public void leaveCareer() {
        // The career is saved before the menu is shown. nextTrack 0 is set after stopMusic, so the
        // next shown tick starts track 0 again.
        saveCareer();
        stopMusic();
        showMenu();
        nextTrack = 0;
    }

    // a career starts or goes on: save it
    public static void saveCareer() {
        // career is null during quick games, so nothing is saved then.
        if (career != null) {
            career.save();
        }
    }

    private void showMenu() {
        canvasState = 10;
        screen = null;
        // Each call reads the record store. Continue (3) heads the list only when a saved career
        // loads, so the cursor reset lands on it: with a save the menu has 5 entries, without one
        // it has 4.
        menuItems = PlayerData.load() != null ? new int[]{3, 2, 4, 5, 7} : new int[]{2, 4, 5, 7};
        menuCursor = 0;
    }

    private void startGame(int mode, PlayerData playerData) {
        // Mode 1 is a career and keeps playerData as the record that saveCareer writes. Mode 0, a
        // quick game, clears it, so nothing from that game is saved.
        career = mode == 1 ? playerData : null;
        canvasState = 0;
        stopLeft();
        stopRight();
        screen = new BlackjackScreen(this, mode, playerData);
        // Quick games ask for track 2 and careers for track 1; tick starts the track when the
        // canvas is shown.
        nextTrack = mode == 0 ? 2 : 1;
    }

    private void handleMenuKeys(int keys) {
        // Bit 2 moves up, bit 4 moves down and bit 64 selects, and only the first of these is
        // acted on in a tick. Adding length - 1 before the modulo wraps upward: with 5 entries,
        // cursor 0 becomes (0 + 4) % 5 = 4.
        if ((keys & 2) != 0) {
            menuCursor = (menuCursor + menuItems.length - 1) % menuItems.length;
        } else if ((keys & 4) != 0) {
            menuCursor = (menuCursor + 1) % menuItems.length;
        } else if ((keys & 64) != 0) {
            switch (menuItems[menuCursor]) {
                case 2:
                    startGame(0, new PlayerData());
                    break;
                case 3:
                    // The save is read again here rather than reusing the copy that showMenu
                    // loaded.
                    startGame(1, PlayerData.load());
                    break;
                case 4:
                    // The name box takes at most 12 characters. The game itself starts in
                    // commandAction when OK is chosen.
                    nameBox = new TextBox(Main.getText(8), "", 12, TextField.ANY);
                    nameOk = new Command(Main.getText(64), Command.OK, 1);
                    nameBox.addCommand(nameOk);
                    nameBox.setCommandListener(this);
                    Display.getDisplay(Main.instance).setCurrent(nameBox);
                    break;
                case 5:
                    // Turning music on asks for track 0 on the next tick; turning it off stops the
                    // current track at once.
                    musicEnabled = !musicEnabled;
                    if (musicEnabled) {
                        nextTrack = 0;
                    } else {
                        stopMusic();
                    }
                    break;
                case 7:
                    Main.instance.exit();
                    break;
                default:
                    break;
            }
        }
    }

    public void paint(Graphics g) {
        synchronized (this) {
            // A paused canvas draws nothing, leaving the last frame on screen.
            if (paused) {
                return;
            }
            if (canvasState == 10) {
                paintMenu(g);
            } else if (screen != null) {
                screen.paint(g);
            }
        }
    }

    /**
     * Clears the whole 208 x 208 screen, centres title text 9 near the top, and stacks the entries
     * from y 70 at smallFontHeight + 10 apart, with the selected entry on a panel. While music is
     * off, the music entry shows text 6 instead of 5.
     */
    private void paintMenu(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0x1F6B35);
        g.fillRect(0, 0, 208, 208);
        g.setFont(mediumFont);
        g.setColor(colors[2]);
        g.drawString(Main.getText(9), 104, 24, Graphics.TOP | Graphics.HCENTER);
        g.setFont(smallFont);
        for (int i = 0; i < menuItems.length; i++) {
            int y = 70 + i * (smallFontHeight + 10);
            if (i == menuCursor) {
                drawPanel(g, 44, y - 4, 120, smallFontHeight + 8);
            }
            g.setColor(16776936);
            g.drawString(Main.getText(menuItems[i] == 5 && !musicEnabled ? 6 : menuItems[i]), 104, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Fills the bar below screenHeight and shows the left and right labels only while leftHeld and
     * rightHeld are set. label is centred at x 104, and with arrows the < and > sit 6 pixels
     * beyond its ends: a label 40 wide gives half 26, so < ends at 78 and > starts at 130, around
     * a label spanning 84 to 124.
     */
    public void drawSoftKeys(Graphics g, String label, boolean arrows, int cursor, int count) {
        g.setClip(0, 0, 208, 208);
        g.setColor(3351808);
        g.fillRect(0, screenHeight, 208, 208 - screenHeight);
        g.setFont(smallFont);
        g.setColor(16776936);
        int y = screenHeight + 2;
        if (leftHeld) {
            g.drawString(Main.getText(10), 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (rightHeld) {
            g.drawString(Main.getText(11), 206, y, Graphics.TOP | Graphics.RIGHT);
        }
        if (label != null) {
            g.setColor(colors[2]);
            g.drawString(label, 104, y, Graphics.TOP | Graphics.HCENTER);
            if (arrows) {
                int half = (smallFont.stringWidth(label) >> 1) + 6;
                g.drawString("<", 104 - half, y, Graphics.TOP | Graphics.RIGHT);
                g.drawString(">", 104 + half, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void repaintFrame() {
        // Goes through Main.instance, so it works only after startApp has created the canvas.
        Main.instance.canvas.repaint();
    }

    public static void loadResources(String pack) {
        // Read by the Sprite(String) constructor, so it must be set before the sprites it applies
        // to are created.
        Sprite.pack = pack;
    }

    public static void setLoading(boolean done) {
        // true empties the pack, so later sprites load from the root ("/" + name); false leaves
        // the pack as it is.
        if (done) {
            Sprite.pack = "";
        }
    }

    // 0 .. n - 1
    public static int nextRandom(int n) {
        // n must be positive, as Random.nextInt requires.
        return random.nextInt(n);
    }

    // fixed point with 10 fractional bits
    public static int fixedMul(int a, int b) {
        // The product is taken in long so it cannot overflow before the shift. 1.5 (1536) times
        // 2.0 (2048) gives 3145728, and 3145728 >> 10 = 3072, which is 3.0.
        return (int) (((long) a * b) >> 10);
    }

    // degrees, 1.0 = 1024
    public static int sinFixed(int degrees) {
        // The result is truncated toward zero, so it can come out one smaller in magnitude than
        // rounding would give; sinFixed(90) is exactly 1024.
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    public static int cosFixed(int degrees) {
        // Relies on sin(d + 90) = cos(d): cosFixed(0) = sinFixed(90) = 1024.
        return sinFixed(degrees + 90);
    }

    // lines of at most width pixels, broken at spaces and at '\n'
    public static String[] wrapText(String text, int width, Font font) {
        // Text is split into words at each space or '\n'. A word starts a new line only when the
        // current line is not empty and adding " word" would exceed width, so a single word wider
        // than width stays whole on a line of its own.
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        // The loop runs up to i == length so that the text after the last separator is handled. As
        // a result, empty text gives one empty line, and a trailing '\n' adds an empty last line.
        while (i <= text.length()) {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(i, end);
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // A '\n' or the end of the text closes the line even when more words would fit.
            if (end >= text.length() || text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            i = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(smallFont);
        g.setColor(16776936);
        g.drawString(text, x, y, anchor);
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(3351808);
        // The outline is drawn one pixel smaller than the fill so that it stays inside the filled
        // area.
        g.fillRoundRect(x, y, width, height, 6, 6);
        g.setColor(colors[2]);
        g.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
    }

    // one line scrolled left when wider than its box; returns the scroll position (-1: not scrolled)
    public static int drawScrollText(Graphics g, String text, int x, int y, int width, int height, int color, int scroll) {
        int textWidth = g.getFont().stringWidth(text);
        // Each call moves the text one pixel further. Once the scroll reaches textWidth, the text
        // has left the box and restarts at -width, entering from the right edge. With width 50 and
        // textWidth 80, the first call turns -1 into 0, and after 80 the next value is -50,
        // drawing at x + 50.
        scroll = textWidth <= width ? -1 : (scroll >= textWidth ? -width : scroll + 1);
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.drawString(text, scroll == -1 ? x : x - scroll, y, Graphics.TOP | Graphics.LEFT);
        // The full-screen clip is restored, so later drawing is not cut to this box.
        g.setClip(0, 0, 208, 208);
        return scroll;
    }
}

/*
 * A full-screen canvas that holds menu layout values, turns key codes into bit masks and manages
 * MIDI music through one shared static Player. checkTracks must run before playTrack, because
 * playTrack only builds a player for tracks marked available. Hiding the screen pauses music and
 * stores the current song in pendingSong; showing it resumes that song. A failed start also leaves
 * the track pending and sets GameCanvas.musicError. Soft-key commands are routed through
 * keyPressed using the negative soft-key codes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameScreen extends Canvas implements CommandListener {

    // Global audio settings
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;

    public int menuCursor = 0;
    public int buttonY = 85;
    public int margin = 5;
    public int scrollOffset = 0;
    public int boxY = 75;
    public int selectedOption = 2;
    public int lastKey = 0;
    public int spacingX = 10;
    public int spacingY = 10;
    public int lineGap = 2;

    public static final int[][] buttonPositions = {
            {76, 76}, {153, 92}, {22, 130}, {121, 136}, {28, 20}, {138, 39}
    };
    public static final int[][] buttonFrames = {
            {0, 0}, {0, 1}, {2, 3}, {4, 1}, {6, 3}, {5, 1}
    };
    public static final int[] colors = {0x84525A, 0xE10052, 0xF7EB00, 0x37A3E2, 0x37A341, 0xFFA341, 0xFFA3FF};

    public static final int[][] arrowPositions = {{41, 113}, {128, 113}, {107, 146}};

    // Fonts
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int smallFontHeight = smallFont.getHeight();
    public static final int mediumFontHeight = mediumFont.getHeight();

    /**
     * The first four entries follow the same order as the masks 2, 4, 8 and 16 in getKeyMask.
     */
    public static final String[] NUM_KEYS = {"2", "8", "4", "6", "1", "3", "5"};

    /**
     * These flags are set and cleared only by the start and stop methods below.
     */
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean fireHeld = false;

    public static Command gameCmdLeft = null;
    public static Command gameCmdRight = null;

    public GameScreen() {
        setFullScreenMode(true);
    }

    public void hideNotify() {
        pauseMusic();
    }

    public void showNotify() {
        resumePendingTrack();
    }

    /**
     * Indexed in parallel with SONG_FILES and filled by checkTracks.
     */
    public static boolean[] trackAvailable = new boolean[3];
    public static final String[] SONG_FILES = {"Theme.mid", "Map.mid", "Game1.mid"};

    /**
     * Opens each resource only to test that it exists, then closes it; an exception leaves that
     * entry false.
     */
    public void checkTracks() {
        for (int i = 0; i < 3; i++) {
            try {
                trackAvailable[i] = false;
                InputStream is = Main.instance.getClass().getResourceAsStream("/" + SONG_FILES[i]);
                if (is != null) {
                    trackAvailable[i] = true;
                    is.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static Player player;
    /**
     * A value of -1 means no song; pendingSong uses -1 to mean nothing to resume.
     */
    public static int currentSong = -1;
    public static boolean isLooping = false;
    public static int pendingSong = -1;

    public static void playTrack(int trackIndex, boolean loop) {
        try {
            // The index is recorded even when music is off or the track is missing, so pauseMusic
            // can still remember it.
            currentSong = trackIndex;

            if (!musicEnabled) return;

            if (trackAvailable[trackIndex]) {
                // Any existing player is released first, so only one Player is held at a time.
                if (player != null) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }

                InputStream input = Main.instance.getClass().getResourceAsStream("/" + SONG_FILES[trackIndex]);
                player = Manager.createPlayer(input, "audio/midi");

                boolean success = false;
                // Realize, prefetch and start are retried up to 50 times, and exceptions are
                // swallowed between tries.
                int maxTries = 50;
                int tries = 0;

                // Retry until the player starts
                while (!success && tries < maxTries) {
                    try {
                        player.realize();
                        player.prefetch();
                        if (loop) {
                            // A loop count of -1 makes the Player repeat indefinitely.
                            player.setLoopCount(-1);
                        }
                        isLooping = loop;
                        player.start();
                        success = true;
                    } catch (Exception ignore) {
                    }
                    tries++;
                }
                // After every try fails, the player is closed and the thrown exception reaches the
                // handler below.
                if (!success) {
                    player.close();
                    throw new MediaException(SONG_FILES[trackIndex]);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing stream, clears the player and marks the track pending
            // so resumePendingTrack can retry it.
            e.printStackTrace();
            player = null;
            pendingSong = trackIndex;
            GameCanvas.musicError = true;
        }
    }

    public static void stopMusic() {
        stopPlayer();
    }

    public static void pauseMusic() {
        // The song is saved before stopPlayer, because stopPlayer resets currentSong to -1.
        pendingSong = currentSong;
        stopPlayer();
    }

    /**
     * Returns true when nothing is pending or playback reached STARTED; otherwise pendingSong
     * stays set so a later call can retry.
     */
    public static boolean resumePendingTrack() {
        if (pendingSong == -1) return true;
        playTrack(pendingSong, isLooping);
        if (player != null && player.getState() == Player.STARTED) {
            pendingSong = -1;
            return true;
        }
        return false;
    }

    /**
     * Stop errors are ignored; currentSong is reset only when a player existed.
     */
    public static void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                currentSong = -1;
            }
        } catch (Exception ignore) {
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Every result is a distinct power of two. Keypad digits are checked before game actions, so
     * '2' gives 2 whatever action the device maps it to. FIRE gives 64, the same as '5', and
     * unmatched keys fall through to 32.
     */
    public int getKeyMask(int keyCode) {
        switch (keyCode) {
            case '5':
                return 64;
            case '0':
                return 8192;
        }

        // The soft keys are checked before getGameAction so they get their own bits.
        if (keyCode == SOFT_LEFT_KEY) return 128;
        if (keyCode == SOFT_RIGHT_KEY) return 256;

        switch (keyCode) {
            case '2':
                return 2;
            case '8':
                return 4;
            case '4':
                return 8;
            case '6':
                return 16;
            case '1':
                return 512;
            case '3':
                return 1024;
            case '7':
                return 2048;
            case '9':
                return 4096;
            case KEY_STAR:
                return 16384;
        }

        int action = getGameAction(keyCode);
        switch (action) {
            case UP:
                return 2;
            case DOWN:
                return 4;
            case LEFT:
                return 8;
            case RIGHT:
                return 16;
            case FIRE:
                return 64;
            // 42 is the character code of '*', the same key as KEY_STAR above.
            case 42:
                return 16384;
            default:
                return 32;
        }
    }

    public void paint(Graphics g) {
    }

    public void startLeft() {
        leftHeld = true;
    }

    public void stopLeft() {
        leftHeld = false;
    }

    public void startRight() {
        rightHeld = true;
    }

    public void stopRight() {
        rightHeld = false;
    }

    public void startFire() {
        fireHeld = true;
    }

    public void stopFire() {
        fireHeld = false;
    }

    /**
     * These negative codes are compared in getKeyMask and passed to keyPressed by commandAction.
     */
    public static int SOFT_LEFT_KEY = -6;
    public static int SOFT_RIGHT_KEY = -7;

    /**
     * Commands are turned into soft-key presses, so they follow the same key handling as the
     * physical soft keys.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == gameCmdLeft) {
            keyPressed(SOFT_LEFT_KEY);
        } else if (c == gameCmdRight) {
            keyPressed(SOFT_RIGHT_KEY);
        }
    }
}

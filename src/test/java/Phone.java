import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator, headless, and plays it by key presses.
public class Phone {

    /**
     * Key codes passed straight to keyPressed; the arrows, soft keys and FIRE all use negative
     * codes.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    /**
     * Synchronized with the flag, so the MIDlet is launched only once per JVM; later calls just
     * wait for its canvas.
     */
    public static synchronized GameCanvas start() throws Exception {
        if (!started) {
            // Set before the emulator starts, so AWT never needs a display.
            System.setProperty("java.awt.headless", "true");
            // With the system class loader the MIDlet's classes are the ones the tests use, so
            // their static fields can be read and set directly. The screen is 208 by 208.
            Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "208", "208", "Main"});
            started = true;
        }
        until(() -> Main.instance != null && Main.instance.canvas != null);
        return Main.instance.canvas;
    }

    public static BlackjackScreen screen() {
        return Main.instance.canvas.screen;
    }

    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            hold(keyCode, 1);
        }
    }

    public static void hold(int keyCode, int ticks) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
        display.keyPressed(keyCode);
        ticks(ticks);
        display.keyReleased(keyCode);
        // One more tick after the release, so the next key counts as a new press.
        ticks(1);
    }

    public static void ticks(int n) {
        // Counts from the current tick, so this waits at least n ticks however long they take.
        int end = GameCanvas.tickCounter + n;
        until(() -> GameCanvas.tickCounter >= end);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void until(Condition condition) {
        // Polls every 5 ms for up to 20 seconds. An exception from the condition fails at once
        // instead of being retried, so conditions check for null before using a field.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // soft left until the main menu shows, then the cursor on the entry with that text id
    public static void menu(int textId) {
        // The press sits inside the condition, so each poll presses once and then checks again. A
        // text id not in the menu ends in the timeout.
        until(() -> {
            if (GameCanvas.canvasState != 10) {
                press(SOFT_LEFT);
            }
            return GameCanvas.canvasState == 10;
        });
        GameCanvas canvas = Main.instance.canvas;
        until(() -> {
            if (canvas.menuItems[canvas.menuCursor] != textId) {
                press(DOWN);
            }
            return canvas.menuItems[canvas.menuCursor] == textId;
        });
    }

    // a card of value 2..10, or 11 for an ace
    public static int card(int value) {
        // Gives a card index: 2..9 become 0..7, 10 becomes 8, an ace becomes 12. card(7) is 5.
        return value == 11 ? 12 : value == 10 ? 8 : value - 2;
    }

    // the shoe holds these cards next, in the order they are dealt
    public static void rig(int... values) {
        int[] deck = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            deck[i] = card(values[i]);
        }
        // The whole shoe is replaced, so the deal uses exactly these cards from position 0.
        BlackjackScreen.deck = deck;
        set(screen(), "deckPos", Integer.valueOf(0));
    }

    public static int stage() {
        return getInt(screen(), "stage");
    }

    // waits until the player has a choice, or the round is settled
    public static void settle() {
        BlackjackScreen s = screen();
        // The round is settled (stage 5, 7 or 17), or a menu is up in stage 0, 1 or 3 before
        // dealPhase 2, and effects is null.
        Condition turn = () -> s.effects == null && (stage() == 5 || stage() == 7 || stage() == 17
                || ((stage() == 1 || stage() == 3 || stage() == 0) && get(s, "menuOptions") != null && getInt(s, "dealPhase") < 2));
        // a new hand's menu comes a tick before its total is looked at
        until(turn);
        ticks(2);
        until(turn);
    }

    // the cursor on that action, then fire
    public static void choose(int action) {
        BlackjackScreen s = screen();
        until(() -> {
            int[] options = (int[]) get(s, "menuOptions");
            // RIGHT steps through the options; an action that is not offered ends in the timeout.
            if (options[getInt(s, "menuCursor")] != action) {
                press(RIGHT);
            }
            return options[getInt(s, "menuCursor")] == action;
        });
        press(FIRE);
        settle();
    }

    // deals the rigged cards at the current bet and waits for the player's turn
    public static void deal(int... values) {
        rig(values);
        // Action 0 of the betting menu deals.
        choose(0);
    }

    // from a settled round's remark to the next bet
    public static void next() {
        until(() -> ((Boolean) get(screen(), "messageDone")).booleanValue());
        press(FIRE);
        until(() -> stage() == 0 && get(screen(), "menuOptions") != null);
    }

    // Career from the menu, the name typed in the name box
    public static BlackjackScreen newCareer(String name) {
        GameCanvas canvas = Main.instance.canvas;
        // Entry 4 is Career. The name is set on the box and its OK command is sent directly, so no
        // keys are typed.
        menu(4);
        press(FIRE);
        until(() -> get(canvas, "nameBox") != null);
        TextBox nameBox = (TextBox) get(canvas, "nameBox");
        nameBox.setString(name);
        MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess().commandAction((Command) get(canvas, "nameOk"), nameBox);
        until(() -> screen() != null && screen().screen == 8 && get(screen(), "menuOptions") != null);
        return screen();
    }

    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // A Class target reads a static field. getDeclaredField finds only fields declared on that
        // exact class, not inherited ones.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

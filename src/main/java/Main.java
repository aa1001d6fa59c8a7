/*
 * Entry point of the MIDlet. The first startApp creates the GameCanvas, starts its loop on a new
 * thread and stores itself in instance for the static helpers; later calls only make the canvas
 * current again. destroyApp stops the canvas, which saves a running career. getText serves
 * numbered strings from /texts.txt, read once on first use, and the two-argument form fills {n}
 * placeholders.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static Main instance;
    // the texts of /texts.txt: the line number is the id
    private static String[] texts;
    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its thread are created only once.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static String getText(int id) {
        if (texts == null) {
            Vector lines = new Vector();
            // An empty entry comes first, so the file's first line gets id 1.
            lines.addElement("");
            try {
                InputStream in = Main.class.getResourceAsStream("/texts.txt");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                for (int c = reader.read(); c != -1; c = reader.read()) {
                    if (c == '\n') {
                        lines.addElement(line.toString());
                        line.setLength(0);
                    } else if (c == '\\' && (c = reader.read()) == 'n') {
                        line.append('\n');
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                }
                // A last line with no newline after it is still kept.
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        // Ids past the end give an empty string.
        return id < texts.length ? texts[id] : "";
    }

    // the text with {0}, {1} ... replaced by args
    public static String getText(int id, String[] args) {
        String text = getText(id);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only one-digit placeholders are replaced, and only when their index is below
            // args.length; any other {x} is copied as it is. For example, "Pay {0}" with args
            // {"650"} gives "Pay 650".
            if (c == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}' && text.charAt(i + 1) - '0' < args.length) {
                out.append(args[text.charAt(i + 1) - '0']);
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}

/*
 * A Sprite is a rectangle inside an image. The name constructor loads an image from the current
 * pack, split cuts the rectangle into equal frames that all share the same Image, and draw copies
 * only that rectangle to the screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    // the pack that new Sprite(name) reads from, set by GameCanvas.loadResources
    public static String pack = "";

    public Image image;
    public int x, y;
    public int width, height;

    public Sprite(String name) {
        // The pack is read at construction, so it must be set before the sprite is created.
        this(load(pack + "/" + name));
    }

    public Sprite(Image img) {
        this(img, 0, 0, img.getWidth(), img.getHeight());
    }

    private Sprite(Image img, int frameX, int frameY, int w, int h) {
        image = img;
        x = frameX;
        y = frameY;
        width = w;
        height = h;
    }

    private static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // A missing image turns into an unchecked exception that names the path.
            throw new RuntimeException(path + ": " + e);
        }
    }

    // frames of w x h, row by row
    public Sprite[] split(int w, int h) {
        // Pixels on the right or bottom that do not fill a whole frame are dropped. A 20 x 12
        // sprite split 9 x 5 gives 2 columns and 2 rows, so 4 frames, numbered left to right and
        // then down.
        int columns = width / w;
        Sprite[] frames = new Sprite[columns * (height / h)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Sprite(image, x + (i % columns) * w, y + (i / columns) * h, w, h);
        }
        return frames;
    }

    public void draw(Graphics g, int px, int py) {
        draw(g, px, py, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int px, int py, int anchor) {
        g.drawRegion(image, x, y, width, height, 0, px, py, anchor);
    }
}

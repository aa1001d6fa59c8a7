/*
 * Moves one sprite over a frame array, either in a straight line toward an end point or by
 * drifting vertically while swaying sideways along a sine curve. Frames must be set and start
 * called before update or draw. start resets the state, converts pixel coordinates to fixed point
 * and derives per-tick velocities from the duration. Each update advances one tick and refreshes
 * pixelX and pixelY, which draw uses together with the current frame.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {

    private static final int MODE_LINEAR = 0;
    public static final int MODE_CIRCULAR = 3;

    public int moveType;
    public Sprite[] frames = null;

    // Positions and velocities are fixed point with 10 fractional bits
    public int startX, startY, endX, endY;
    public int duration;
    public int ticks = 0;

    public int pixelX, pixelY;
    public int xFixed, yFixed, velX, velY;

    public int cycleCount;
    public int frameIndex;
    public int frameCount;
    public boolean finished;

    public int radius;
    public int period;
    public int holdTicks;
    public int angleStep;

    public AnimatedSprite(int type) {
        moveType = type;
    }

    public void reset() {
        pixelX = pixelY = 0;
        velX = velY = 0;
        frameIndex = 0;
        cycleCount = 0;
        ticks = 0;
        finished = false;

        holdTicks = 0;
        frameCount = 0;
    }

    public void setFrame(Sprite frame) {
        frames = new Sprite[]{frame};
    }

    public void setFrames(Sprite[] frameArray) {
        frames = frameArray;
    }

    public void start(int sx, int sy, int ex, int ey, int dur, int frameTotal) {
        reset();

        // Shifting left by 10 gives fixed point, so sx = 3 becomes 3072.
        startX = xFixed = sx << 10;
        startY = yFixed = sy << 10;
        pixelX = sx;
        pixelY = sy;

        switch (moveType) {

            case MODE_CIRCULAR:

                endX = ex << 10;
                endY = ey << 10;

                radius = 60 * 256;
                period = 10 + GameCanvas.nextRandom(30);

                frameIndex = GameCanvas.nextRandom(frameTotal);
                angleStep = 5 + GameCanvas.nextRandom(3) * 5;
                angleStep *= GameCanvas.nextRandom(2) == 1 ? -1 : 1;

                // At tick 0 the sine term is taken at angle 0, so the starting sideways offset
                // follows from sinFixed(0).
                velX = GameCanvas.fixedMul(radius, GameCanvas.sinFixed(-angleStep * ticks));
                pixelX = ((xFixed + velX) >> 10);

                // dur must be nonzero; the result is the vertical distance divided evenly over dur
                // ticks.
                velY = ((endY - startY) / dur);
                break;

            case MODE_LINEAR:

                endX = ex << 10;
                endY = ey << 10;

                // Example: sx = 0, ex = 10, dur = 4 gives endX = 10240 and velX = 2560, which is
                // 2.5 pixels per tick.
                velX = (endX - startX) / dur;
                velY = (endY - startY) / dur;
                break;
        }

        frameCount = frameTotal;
        duration = dur;
    }

    public void update() {

        if (finished) return;

        switch (moveType) {

            case MODE_CIRCULAR:

                yFixed += velY;

                // The remainder keeps the angle between -359 and 359; with angleStep 10 at tick 40
                // it is -400 % 360 = -40.
                int angle = (-angleStep * ticks) % 360;
                velX = GameCanvas.fixedMul(radius, GameCanvas.sinFixed(angle));

                // The frame advances every period ticks, including tick 0, and wraps back to the
                // first frame.
                if (ticks % period == 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) frameIndex = 0;
                }

                pixelX = ((xFixed + velX) >> 10);
                pixelY = (yFixed >> 10);

                // Once the sprite is fully above the top edge, its y is moved back down to 208
                // minus the frame height.
                if (pixelY < -frames[0].height) {
                    yFixed = (208 - frames[0].height) << 10;
                }

                // Circular movement ends after the duration in ticks, not at a position.
                if (ticks >= duration) finished = true;
                break;

            case MODE_LINEAR:

                xFixed += velX;
                // Clamping stops integer steps from passing the end point, so the equality test
                // below can succeed.
                if ((velX < 0 && xFixed < endX) || (velX > 0 && xFixed > endX)) xFixed = endX;

                yFixed += velY;
                if ((velY < 0 && yFixed < endY) || (velY > 0 && yFixed > endY)) yFixed = endY;

                if (xFixed == endX && yFixed == endY) {
                    finished = true;
                    xFixed = endX;
                    yFixed = endY;
                }

                pixelX = xFixed >> 10;
                pixelY = yFixed >> 10;
                break;
        }

        ticks++;
    }

    public void draw(Graphics g) {
        frames[frameIndex].draw(g, pixelX, pixelY);
    }
}

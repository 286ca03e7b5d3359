/*
 * Stand-in for the host's javax.microedition.lcdui.game.Sprite. MicroEmulator 2.0.4's setTransform
 * keeps the layer's width and height as they were, where MIDP 2.0 swaps them for a turn by 90 or
 * 270 degrees; the image viewer swaps them back to put the reference pixel in the middle of the
 * unturned picture, so a turned picture was drawn off-centre. This one stands ahead of
 * MicroEmulator's on the class path (with --appclassloader system). Only the members that the
 * program uses: the transforms, one frame, the whole image.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_MIRROR_ROT270 = 4;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR_ROT90 = 7;

    private final Image image;
    private int transform;
    private int refX;
    private int refY;

    public Sprite(Image image) {
        super(0, 0, image.getWidth(), image.getHeight(), true);
        this.image = image;
    }

    /** Turns the frame about its reference pixel, which keeps its place on the screen. */
    public void setTransform(int transform) {
        int x = getX() + turned(false);
        int y = getY() + turned(true);
        this.transform = transform;
        boolean across = (transform & 4) != 0;
        setSize(across ? image.getHeight() : image.getWidth(), across ? image.getWidth() : image.getHeight());
        setRefPixelPosition(x, y);
    }

    /** A pixel of the unturned frame; the sprite stays where it is. */
    public void defineReferencePixel(int x, int y) {
        refX = x;
        refY = y;
    }

    /** Moves the sprite so that its reference pixel lies at (x, y). */
    public void setRefPixelPosition(int x, int y) {
        setPosition(x - turned(false), y - turned(true));
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, getX(), getY(),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The reference pixel's place in the turned frame, across or down: a transform with 2 in it
     * mirrors the frame left to right, with 1 top to bottom, and then with 4 swaps the two axes.
     */
    private int turned(boolean down) {
        int x = (transform & 2) != 0 ? image.getWidth() - 1 - refX : refX;
        int y = (transform & 1) != 0 ? image.getHeight() - 1 - refY : refY;
        return ((transform & 4) != 0) == down ? x : y;
    }
}

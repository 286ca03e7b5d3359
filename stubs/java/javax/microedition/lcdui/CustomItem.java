/*
 * Stand-in for the host's javax.microedition.lcdui.CustomItem. MicroEmulator 2.0.4's Form never
 * calls a CustomItem's traverse or traverseOut, and hands the select key to Item.select instead
 * of the item's keyPressed, so a row of the folder tree could neither know it has the focus nor
 * see the select key. This one stands ahead of MicroEmulator's on the class path (with
 * --appclassloader system) and turns the Form's focus changes and select into those calls.
 * Only the members that the program uses.
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item {
    protected CustomItem(String label) {
        super(label);
    }

    protected abstract int getMinContentWidth();

    protected abstract int getMinContentHeight();

    protected abstract int getPrefContentWidth(int height);

    protected abstract int getPrefContentHeight(int width);

    protected abstract void paint(Graphics g, int w, int h);

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        return false;
    }

    protected void traverseOut() {
    }

    protected void keyPressed(int keyCode) {
    }

    protected final void repaint() {
        super.repaint();
    }

    boolean isFocusable() {
        return true;
    }

    int getHeight() {
        return super.getHeight() + getPrefContentHeight(-1);
    }

    int paint(Graphics g) {
        paintContent(g);
        int top = super.getHeight();
        int h = getPrefContentHeight(-1);
        g.translate(0, top);
        paint(g, getPrefContentWidth(h), h);
        g.translate(0, -top);
        return top + h;
    }

    void setFocus(boolean focus) {
        boolean had = hasFocus();
        super.setFocus(focus);
        if (focus && !had) {
            traverse(Canvas.DOWN, owner == null ? 0 : owner.getWidth(), owner == null ? 0 : owner.getHeight(),
                    new int[] {0, 0, getPrefContentWidth(-1), getPrefContentHeight(-1)});
        } else if (!focus && had) {
            traverseOut();
        }
    }

    /** The Form moves on to the next item: a row has nothing to scroll through inside it. */
    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return Integer.MAX_VALUE;
    }

    boolean select() {
        keyPressed(Display.getKeyCode(Canvas.FIRE));
        return true;
    }
}

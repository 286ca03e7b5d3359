package minovex;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of the folder tree: the icon at the row's indent, then the label. Gaining focus
 * reports code 0 to the form, the select key reports -20.
 */
public final class ListEntry extends CustomItem
{
  public static int screenWidth = 176;
  public static int lineHeight = 16;

  public String path;
  private FolderTreeForm form;
  private int number;
  private String label;
  private Image icon;
  private int indent;
  private boolean focused = false;

  public ListEntry(FolderTreeForm form, int number, String path, String label, Image icon, int indent)
  {
    super(null);
    this.form = form;
    this.number = number;
    this.path = path;
    this.label = label;
    this.icon = icon;
    this.indent = indent;
  }

  private int rowHeight()
  {
    return Math.max(lineHeight, icon == null ? 0 : icon.getHeight());
  }

  protected int getMinContentWidth()
  {
    return screenWidth;
  }

  protected int getMinContentHeight()
  {
    return rowHeight();
  }

  protected int getPrefContentWidth(int height)
  {
    return screenWidth;
  }

  protected int getPrefContentHeight(int width)
  {
    return rowHeight();
  }

  protected void paint(Graphics g, int w, int h)
  {
    if (focused)
    {
      g.setColor(0, 0, 128);
      g.fillRect(0, 0, w, h);
      g.setColor(255, 255, 255);
    }
    else
    {
      g.setColor(0, 0, 0);
    }
    int x = indent;
    if (icon != null)
    {
      g.drawImage(icon, x, h / 2, Graphics.LEFT | Graphics.VCENTER);
      x += icon.getWidth() + 2;
    }
    g.setFont(Font.getDefaultFont());
    g.drawString(label, x, (h - Font.getDefaultFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect)
  {
    if (!focused)
    {
      focused = true;
      repaint();
      form.onResult(this, 0);
      return true;
    }
    // A row has nothing to move through inside it, so focus goes on to the next row.
    return false;
  }

  protected void traverseOut()
  {
    focused = false;
    repaint();
  }

  protected void keyPressed(int keyCode)
  {
    if (keyCode == -20)
      form.onResult(this, -20);
  }
}

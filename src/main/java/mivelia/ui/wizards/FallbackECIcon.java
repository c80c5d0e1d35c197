package mivelia.ui.wizards;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A small boxed minus sign, or plus sign when collapsed, drawn with colors
 * taken from the {@link UIManager}.
 *
 */
class FallbackECIcon implements Icon {
  private static final int SIZE = 11;
  private final boolean collapsed;

  /**
   * Creates a new icon that can be either collapsed or expanded.
   *
   * @param collapsed whether collapsed (otherwise expanded)
   */
  public FallbackECIcon(boolean collapsed) {
    this.collapsed = collapsed;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setColor(UIManager.getColor("Label.background"));
    // Fill and border span SIZE-1 pixels, so the one-pixel border stroke stays inside the 11-pixel
    // icon.
    g2.fillRect(x, y, SIZE-1, SIZE-1);
    g2.setColor(UIManager.getColor("Tree.hash"));
    g2.drawRect(x, y, SIZE-1, SIZE-1);
    g2.setColor(UIManager.getColor("Tree.foreground"));
    // With SIZE 11 the bar runs from x+2 to x+8 at y+5; when collapsed, a vertical bar at x+5
    // turns it into a plus.
    g2.drawLine(x+2, y+SIZE/2, x+SIZE-3, y+SIZE/2);
    if (collapsed) {
      g2.drawLine(x+SIZE/2, y+2, x+SIZE/2, y+SIZE-3);
    }
  }

  @Override
  public int getIconWidth() {
    return SIZE;
  }

  @Override
  public int getIconHeight() {
    return SIZE;
  }
}

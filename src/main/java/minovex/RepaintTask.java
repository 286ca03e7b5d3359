package minovex;

import java.util.TimerTask;

/**
 * Repaints the player on each tick of its timer, so the clock and the position keep moving.
 */
public final class RepaintTask extends TimerTask
{
  private PlayerCanvas canvas;

  RepaintTask(PlayerCanvas canvas)
  {
    this.canvas = canvas;
  }

  public final void run()
  {
    canvas.repaint();
  }
}

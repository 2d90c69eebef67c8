import java.util.Timer;

import javax.microedition.lcdui.Image;

final class PlayableItem extends BaseItem {
  boolean active, started;

  PlayableItem(final SearchCanvas loader, final Image image,
      final String title, final String url, final int x, final int y) {
    super(image, title, url, x, y);
  }

  /**
   * Each call with true starts a new Timer running RefreshTask every 200 ms; false clears the
   * label.
   */
  public final void setActive(final boolean active) {
    this.active = active;
    started = active;
    if (!started) {
      label = "";
    }
    Timer animation = null;
    RefreshTask timerTask = null;
    if (this.active) {
      animation = new Timer();
      timerTask = new RefreshTask(this);
    }
    if (this.active) {
      animation.schedule(timerTask, 0, 200);
    }
  }

  public final boolean isStarted() {
    return started;
  }
}

import java.util.Timer;

import javax.microedition.lcdui.Image;

final class PlayableItem extends BaseItem {
  boolean active, started;
  /** Refreshes the item while it is active; the next setActive cancels it. */
  private Timer animation;

  PlayableItem(final SearchCanvas loader, final Image image,
      final String title, final String url, final int x, final int y) {
    super(image, title, url, x, y);
  }

  /**
   * Each call stops the last Timer, and a call with true starts a new one running RefreshTask
   * every 200 ms; false clears the label.
   */
  public final void setActive(final boolean active) {
    this.active = active;
    started = active;
    if (!started) {
      label = "";
    }
    if (animation != null) {
      animation.cancel();
    }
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

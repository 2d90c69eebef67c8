import java.util.TimerTask;

/**
 * Periodically refreshes a PlayableItem and cancels itself once the item is no longer active.
 */
final class RefreshTask extends TimerTask {
  private final PlayableItem owner;

  RefreshTask(PlayableItem me) {
    owner = me;
  }

  public final void run() {
    owner.refresh();
    if (!owner.active) {
      owner.active = false;
      owner.status = "";
      cancel();
    }
    // started follows active after every run, so it is false once the task cancels.
    owner.started = owner.active;
  }
}

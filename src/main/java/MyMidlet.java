import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMidlet extends MIDlet {
  Display display;
  private SearchCanvas canvas;

  public MyMidlet() {
    display = Display.getDisplay(this);
    canvas = new SearchCanvas(this);
  }

  private boolean firstStart = true;

  /**
   * Shows the canvas. On the first start the data is requested when none is stored or when it
   * is older than the configured number of days; otherwise the stored data is used.
   */
  public void startApp() {
    display.setCurrent(canvas);
    // startApp runs again after every resume; only the first start requests or reuses data.
    if (!firstStart)
      return;
    boolean expired = false;
    // Days to milliseconds. The day product is computed in int before the long multiply, so 7 days
    // gives 604,800 s and then 604,800,000 ms.
    long maxAge = canvas.languageCacheDays * 24 * 60 * 60 * 1000L;
    if (SearchCanvas.imageData != null && System.currentTimeMillis() - SearchCanvas.lastCheckTime > maxAge)
      expired = true;
    // With no stored data there is nothing to compare against, so the full request is always made.
    if (SearchCanvas.imageData == null) {
      SearchCanvas.lastCheckTime = System.currentTimeMillis();
      new AuthenticatedHttpClient().scheduleRequest(canvas, getAppProperty("Langauge-API"), (byte) 0);
    } else if (expired) {
      SearchCanvas.lastCheckTime = System.currentTimeMillis();
      new AuthenticatedHttpClient().scheduleRequest(canvas, getAppProperty("Langauge-API") + SearchCanvas.languageVersion, (byte) 0);
    } else
      canvas.onDataReady((byte) 1);
    firstStart = false;
  }

  /**
   * Hook method called when app is paused
   */
  public void pauseApp() {
  }

  /**
   * Called by the platform when the MIDlet is about to terminate. Stops the canvas and saves the
   * stored data if it is complete.
   */
  public void destroyApp(boolean unconditional) {
    canvas.running = false;
    if (SearchCanvas.imageData != null && SearchCanvas.imageData[SearchCanvas.imageData.length - 1] != null)
      canvas.store.save();
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RestartTest {
  private static final long DAY = 24 * 60 * 60 * 1000L;

  @BeforeClass
  public static void gridUp() throws Exception {
    Phone.gridUp();
  }

  /** Exit with Yes on prompt 25, then start the MIDlet again on the same record store. */
  private static SearchCanvas exitAndRestart() throws Exception {
    SearchCanvas old = Phone.canvas();
    Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE);
    assertFalse(old.running);
    String store = Phone.field(old.store, "storeName");
    assertTrue(new File(System.getProperty("phone.home"), ".microemulator/suite-null/" + store + ".rs").isFile());
    SearchCanvas.imageData = null; // a new start has only what the record store holds
    Phone.startMidlet();
    Phone.waitFor("the new canvas", () -> Phone.canvas() != old);
    return Phone.canvas();
  }

  @Test
  public void recentDataBuildsTheGridWithoutARequest() throws Exception {
    int requests = Phone.stubRequests.size();
    SearchCanvas canvas = exitAndRestart();
    Phone.waitFor("the grid", () -> SearchCanvas.screenState == 3);
    assertEquals(15, canvas.pageImages.length);
    assertEquals(14, canvas.resultGrid.itemCount);
    assertEquals(44, canvas.resultImages[0].getWidth());
    assertEquals("News", SearchCanvas.titles[0]);
    assertEquals("Home us-en", SearchCanvas.tabs[0][1]);
    assertEquals(requests, Phone.stubRequests.size());
  }

  @Test
  public void staleLanguagesAskWithTheStoredVersionAndKeepTheData() throws Exception {
    SearchCanvas.lastCheckTime = System.currentTimeMillis() - 8 * DAY;
    int requests = Phone.stubRequests.size();
    SearchCanvas canvas = exitAndRestart();
    Phone.waitFor("the grid", () -> canvas.resultGrid != null && SearchCanvas.screenState == 3);
    assertEquals(Arrays.asList("/langs?pv=3", "/langs?pv=3"), Phone.stubRequests.subList(requests, Phone.stubRequests.size()));
    assertEquals(14, canvas.resultGrid.itemCount);
  }

  @Test
  public void failedSaveKeepsTheStoredRecord() throws Exception {
    exitAndRestart();
    Phone.waitFor("the grid", () -> SearchCanvas.screenState == 3);
    SearchCanvas.tabLabel = null; // a config without a TodayOption
    SearchCanvas canvas = exitAndRestart();
    Phone.waitFor("the grid", () -> canvas.resultGrid != null && SearchCanvas.screenState == 3);
    assertEquals("Reload popular results", SearchCanvas.tabLabel);
  }

  @Test
  public void staleConfigRaisesTheUpdatePrompt() throws Exception {
    SearchCanvas.lastRefreshTime = System.currentTimeMillis() - 15 * DAY;
    exitAndRestart();
    Phone.waitFor("the update prompt", () -> SearchCanvas.screenState == 4);
    assertEquals(26, SearchCanvas.messageCode);
    Phone.press(Phone.FIRE); // No
    assertEquals(3, SearchCanvas.screenState);
  }
}

/*
 * Runs menu actions against one grid that is started once for the class. The methods are prefixed
 * a_ to g_ and run in name order, because each leaves the canvas in the state the next expects,
 * including configVersion, which b_ lowers. A menu row is chosen by opening the menu with
 * LEFT_SOFT, moving with DOWN and picking with LEFT_SOFT again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  private static SearchCanvas canvas;

  @BeforeClass
  public static void gridUp() throws Exception {
    canvas = Phone.gridUp();
  }

  private static boolean menuOpen() throws Exception {
    return Phone.<Boolean>field(canvas, "menuOpen");
  }

  @Test
  public void a_updateCheckWithNothingNewSaysUpdateComplete() throws Exception {
    Phone.press(Phone.LEFT_SOFT);
    assertTrue(menuOpen());
    assertEquals(11, SearchCanvas.rightSoftKey); // Cancel
    Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
    // Picking the update row asks first, and requestInFlight is already set while the prompt is
    // shown; c_ checks that answering No clears it.
    assertEquals(26, SearchCanvas.messageCode);
    assertTrue(SearchCanvas.requestInFlight);
    Phone.press(Phone.RIGHT, Phone.FIRE); // Yes
    Phone.waitFor("Update complete", () -> SearchCanvas.messageCode == 24);
    // pv carries the config version 12 that was cached when the grid first started.
    assertTrue(Phone.stubRequests.contains("/config?c=us&l=en&pv=12"));
    assertEquals("Update complete.", SearchCanvas.errorText);
    Phone.press(Phone.FIRE); // OK
    assertEquals(3, SearchCanvas.screenState);
    assertFalse(SearchCanvas.requestInFlight);
  }

  @Test
  public void b_updateCheckWithANewVersionBuildsANewGrid() throws Exception {
    ThumbnailGrid old = canvas.resultGrid;
    // Lowering the cached version to 11 makes the same reply count as newer, so a new grid is
    // built and configVersion returns to 12.
    SearchCanvas.configVersion = "11";
    Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
    Phone.waitFor("the new grid", () -> canvas.resultGrid != old && Phone.imagesLoaded());
    assertTrue(Phone.stubRequests.contains("/config?c=us&l=en&pv=11"));
    assertEquals("12", SearchCanvas.configVersion);
    assertNotSame(old, canvas.resultGrid);
  }

  @Test
  public void c_noOnTheUpdatePromptReleasesTheLock() throws Exception {
    int requests = Phone.stubRequests.size();
    Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT);
    assertTrue(SearchCanvas.requestInFlight);
    Phone.press(Phone.FIRE); // No has the focus
    assertEquals(3, SearchCanvas.screenState);
    assertFalse(SearchCanvas.requestInFlight);
    // No request reaches the server when the prompt is declined.
    assertEquals(requests, Phone.stubRequests.size());
  }

  @Test
  public void d_rowsBlockedByAPendingRequestDoNothing() throws Exception {
    // With a request marked as pending, the same keys neither open a dialog nor leave the menu
    // open; the flag is reset afterwards so later tests are not blocked.
    SearchCanvas.requestInFlight = true;
    Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT);
    assertEquals(3, SearchCanvas.screenState);
    assertFalse(menuOpen());
    SearchCanvas.requestInFlight = false;
  }

  @Test
  public void e_lastEntryOpensItsLink() throws Exception {
    // Four DOWN presses reach the last row, whose link is the help page.
    Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
    Phone.waitFor("the link", () -> Phone.platformRequests.contains(Phone.base + "/go/help"));
    assertFalse(menuOpen());
  }

  @Test
  public void f_firstRowOnTheSecondTabReloadsTheResults() throws Exception {
    // The test reaches the second tab with four RIGHT presses and later returns to tab 0 with one
    // LEFT.
    Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    Phone.waitFor("the results", () -> canvas.results != null && !SearchCanvas.requestInFlight);
    // popularRequests counts the /popular paths in the server log, so the reload shows up as
    // exactly one more.
    long before = Phone.popularRequests();
    Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
    Phone.waitFor("the reload", () -> Phone.popularRequests() == before + 1);
    Phone.waitFor("the results", () -> canvas.results != null && !SearchCanvas.requestInFlight);
    Phone.press(Phone.LEFT);
    assertEquals(0, (int) Phone.<Integer>field(canvas, "tabIndex"));
  }

  @Test
  public void g_changeCountryShowsTheListAndBackReturns() throws Exception {
    Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
    // Change country shows the country list with Back on the right soft key, and Back returns to
    // the grid without leaving a request pending.
    assertEquals(2, SearchCanvas.screenState);
    assertEquals("Back", SearchCanvas.buttonLabels[SearchCanvas.rightSoftKey][1]);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(3, SearchCanvas.screenState);
    assertFalse(SearchCanvas.requestInFlight);
  }
}

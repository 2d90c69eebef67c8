/*
 * Picks the fourth country of the list with three DOWN presses and FIRE, then waits until every
 * image has arrived. It checks that the config request carries that country's codes and that the
 * parsed config fills the static tables of SearchCanvas. It also checks the built grid, the header
 * and cell images and the soft keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChooseCountryTest {

  @Test
  public void chosenCountryFillsTheConfigAndTheGrid() throws Exception {
    Phone.countryList("stubs");
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitFor("the grid images", Phone::imagesLoaded);

    String base = Phone.base;
    // stubRequests holds only the path and query as the server logged them, while configUrl holds
    // the full URL including base.
    assertTrue(Phone.stubRequests.contains("/config?c=fr&l=fr&pv="));
    assertEquals(base + "/config?c=fr&l=fr&pv=", SearchCanvas.configUrl);
    assertEquals("Home fr-fr", SearchCanvas.tabs[0][1]);
    assertEquals(base + "/popular", SearchCanvas.tabs[1][2]);
    assertEquals(120, SearchCanvas.refreshIntervalSeconds);
    assertEquals("Reload popular results", SearchCanvas.tabLabel);
    assertEquals(5, SearchCanvas.menuEntries.length);
    assertArrayEquals(new String[] {"Help", base + "/go/help"}, SearchCanvas.menuEntries[3]);
    // There are 14 titles but 15 image URLs: index 0 is the header, so cell image i + 1 belongs to
    // title i, as imageUrls[14] and titles[13] show.
    assertEquals(14, SearchCanvas.titles.length);
    assertEquals("Answers", SearchCanvas.titles[13]);
    assertEquals(base + "/go/answers", SearchCanvas.menuUrls[13]);
    // only the medium images: the header first, then one a link
    assertEquals(15, SearchCanvas.imageUrls.length);
    assertEquals(base + "/img/Header?w=120&h=30", SearchCanvas.imageUrls[0]);
    assertEquals(base + "/img/14?w=44&h=44", SearchCanvas.imageUrls[14]);
    assertEquals(base + "/search?p=", SearchCanvas.platformUrlPrefix);
    assertEquals("12", SearchCanvas.configVersion);
    assertTrue(SearchCanvas.errorMessages[15][1].startsWith("An internal error has occurred on the fr server"));
    assertEquals("Menu", SearchCanvas.buttonLabels[10][1]);

    SearchCanvas canvas = Phone.canvas();
    assertEquals(14, canvas.configCacheDays);
    assertEquals(14, canvas.resultGrid.itemCount);
    // The header is 120 wide and the last cell 44 wide, matching the w parameters of their URLs.
    assertEquals(120, canvas.pageImages[0].getWidth());
    assertEquals(44, canvas.resultImages[13].getWidth());
    assertFalse(SearchCanvas.loading);
    assertEquals(3, SearchCanvas.screenState);
    // tabIndex and leftSoftKey are private, so Phone.field reads them by reflection.
    assertEquals(0, (int) Phone.<Integer>field(canvas, "tabIndex"));
    assertEquals(10, (int) Phone.<Integer>field(SearchCanvas.class, "leftSoftKey"));
    assertEquals(2, SearchCanvas.rightSoftKey);
  }
}

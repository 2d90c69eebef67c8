import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecondTabTest {

  @Test
  public void resultsListLoadsScrollsOpensAndIsReused() throws Exception {
    SearchCanvas canvas = Phone.gridUp();
    Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    assertEquals(1, (int) Phone.<Integer>field(canvas, "tabIndex"));
    Phone.waitFor("the thumbnails", () -> canvas.thumbnails != null && canvas.thumbnails[4] != null
        && !SearchCanvas.requestInFlight);
    assertEquals("/popular?imgwidth=+50&imgheight=30&imgfi=fill&count=5", Phone.stubRequests.get(Phone.stubRequests.size() - 6));
    assertEquals(3 + 5 * 4, canvas.results.length);
    assertEquals("Popular result 2", canvas.results[7][1]);
    assertEquals(Phone.base + "/img/P1?w=50&h=30", canvas.thumbnailUrls[0]);
    assertEquals(50, canvas.thumbnails[0].getWidth());

    Phone.press(Phone.DOWN);
    assertEquals(1, (int) Phone.<Integer>field(canvas, "subScrollIndex"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("the link", () -> Phone.platformRequests.size() == 1);
    assertEquals(Phone.base + "/go/popular/2", Phone.platformRequests.get(0));

    // back to the grid and again: results younger than UpdateFreqSec are reused
    Phone.press(Phone.LEFT);
    assertEquals(0, (int) Phone.<Integer>field(canvas, "tabIndex"));
    Phone.press(Phone.RIGHT);
    assertEquals(1, (int) Phone.<Integer>field(canvas, "tabIndex"));
    assertEquals(1, Phone.popularRequests());

    Phone.press(Phone.LEFT);
    SearchCanvas.lastRequestTime -= 121 * 1000L;
    Phone.press(Phone.RIGHT);
    Phone.waitFor("a new request", () -> Phone.popularRequests() == 2);
  }
}

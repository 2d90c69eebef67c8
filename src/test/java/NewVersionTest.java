/*
 * Starts the phone with a JAD of version 0.9.0 against the usual feeds. After the country is
 * chosen, the test expects the new-version dialog with Yes on the right soft key and no tabs
 * parsed. FIRE then hands the download JAD URL to platformRequest and stops the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewVersionTest {

  @Test
  public void otherClientVersionOffersTheUpdate() throws Exception {
    Phone.startStub("stubs");
    Phone.writeJad(Phone.port, "0.9.0");
    Phone.startMidlet();
    Phone.waitFor("the country list", () -> SearchCanvas.screenState == 2);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the dialog", () -> SearchCanvas.screenState == 4);
    assertEquals(23, SearchCanvas.messageCode);
    assertTrue(SearchCanvas.errorText.startsWith("A new version is available"));
    assertEquals("Yes", SearchCanvas.buttonLabels[SearchCanvas.rightSoftKey][1]);
    assertNull(SearchCanvas.tabs);

    SearchCanvas canvas = Phone.canvas();
    Phone.press(Phone.FIRE);
    Phone.waitFor("the update url", () -> Phone.platformRequests.contains(Phone.base + "/download/latest.jad"));
    assertFalse(canvas.running);
  }
}

/*
 * Points the JAD at a port where nothing listens and expects the data-connection dialog, with no
 * left soft key (-1) and only Exit on the right. FIRE on that dialog stops the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoConnectionTest {

  @Test
  public void unreachableServerOffersOnlyExit() throws Exception {
    Phone.writeJad(Phone.freePort(), "1.0.0"); // nothing listens there
    Phone.startMidlet();
    Phone.waitFor("the dialog", () -> SearchCanvas.screenState == 4);
    assertEquals(27, SearchCanvas.messageCode);
    assertTrue(SearchCanvas.errorText.startsWith("This program requires a working data connection"));
    assertEquals(-1, (int) Phone.<Integer>field(SearchCanvas.class, "leftSoftKey"));
    assertEquals("Exit", SearchCanvas.buttonLabels[SearchCanvas.rightSoftKey][1]);
    SearchCanvas canvas = Phone.canvas();
    Phone.press(Phone.FIRE);
    assertFalse(canvas.running);
  }
}

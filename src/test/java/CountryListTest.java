/*
 * Moves through the country list with DOWN and UP and checks the selection, the vertical scroll,
 * the slider and the sideways scroll of a long name. It then opens the exit prompt twice. Answered
 * No, the prompt goes back to the list with the canvas still running; answered Yes, it stops the
 * canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountryListTest {

  @Test
  public void listScrollsAndExitAsksFirst() throws Exception {
    SearchCanvas canvas = Phone.countryList("stubs");
    CountrySelector list = Phone.field(canvas, "listView");

    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    assertEquals(6, list.selectedIndex);
    assertEquals(0, list.scrollY);
    // the seventh row scrolls the list by one row; the slider follows the selection
    Phone.press(Phone.DOWN);
    assertEquals(7, list.selectedIndex);
    // After the seventh DOWN press the list has scrolled by exactly one row, and a row is as high
    // as selectorImage.
    assertEquals(list.selectorImage.getHeight(), list.scrollY);
    assertEquals(7, list.otherCount);
    assertEquals(7, list.sliderIndex);
    // the long name scrolls sideways
    Phone.waitFor("the long name to scroll", () -> list.scrollX > 0);

    Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
    assertEquals(0, list.selectedIndex);
    assertEquals(0, list.scrollY);
    assertEquals(0, list.sliderIndex);

    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(4, SearchCanvas.screenState);
    assertEquals(25, SearchCanvas.messageCode);
    assertTrue(SearchCanvas.errorText.startsWith("Are you sure"));
    Phone.press(Phone.FIRE); // No has the focus
    assertEquals(2, SearchCanvas.screenState);
    assertTrue(canvas.running);

    // RIGHT moves the focus from No to Yes before FIRE.
    Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE); // Yes
    assertFalse(canvas.running);
  }
}

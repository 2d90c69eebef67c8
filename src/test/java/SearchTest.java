import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SearchTest {

  private static void typeInSearchBox(SearchCanvas canvas, String text) throws Exception {
    Phone.press('n');
    Phone.waitFor("the search box", () -> Phone.current() instanceof TextBox);
    TextBox box = (TextBox) Phone.current();
    box.setString(text);
    canvas.commandAction(new Command("OK", Command.SCREEN, 0), box);
    Phone.waitFor("the canvas", () -> Phone.current() == canvas);
  }

  @Test
  public void fireSendsTheEncodedSearchAndNothingWhenBlank() throws Exception {
    SearchCanvas canvas = Phone.gridUp();
    Phone.press(Phone.UP);
    assertEquals(1, SearchCanvas.searchMode);

    typeInSearchBox(canvas, "new york & co");
    Phone.press(Phone.FIRE);
    Phone.waitFor("the search", () -> Phone.platformRequests.size() == 1);
    assertEquals(Phone.base + "/search?p=new+york+%26+co", Phone.platformRequests.get(0));

    Phone.press(Phone.LEFT); // leaves the returned text for typing again
    typeInSearchBox(canvas, "   ");
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertEquals(1, Phone.platformRequests.size());
    assertTrue(SearchCanvas.clearPending);
  }
}

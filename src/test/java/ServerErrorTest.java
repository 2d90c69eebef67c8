import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ServerErrorTest {

  @Test
  public void httpErrorShowsItsScrollingMessageWithOk() throws Exception {
    Path data = Files.createTempDirectory("feeds");
    Files.copy(Paths.get("stubs/languages.xml"), data.resolve("languages.xml"));
    Files.copy(Paths.get("stubs/config.xml"), data.resolve("config.xml"));
    Phone.countryList(data.toString());
    Phone.press(Phone.FIRE);
    Phone.waitFor("the grid images", Phone::imagesLoaded);

    // the server loses its config: the update check gets a 500
    Files.delete(data.resolve("config.xml"));
    Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
    Phone.waitFor("the error", () -> SearchCanvas.messageCode == 15);
    assertTrue(SearchCanvas.errorText.startsWith("An internal error has occurred on the us server"));
    assertEquals("OK", SearchCanvas.buttonLabels[SearchCanvas.rightSoftKey][1]);

    SearchCanvas canvas = Phone.canvas();
    Phone.waitFor("the down arrow", () -> {
      try {
        return Phone.<Boolean>field(canvas, "showUpArrow");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    Phone.press(Phone.DOWN);
    int offset = Phone.field(canvas, "textOffset");
    assertTrue(offset > 0);
    assertTrue(Phone.<Boolean>field(canvas, "showDownArrow"));
    Phone.press(Phone.UP);
    assertEquals(0, (int) Phone.<Integer>field(canvas, "textOffset"));

    Phone.press(Phone.FIRE);
    assertEquals(3, SearchCanvas.screenState);
  }
}

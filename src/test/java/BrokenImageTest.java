/*
 * Checks that a grid cell whose URL answers 200 with a text body leaves the other cells' images in
 * their own slots. It copies the language feed into a temporary folder and rewrites the config so
 * that the second medium image points at a local HttpServer that always sends that text. It then
 * starts the phone against the folder, takes the suggested country with FIRE and waits for the
 * grid to be built with no request left pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class BrokenImageTest {

  @Test
  public void cellThatIsNoImageLeavesTheOthersInTheirSlots() throws Exception {
    Path data = Files.createTempDirectory("feeds");
    Files.copy(Paths.get("stubs/languages.xml"), data.resolve("languages.xml"));
    String config = new String(Files.readAllBytes(Paths.get("stubs/config.xml")), StandardCharsets.UTF_8);
    // the second cell answers 200 with text instead of a picture
    byte[] body = "not an image".getBytes(StandardCharsets.UTF_8);
    // Port 0 lets the system choose a free port; the real port is read back from getAddress for
    // the cell URL.
    HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    text.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    text.start();
    // The &amp; stays escaped because this URL is written into XML text, where the config parser
    // decodes it back to a plain &.
    String url = "http://127.0.0.1:" + text.getAddress().getPort() + "/2?w=44&amp;h=44";
    Files.write(data.resolve("config.xml"), config.replace("${BASE}/img/2?w=44&amp;h=44", url).getBytes(StandardCharsets.UTF_8));
    SearchCanvas canvas = Phone.countryList(data.toString());
    Phone.press(Phone.FIRE);
    Phone.waitFor("the grid images", () -> canvas.resultGrid != null && !SearchCanvas.requestInFlight);
    // Slot 1 must stay null while slots 0 and 13 hold images, so a failed cell does not shift
    // later images into earlier slots.
    assertEquals(27, SearchCanvas.messageCode);
    assertNotNull(canvas.resultImages[0]);
    assertNull(canvas.resultImages[1]);
    assertNotNull(canvas.resultImages[13]);
  }
}

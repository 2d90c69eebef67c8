/*
 * Drives the tests end to end. startStub runs FeedServer.java as a child java process on a free
 * port and records every GET path it prints. writeJad copies MyMidlet.jad with that port and a
 * chosen version, and startMidlet runs MicroEmulator headless with that JAD. press sends each key
 * to the display and waits, through callSerially, until it has been handled. All state is static
 * and shared within a test class; startStub or writeJad must run before startMidlet, and
 * countryList and gridUp chain these calls.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test helper: runs the feed stand-in of stubs/ and MyMidlet in MicroEmulator's headless mode,
 * presses keys and records the URLs handed to platformRequest.
 */
final class Phone {
  /**
   * Device key codes for the arrows, FIRE and the soft keys; BaseItem.handleKey reads -3 and -4 as
   * LEFT and RIGHT in the same way.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /**
   * Copy-on-write lists, because the reader thread and the emulator's message listener add to them
   * while test threads read them.
   */
  static final List<String> stubRequests = new CopyOnWriteArrayList<>();
  static final List<String> platformRequests = new CopyOnWriteArrayList<>();
  static int port;
  static String base;
  static Path jad;
  private static Process stub;
  private static Thread eventThread;

  /** Starts the stand-in on a free port with the given data folder, and a JAD pointing at it. */
  static void startStub(String dataFolder) throws Exception {
    port = freePort();
    base = "http://127.0.0.1:" + port;
    // The server is a single source file run with the current JVM's java launcher; stderr is
    // merged into stdout so that one reader sees all of its output.
    stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/FeedServer.java", String.valueOf(port), dataFolder)
        .redirectErrorStream(true).start();
    // The shutdown hook kills the child process when the test JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
    BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    String first = out.readLine();
    // The first line of output must announce the server before any request is made.
    if (first == null || !first.startsWith("feed stand-in")) {
      throw new IllegalStateException("stand-in did not start: " + first);
    }
    // A daemon thread keeps draining the output, so the child cannot block on a full pipe, and
    // records the path of each line that starts with GET.
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null; ) {
          if (line.startsWith("GET ")) {
            stubRequests.add(line.substring(4));
          }
        }
      } catch (Exception ignored) {
      }
    });
    reader.setDaemon(true);
    reader.start();
    // Each start writes a fresh JAD at version 1.0.0; NewVersionTest then writes another version
    // before startMidlet.
    writeJad(port, "1.0.0");
  }

  static long popularRequests() {
    return stubRequests.stream().filter(request -> request.startsWith("/popular")).count();
  }

  static void writeJad(int port, String version) throws Exception {
    String text = new String(Files.readAllBytes(Paths.get("MyMidlet.jad")), StandardCharsets.UTF_8)
        .replace("127.0.0.1:8088", "127.0.0.1:" + port).replace("MIDlet-Version: 1.0.0", "MIDlet-Version: " + version);
    jad = Files.createTempFile("test", ".jad");
    Files.write(jad, text.getBytes(StandardCharsets.UTF_8));
  }

  static int freePort() throws Exception {
    // Binding port 0 picks a free port, which is released again when the socket closes;
    // NoConnectionTest points the JAD at such a port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Starts MyMidlet with the record store in a folder of its own, kept between starts. */
  static void startMidlet() throws Exception {
    // The home folder and the listener are set up only on the first start in this JVM, so record
    // stores survive later starts and the listener is added only once.
    if (System.getProperty("phone.home") == null) {
      System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
      System.setProperty("user.home", System.getProperty("phone.home"));
      // MicroEmulator reports a platformRequest as a message with this prefix; the rest of the
      // text is the URL.
      Message.addListener((level, title, text, throwable) -> {
        String prefix = "MIDlet requests that the device handle the following URL: ";
        if (text != null && text.startsWith(prefix)) {
          platformRequests.add(text.substring(prefix.length()));
        }
      });
    }
    // The device is 240 x 320, the size GridTest draws into.
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320",
        "MyMidlet", "--propertiesjad", jad.toString()});
    waitFor("the canvas", () -> canvas() != null);
    CountDownLatch started = new CountDownLatch(1);
    // Runs once on the display's event thread to record that thread, which press joins when the
    // MIDlet has ended.
    MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
      eventThread = Thread.currentThread();
      started.countDown();
    });
    started.await(5, TimeUnit.SECONDS);
  }

  /** Starts the stand-in with the given data folder and the MIDlet, and waits for the country list. */
  static SearchCanvas countryList(String dataFolder) throws Exception {
    startStub(dataFolder);
    startMidlet();
    waitFor("the country list", () -> SearchCanvas.screenState == 2);
    return canvas();
  }

  /** Starts the stand-in and the MIDlet, takes the suggested country and waits for every image. */
  static SearchCanvas gridUp() throws Exception {
    countryList("stubs");
    // FIRE on the country list takes the suggested country.
    press(FIRE);
    waitFor("the grid images", Phone::imagesLoaded);
    return canvas();
  }

  static boolean imagesLoaded() {
    // Images count as loaded when screen state 3 is shown, the last imageData slot is filled and
    // no request is pending.
    return SearchCanvas.screenState == 3 && SearchCanvas.imageData != null
        && SearchCanvas.imageData[SearchCanvas.imageData.length - 1] != null && !SearchCanvas.requestInFlight;
  }

  static SearchCanvas canvas() {
    MIDletAccess midlet = MIDletBridge.getMIDletAccess();
    // Each step may be null while the MIDlet is starting or after it has ended, so canvas()
    // returns null instead of throwing.
    DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
    Displayable current = display == null ? null : display.getCurrent();
    return current instanceof SearchCanvas ? (SearchCanvas) current : null;
  }

  static Displayable current() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /** Presses and releases each key and waits until the display has handled them. */
  static void press(int... keys) throws Exception {
    for (int key : keys) {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      SearchCanvas canvas = canvas();
      display.keyPressed(key);
      display.keyReleased(key);
      // callSerially queues the countdown behind the key events, so handled opens once the display
      // has processed them.
      CountDownLatch handled = new CountDownLatch(1);
      display.getDisplay().callSerially(handled::countDown);
      // Waits up to 250 times 20 ms, that is 5 seconds; if the canvas has stopped running the
      // countdown may never run, so the event thread is joined instead.
      for (int wait = 0; wait < 250 && !handled.await(20, TimeUnit.MILLISECONDS); wait++) {
        if (canvas != null && !canvas.running) {
          eventThread.join(5000); // the MIDlet has ended: its event thread ends after destroyApp
          break;
        }
      }
    }
  }

  static void waitFor(String what, BooleanSupplier condition) throws Exception {
    // The limit is 20 seconds, and the condition is polled every 20 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception {
    // A Class owner stands for a static field, which is read with a null instance.
    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(owner instanceof Class ? null : owner);
  }
}

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Runs once per schedule: opens url, maps the HTTP status to a screen code, and on 200 fetches
 * thumbnailCount images through the proxy.
 */
final class ImageFetchTask extends TimerTask {
  private final String           url;
  private final SearchCanvas     loader;
  private final AuthenticatedHttpClient client;

  ImageFetchTask(final AuthenticatedHttpClient client, final String url,
      final SearchCanvas loader) {
    this.client = client;
    this.url = url;
    this.loader = loader;
  }

  public final void run() {
    HttpConnection connection = null;
    InputStream stream = null;
    try {
      connection = (HttpConnection) Connector.open(url);
      connection
          .setRequestProperty("User-Agent", client.buildUserAgent(loader));
      // The app id is built once per client and sent on every request.
      if (client.appId == null) {
        client.appId = client.buildAppId();
      }
      connection.setRequestProperty("X-Yahoo-App-Id",
          client.appId);
    }
    // SecurityException when a Signed MIDlet is trying to access an
    // unpermitted API or resource
    catch (final SecurityException ex) {
      loader.setScreen((byte) 3);
      return;
    }
    // Lots of reasons why this can be thrown, e.g. device can't find host name
    catch (final IOException ex) {
      loader.setScreen((byte) 1);
      return;
    }
    // Unexpected error
    catch (final Exception ex) {
      SearchCanvas.pendingMessage = "xyz4." + ex.toString();
      loader.setScreen((byte) 27);
      SearchCanvas.requestInFlight = false;
      return;
    }
    // 0 matches no case below, so a failed status read skips the stream and the image loop.
    int responseCode = 0;
    try {
      responseCode = connection.getResponseCode();
    }
    // Lots of reasons why this can be thrown, e.g. device can't find host name
    catch (final IOException ex) {
      SearchCanvas.pendingMessage = ex.toString();
      loader.setScreen((byte) 27);
    }
    switch (responseCode) {
      case HttpConnection.HTTP_OK:
        try {
          stream = connection.openInputStream();
        }
        // Lots of reasons why this can be thrown, e.g. canceled
        catch (final IOException ex) {
          SearchCanvas.pendingMessage = ex.toString();
          loader.setScreen((byte) 27);
        }
        // Mode 2 marks this as the image result; stream stays null if opening it failed.
        loader.onStreamReceived(stream, (byte) 2);
        break;
      case HttpConnection.HTTP_CREATED:
        loader.setScreen((byte) 9);
        break;
      case HttpConnection.HTTP_NO_CONTENT:
        loader.setScreen((byte) 19);
        break;
      case HttpConnection.HTTP_MOVED_PERM:
        loader.setScreen((byte) 17);
        break;
      case HttpConnection.HTTP_MOVED_TEMP:
        loader.setScreen((byte) 18);
        break;
      case HttpConnection.HTTP_BAD_REQUEST:
        loader.setScreen((byte) 7);
        break;
      case HttpConnection.HTTP_FORBIDDEN:
        loader.setScreen((byte) 12);
        break;
      case HttpConnection.HTTP_BAD_METHOD:
        loader.setScreen((byte) 6);
        break;
      case HttpConnection.HTTP_NOT_ACCEPTABLE:
        loader.setScreen((byte) 20);
        break;
      case HttpConnection.HTTP_CLIENT_TIMEOUT:
        loader.setScreen((byte) 0);
        break;
      case HttpConnection.HTTP_CONFLICT:
        loader.setScreen((byte) 8);
        break;
      case HttpConnection.HTTP_GONE:
        loader.setScreen((byte) 14);
        break;
      case HttpConnection.HTTP_LENGTH_REQUIRED:
        loader.setScreen((byte) 16);
        break;
      case HttpConnection.HTTP_ENTITY_TOO_LARGE:
        loader.setScreen((byte) 10);
        break;
      case HttpConnection.HTTP_EXPECT_FAILED:
        loader.setScreen((byte) 11);
        break;
      case HttpConnection.HTTP_INTERNAL_ERROR:
        loader.setScreen((byte) 15);
        break;
      case HttpConnection.HTTP_BAD_GATEWAY:
        loader.setScreen((byte) 5);
        break;
      case HttpConnection.HTTP_GATEWAY_TIMEOUT:
        loader.setScreen((byte) 13);
        break;
    }
    // Stream and connection are closed before the image loop, so no connection is held during the
    // per-image fetches.
    if (stream != null) {
      try {
        stream.close();
      } catch (final IOException ex) {
        SearchCanvas.pendingMessage = ex.toString();
        loader.setScreen((byte) 27);
      }
    }
    if (connection != null) {
      try {
        connection.close();
      } catch (final IOException ex) {
        SearchCanvas.pendingMessage = ex.toString();
        loader.setScreen((byte) 27);
      }
    }
    if (responseCode == HttpConnection.HTTP_OK) {
      loader.thumbnails = null;
      // A fresh array on every run, so images from an earlier result are dropped.
      loader.thumbnails = new Image[loader.thumbnailCount];
      // Stops early once screenState becomes 2, leaving later slots null; thumbnailUrls needs at
      // least thumbnailCount entries.
      for (int i = 0; i < loader.thumbnailCount
          && SearchCanvas.screenState != 2; i++) {
        try {
          loader.thumbnails[i] = client.fetchImageViaProxy(
              loader.thumbnailUrls[i], loader);
        } catch (final Exception ex) {
          // Records the index and both array lengths so an index mismatch shows in the message.
          SearchCanvas.pendingMessage = "xyz3." + ex.toString() + " ," + "i= "
              + i + " " + ",arrySize= " + loader.thumbnails.length + " "
              + ",urlArry= " + loader.thumbnailUrls.length;
          loader.setScreen((byte) 27);
        }
      }
    }
    // Reached for every status code, so the flag clears whether or not images were fetched.
    SearchCanvas.requestInFlight = false;
    // Stops further scheduled runs of this task.
    cancel();
  }
}

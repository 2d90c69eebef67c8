/*
 * Fetches one page over HTTP once the client has authenticated the url, sending the client's
 * identifying headers and, when proxyAuthenticate is set, a freshly built proxy authorization. A
 * 200 response hands the body stream to the canvas with mode 0. Other listed statuses and every
 * failure set a screen code on the canvas, with the exception text placed in
 * SearchCanvas.pendingMessage for code 27. The stream and connection are closed after the
 * callback. Only when both closes succeed does the task cancel itself and, if
 * SearchCanvas.languagesCurrent is set, report data ready.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class PageFetchTask extends TimerTask {
  private final SearchCanvas     loader;
  private final String           url;
  private final AuthenticatedHttpClient client;

  PageFetchTask(final AuthenticatedHttpClient client, final SearchCanvas loader, final String url) {
    this.client = client;
    this.loader = loader;
    this.url = url;
  }

  public final void run() {
    // When authentication fails, no request is sent, and cancel stops any further scheduled runs
    // of this task.
    if (!client.authenticate(loader, url)) {
      cancel();
      return;
    }
    InputStream stream = null;
    HttpConnection connection = null;
    try {
      connection = (HttpConnection) Connector.open(url);
      connection.setRequestProperty("User-Agent", client.userAgent);
      connection.setRequestProperty("X-Client-UUID", client.clientUuid);
      connection.setRequestProperty("X-Request-Id", client.requestId);
      connection.setRequestProperty("X-Yahoo-App-Id", client.appId);
      // The header value is rebuilt on every request rather than reused, and the new value is also
      // stored back on the client.
      if (client.proxyAuthenticate != null) {
        client.proxyAuthorization = client.buildProxyAuthorization();
        connection.setRequestProperty("X-Proxy-Authorization", client.proxyAuthorization);
      }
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
      SearchCanvas.pendingMessage = "xyz." + ex.toString();
      loader.setScreen((byte) 27);
      return;
    }
    // responseCode stays 0 if reading the status throws, and 0 matches no case below, so only the
    // screen 27 set in that catch is shown before cleanup. connection is non-null here because
    // every failure while opening it returned above.
    int responseCode = 0;
    try {
      responseCode = connection.getResponseCode();
    }
    // Lots of reasons why this can be thrown, e.g. device can't find host name
    catch (final IOException ex) {
      SearchCanvas.pendingMessage = ex.toString();
      loader.setScreen((byte) 27);
    }
    // Statuses not listed here, such as 404, set no screen and fall straight through to cleanup.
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
        // The stream is closed right after this call returns, so onStreamReceived has to read it
        // during the call. The stream is null if opening it failed.
        loader.onStreamReceived(stream, (byte) 0);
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
    if (stream != null) {
      try {
        stream.close();
      } catch (final IOException ex) {
        SearchCanvas.pendingMessage = ex.toString();
        loader.setScreen((byte) 27);
        // A failed close still closes the connection, then returns before cancel and onDataReady run.
        try {
          connection.close();
        } catch (final IOException closeEx) {
        }
        return;
      }
    }
    if (connection != null) {
      try {
        connection.close();
      } catch (final IOException ex) {
        SearchCanvas.pendingMessage = ex.toString();
        loader.setScreen((byte) 27);
        return;
      }
    }
    cancel();
    // This runs only after both closes succeeded, whatever the status was. Clearing the flag first
    // makes onDataReady fire once each time the flag is set.
    if (SearchCanvas.languagesCurrent) {
      SearchCanvas.languagesCurrent = false;
      loader.onDataReady((byte) 1);
    }
  }
}

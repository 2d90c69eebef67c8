import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Authenticates, fetches url with the client's headers, and on 200 builds the thumbnail grid and
 * downloads every image in SearchCanvas.imageUrls.
 */
final class FullImageLoadTask extends TimerTask {
  private final SearchCanvas     loader;
  private final String           url;
  private final AuthenticatedHttpClient client;

  FullImageLoadTask(final AuthenticatedHttpClient client, final SearchCanvas loader, final String url) {
    this.client = client;
    this.loader = loader;
    this.url = url;
  }

  public final void run() {
    // Failed authentication ends the task without setting a screen here.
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
      // Proxy authorization is rebuilt for each request while a proxy challenge is present.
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
      SearchCanvas.pendingMessage = "xyz2." + ex.toString();
      loader.setScreen((byte) 27);
      return;
    }
    // 0 matches no case below, so a failed status read skips both the stream and the grid.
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
        // Mode 1 marks this as the full image result; stream stays null if opening it failed.
        loader.onStreamReceived(stream, (byte) 1);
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
    // Build the thumbnail grid and download every image of the result
    if ((SearchCanvas.screenState != 4 || SearchCanvas.messageCode == 25)
        && responseCode == HttpConnection.HTTP_OK) {
      // Index 0 is kept only in pageImages; resultImages hold indexes 1 onward. With 7 urls: 7
      // images, 6 thumbnails. imageUrls needs at least one entry, or the thumbnail size is
      // negative and throws.
      loader.pageImages = new Image[SearchCanvas.imageUrls.length];
      loader.resultImages = new Image[SearchCanvas.imageUrls.length - 1];
      SearchCanvas.imageData = new byte[SearchCanvas.imageUrls.length][];
      int j = 0;
      // With screenHeight 320, header 75, search bar 30, footer and title 25 each: titleHeight 105,
      // gridHeight 165.
      final int titleHeight = loader.headerImage.getHeight()
          + loader.searchImage.getHeight();
      final int gridHeight = SearchCanvas.screenHeight
                             - titleHeight
                             - loader.footerImage.getHeight()
                             - loader.titleBgImage.getHeight();
      // The grid gets the resultImages array itself, so slots filled by the loop below appear in it.
      loader.resultGrid = new ThumbnailGrid(
          loader.resultImages.length,
          SearchCanvas.gridColumns,
          SearchCanvas.gridRows,
          15,
          titleHeight,
          loader.resultImages,
          SearchCanvas.screenWidth,
          SearchCanvas.screenHeight,
          loader.iconImage,
          gridHeight
      );
      // Stops early once screenState becomes 2; unfilled slots stay null.
      for (int i = 0; i < loader.pageImages.length
          && SearchCanvas.screenState != 2; i++) {
        try {
          loader.pageImages[i] = client.fetchImage(SearchCanvas.imageUrls[i], loader);
          // j always equals i - 1 here, also after a fetch that threw, keeping each thumbnail in
          // its own slot.
          if (i > 0) {
            loader.resultImages[j] = loader.pageImages[i];
            j++;
          }
          if (i == 1) {
            // Cleared after the first thumbnail loads.
            SearchCanvas.loading = false;
          }
        } catch (final Exception ex) {
          SearchCanvas.pendingMessage = "xyz1." + ex.toString();
          loader.setScreen((byte) 27);
          j = i;
        }
      }
      // Cleared only when the grid branch ran.
      SearchCanvas.requestInFlight = false;
    }
    cancel();
  }
}

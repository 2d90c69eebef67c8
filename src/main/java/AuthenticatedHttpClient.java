/*
 * Fetches images over HTTP for a SearchCanvas and runs a nonce-based challenge handshake before
 * requests. scheduleRequest clears the per-request handshake state, cancels the previous Timer and
 * queues one task, chosen by the caller, that receives this client, the canvas and the URL.
 * authenticate sends the request with a user agent, a random version-4-style UUID, a request id
 * and an app id; on a 401 it stores the challenge and nonce and returns true, and a later call
 * with that state adds an authorization header built from MD5 hashes. The image fetchers turn
 * failures and non-200 statuses into canvas screens, and otherwise decode the body into an Image.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class AuthenticatedHttpClient
{
  /**
   * Joined with appId and hashed into ha1 of the authorization response; the shown code never
   * sends it as is.
   */
  private String sharedSecret = "YOUR_SHARED_SECRET";
  
  /**
   * Set by authenticate when null; buildUserAgent also overwrites it on every image fetch.
   */
  String userAgent = null;
  /**
   * Request method read back from the opened connection; it is the first half of ha2.
   */
  private String httpMethod;
  private String uriPath = null;
  /**
   * Challenge text from a 401 response; while it is non-null, authenticate adds the authorization
   * header.
   */
  String proxyAuthenticate = null;
  /**
   * Nonce value cut out of the challenge and used in the response hash.
   */
  private String nonce = null;
  
  /**
   * 36-character UUID, generated once per scheduled request and sent on every authenticate call
   * until scheduleRequest clears it.
   */
  String clientUuid = null;
  
  /**
   * Kept until the next scheduleRequest, so a retry after a 401 sends the same id.
   */
  String requestId = null;
  
  String proxyAuthorization = null;
  
  /**
   * URL of the current authenticate call; its path goes into the uri field and into ha2.
   */
  private String requestUrl;
  private Base64 base64Encoder;
  /**
   * Source of the digit indexes for the UUID.
   */
  private NibbleRandom random = new NibbleRandom();
  /** Runs the last scheduled request; cancelled when the next one is scheduled, so its thread ends. */
  private Timer timer;
  
  /**
   * requestType picks the task: 0 fetches a page after 10 ms, 2 fetches an image after 10 ms with
   * animating set, and 1 runs a full image load after 5 ms with loading and refreshNeeded set. Any
   * other value leaves a new Timer with nothing scheduled.
   */
  public final void scheduleRequest(SearchCanvas mvc, String url, byte requestType)
  {
    if (requestType == 1) {
      SearchCanvas.loading = true;
    }
    
    // Clearing these makes the next authenticate start without a challenge and with a new UUID and
    // request id; appId is not cleared and survives across requests.
    this.userAgent = null;
    this.httpMethod = null;
    this.uriPath = null;
    this.proxyAuthenticate = null;
    this.nonce = null;
    
    this.clientUuid = null;
    
    this.requestId = null;
    
    this.proxyAuthorization = null;
    
    this.requestUrl = null;
    
    // Cancelling drops a task that has not started yet; a task already running is not interrupted.
    // A cancelled Timer takes no new tasks, so a new one is made.
    if (this.timer != null) {
      this.timer.cancel();
    }
    this.timer = new Timer();
    switch (requestType)
    {
    case 0: 
      this.timer.schedule(new PageFetchTask(this, mvc, url), 10L);
      break;
    case 2: 
      SearchCanvas.animating = true;
      this.timer.schedule(new ImageFetchTask(this, url, mvc), 10L);
      break;
    case 1: 
      SearchCanvas.refreshNeeded = true;
      this.timer.schedule(new FullImageLoadTask(this, mvc, url), 5L);
    }
  }
  
  /**
   * Opens uri, sends the user agent, and on 200 decodes the body. The raw bytes are also kept in
   * SearchCanvas.imageData at imageIndex. Returns null when opening fails, on any non-200 status,
   * or when reading or decoding throws. Statuses with no case below leave the screen unchanged.
   */
  public final Image fetchImage(String uri, SearchCanvas mvc)
  {
    HttpConnection httpConnection = null;
    DataInputStream httpDataInputStream = null;
    Image image = null;
    int responseCode = -1;
    try
    {
      httpConnection = (HttpConnection)Connector.open(uri);
      httpConnection.setRequestProperty("User-Agent", 
        buildUserAgent(mvc));
    } catch (SecurityException se) {
      mvc.setScreen((byte)3);
      return null;
    } catch (IOException ioe) {
      mvc.setScreen((byte)1);
      return null;
    }
    catch (Exception e) {
      SearchCanvas.pendingMessage = e.toString();
      mvc.setScreen((byte)27);
      return null;
    }
    try {
      // If this throws, responseCode stays -1, which matches no case, so the method just closes
      // and returns null.
      responseCode = httpConnection.getResponseCode();
    } catch (IOException ioe) {
      SearchCanvas.pendingMessage = ioe.toString();
      mvc.setScreen((byte)27);
    }
    switch (responseCode)
    {
    case HttpConnection.HTTP_OK: 
                try
        {
          httpDataInputStream = httpConnection
            .openDataInputStream();
          
          // getLength gives -1 when the server sends no length, and the int cast keeps it as -1.
          int imageSize = (int)httpConnection.getLength();
          if (imageSize < 0)// length unknown: read until end of stream
          {
            ByteArrayOutputStream baos = 
              new ByteArrayOutputStream();
            
            int dataByte;
            while ((dataByte = httpDataInputStream.read()) != -1) {
              baos.write(dataByte);
            }
            // The slot is filled before decoding and imageIndex advances only after createImage
            // succeeds, so a decode failure leaves the bytes in place for the next fetch to
            // overwrite.
            SearchCanvas.imageData[SearchCanvas.imageIndex] = 
              baos.toByteArray();
            baos.close();
            image = Image.createImage(
              SearchCanvas.imageData[SearchCanvas.imageIndex], 
              0, 
              SearchCanvas.imageData[SearchCanvas.imageIndex].length);
            SearchCanvas.imageIndex++;

          }
          else
          {
            // readBody throws EOFException if the stream ends early; the catch below turns that
            // into the error screen.
            SearchCanvas.imageData[SearchCanvas.imageIndex] = 
              readBody(httpDataInputStream, imageSize);
            image = Image.createImage(
              SearchCanvas.imageData[SearchCanvas.imageIndex], 
              0, 
              SearchCanvas.imageData[SearchCanvas.imageIndex].length);
            SearchCanvas.imageIndex++;
          }
        }
        catch (Exception e)
        {
          SearchCanvas.pendingMessage = e.toString();
          mvc.setScreen((byte)27);
        }
      break;
      // Each listed non-200 status only changes the screen; image stays null.
      case HttpConnection.HTTP_CREATED: 
        mvc.setScreen((byte)9); 
        break;
      case HttpConnection.HTTP_NO_CONTENT: 
        mvc.setScreen((byte)19); 
        break;
      case HttpConnection.HTTP_NOT_ACCEPTABLE: 
        mvc.setScreen((byte)20); 
        break;
      case HttpConnection.HTTP_MOVED_PERM: 
        mvc.setScreen((byte)17); 
        break;
      case HttpConnection.HTTP_MOVED_TEMP: 
        mvc.setScreen((byte)18); 
        break;
      case HttpConnection.HTTP_BAD_REQUEST: 
        mvc.setScreen((byte)7); 
        break;
      case HttpConnection.HTTP_FORBIDDEN: 
        mvc.setScreen((byte)12); 
        break;
      case HttpConnection.HTTP_CONFLICT: 
        mvc.setScreen((byte)8); 
        break;
      case HttpConnection.HTTP_ENTITY_TOO_LARGE: 
        mvc.setScreen((byte)10); 
        break;
      case HttpConnection.HTTP_INTERNAL_ERROR: 
        mvc.setScreen((byte)15); 
        break;
      case HttpConnection.HTTP_BAD_METHOD: 
        mvc.setScreen((byte)6); 
        break;
      case HttpConnection.HTTP_LENGTH_REQUIRED: 
        mvc.setScreen((byte)16); 
        break;
      case HttpConnection.HTTP_EXPECT_FAILED: 
        mvc.setScreen((byte)11); 
        break;
      case HttpConnection.HTTP_BAD_GATEWAY: 
        mvc.setScreen((byte)5); 
        break;
      case HttpConnection.HTTP_CLIENT_TIMEOUT: 
        mvc.setScreen((byte)0); 
        break;
      case HttpConnection.HTTP_GATEWAY_TIMEOUT: 
        mvc.setScreen((byte)13); 
        break;
      case HttpConnection.HTTP_GONE: 
        mvc.setScreen((byte)14);
    }
    
    // The stream is closed before the connection; a failed close is only printed and does not
    // change the returned image.
    if (httpDataInputStream != null) {
      try {
        httpDataInputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }if (httpConnection != null) {
      try {
        httpConnection.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    return image;
  }
  
  /**
   * Reads exactly length bytes in chunks of at most 1024: for 2500 it asks for 1024, 1024 and then
   * 452, and a short read just leads to another request for the rest. A length of 0 returns an
   * empty array without reading.
   */
  private static byte[] readBody(DataInputStream in, int length) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int remaining = length;
    while (remaining > 0) {
      int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
      // A -1 before length bytes have arrived means the body was cut short.
      if (count == -1) {
        throw new EOFException();
      }
      baos.write(buffer, 0, count);
      remaining -= count;
    }
    byte[] data = baos.toByteArray();
    baos.close();
    return data;
  }
  
  private static String replaceSegment(String url, String oldSegment, String newSegment)
  {
    try
    {
      String front = url.substring(0, url.indexOf(oldSegment));
      String rear = newSegment + url.substring(url.indexOf(oldSegment) + 3, url.length());
      return front + rear;
    }
    catch (Exception e) {}
    // When oldSegment is absent, indexOf gives -1 and substring throws; the exception is swallowed
    // and the URL is returned unchanged.
    return url;
  }
  
  /**
   * Same status handling as fetchImage, but it first adds an explicit port 80 after "com" and does
   * not store bytes in SearchCanvas.imageData or change imageIndex; its error messages carry a
   * fixed prefix.
   */
  public final Image fetchImageViaProxy(String uri, SearchCanvas mvc)
  {
    HttpConnection httpConnection = null;
    DataInputStream httpDataInputStream = null;
    Image image = null;
    int responseCode = -1;
    try
    {
      uri = replaceSegment(uri, "com", "com:80");
      httpConnection = (HttpConnection)Connector.open(uri);
      httpConnection.setRequestProperty("User-Agent", 
        buildUserAgent(mvc));
    } catch (SecurityException se) {
      mvc.setScreen((byte)3);
      return null;
    } catch (IOException ioe) {
      mvc.setScreen((byte)1);
      return null;
    }
    catch (Exception e) {
      SearchCanvas.pendingMessage = ("createTodayImage " + e.toString());
      mvc.setScreen((byte)27);
      return null;
    }
    try {
      responseCode = httpConnection.getResponseCode();
    } catch (IOException ioe) {
      SearchCanvas.pendingMessage = ("createTodayImage1 " + ioe.toString());
      mvc.setScreen((byte)27);
    }
    switch (responseCode)
    {
    
      case HttpConnection.HTTP_OK:
        try
        {
          httpDataInputStream = httpConnection
            .openDataInputStream();
          int imageSize = (int)httpConnection.getLength();
          byte[] imageData;
          if (imageSize < 0)// length unknown: read until end of stream
          
          {
            
            ByteArrayOutputStream baos = 
              new ByteArrayOutputStream();
            
            int dataByte;
            while ((dataByte = httpDataInputStream.read()) != -1) {
              baos.write(dataByte);
            }

             imageData = 
              baos.toByteArray();
            baos.close();
            image = Image.createImage(
              imageData, 
              0, imageData.length);
          }
          else
          {
             imageData = readBody(httpDataInputStream, imageSize);
            image = Image.createImage(
              imageData, 
              0, imageData.length);
          }
        }
        catch (IOException ioe)
        {
          // The message includes imageIndex, which this method itself never changes.
          SearchCanvas.pendingMessage = (SearchCanvas.imageIndex + " , " + 
            ioe.toString());
          mvc.setScreen((byte)27);
        }
        catch (Exception e)
        {
          SearchCanvas.pendingMessage = ("Exception is here...." + 
            e.toString());
          mvc.setScreen((byte)27);
        }
      break;
      case HttpConnection.HTTP_CREATED: 
        mvc.setScreen((byte)9); 
        break;
      case HttpConnection.HTTP_NO_CONTENT: 
        mvc.setScreen((byte)19); 
        break;
      case HttpConnection.HTTP_NOT_ACCEPTABLE: 
        mvc.setScreen((byte)20); 
        break;
      case HttpConnection.HTTP_MOVED_PERM: 
        mvc.setScreen((byte)17); 
        break;
      case HttpConnection.HTTP_MOVED_TEMP: 
        mvc.setScreen((byte)18); 
        break;
      case HttpConnection.HTTP_BAD_REQUEST: 
        mvc.setScreen((byte)7); 
        break;
      case HttpConnection.HTTP_FORBIDDEN: 
        mvc.setScreen((byte)12); 
        break;
      case HttpConnection.HTTP_CONFLICT: 
        mvc.setScreen((byte)8); 
        break;
      case HttpConnection.HTTP_ENTITY_TOO_LARGE: 
        mvc.setScreen((byte)10); 
        break;
      case HttpConnection.HTTP_INTERNAL_ERROR: 
        mvc.setScreen((byte)15); 
        break;
      case HttpConnection.HTTP_BAD_METHOD: 
        mvc.setScreen((byte)6); 
        break;
      case HttpConnection.HTTP_LENGTH_REQUIRED: 
        mvc.setScreen((byte)16); 
        break;
      case HttpConnection.HTTP_EXPECT_FAILED: 
        mvc.setScreen((byte)11); 
        break;
      case HttpConnection.HTTP_BAD_GATEWAY: 
        mvc.setScreen((byte)5); 
        break;
      case HttpConnection.HTTP_CLIENT_TIMEOUT: 
        mvc.setScreen((byte)0); 
        break;
      case HttpConnection.HTTP_GATEWAY_TIMEOUT: 
        mvc.setScreen((byte)13); 
        break;
      case HttpConnection.HTTP_GONE: 
        mvc.setScreen((byte)14);
    }
    
    if (httpDataInputStream != null) {
      try {
        httpDataInputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }if (httpConnection != null) {
      try {
        httpConnection.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    return image;
  }
  String appId=null;
  /**
   * Returns true only when the server answers 401 and the nonce was parsed. The next call then
   * finds proxyAuthenticate set and adds the authorization header. Returns false on 200, on any
   * other status after showing the response message, and on security or I/O failure.
   */
  public final boolean authenticate(SearchCanvas mvc, String url)
  {
    // Kept for buildProxyAuthorization, which takes the uri and ha2 path from it.
    this.requestUrl = url;
    HttpConnection httpConnection = null;
    try
    {
      httpConnection = (HttpConnection)Connector.open(url);
      
      // A new HttpConnection defaults to GET, so that is what goes into ha2 unless the method is
      // changed.
      this.httpMethod = httpConnection.getRequestMethod();
      if (this.userAgent == null) {
        this.userAgent = buildUserAgent(mvc);
      }
      httpConnection.setRequestProperty("User-Agent", this.userAgent);
      if (this.clientUuid == null) {
        String[] temp = new String[32];
        String hexChars = "0123456789ABCDEF";
      

        for (int i = 0; i < 32; i++) {
          // index must be 0 to 15, or substring below cannot pick one digit of hexChars.
          int index = this.random.nextNibble(0, 15);
          temp[i] = hexChars.substring(index, index + 1);
        }
      
        // Position 12, the first digit of the third group, is fixed to 4.
        temp[12] = "4";
        
        // Only letters A to F map to 10 to 15; a digit 0 to 9 leaves 0. The value then keeps its
        // low two bits and gets bit 3 set, so position 16 ends as 8, 9, A or B: E is 14, 14 & 3 is
        // 2, 2 | 8 is 10, giving A; 7 gives 0 and then 8.
        int nextNibbleValue = 0;
        if (temp[16].equals("A")) {
          nextNibbleValue = 10;
        } else if (temp[16].equals("B")) {
          nextNibbleValue = 11;
        } else if (temp[16].equals("C")) {
          nextNibbleValue = 12;
        } else if (temp[16].equals("D")) {
          nextNibbleValue = 13;
        } else if (temp[16].equals("E")) {
          nextNibbleValue = 14;
        } else if (temp[16].equals("F")) {
          nextNibbleValue = 15;
        }
        nextNibbleValue &= 0x3;
        nextNibbleValue |= 0x8;
        temp[16] = hexChars.substring(nextNibbleValue, nextNibbleValue + 1);
        
        this.clientUuid = "";
        for (int i = 0; i < temp.length; i++) {
          this.clientUuid += temp[i];
          // Dashes after the 8th, 12th, 16th and 20th digits give groups of 8-4-4-4-12, 36
          // characters in all.
          boolean dash = i == 7 | i == 11 | i == 15 | i == 19;
          if (dash) {
            this.clientUuid += "-";
          }
        }
      }
      httpConnection.setRequestProperty("X-Client-UUID", this.clientUuid);
      
      // The id is the Crc32 value of the UUID bytes as a signed decimal int, a dash, then the
      // first 8 characters of the encoded MD5 of the current Unix second written as text.
      if (this.requestId == null) {
        Crc32 crc32Generator = new Crc32();
        crc32Generator.update(this.clientUuid.getBytes());
        String crc32String = Integer.toString(crc32Generator.crc);
        long secondsSinceEpoch = System.currentTimeMillis() / 1000L;
        String secondsString = Long.toString(secondsSinceEpoch);
        byte[] rawHash = md5(secondsString);
        
        String base64Hash = encodeBase64Url(rawHash);
        base64Hash = base64Hash.substring(0, 8);
        
        this.requestId = (crc32String + "-" + base64Hash);
      }
      
      httpConnection.setRequestProperty("X-Request-Id", 
        this.requestId);
      
      // This is only true after a 401 has stored a challenge; appId was already set on the first
      // pass, and ha1 needs it.
      if (this.proxyAuthenticate != null) {
        this.proxyAuthorization = buildProxyAuthorization();
        httpConnection.setRequestProperty("X-Proxy-Authorization", 
          this.proxyAuthorization);
      }
      if(appId==null)
      {
        appId =buildAppId();		
      }
      httpConnection.setRequestProperty("X-Yahoo-App-Id", 
          appId);

      
      // getResponseCode sends the request, so every header has to be set above this point.
      int responseCode = httpConnection.getResponseCode();
      if (responseCode == HttpConnection.HTTP_OK)
      {

        // A 200 returns false, as failures do, but leaves pendingMessage and the screen untouched.
        return false;
      }
      
      if (responseCode != HttpConnection.HTTP_UNAUTHORIZED)
      {
        SearchCanvas.pendingMessage = ("NOT HTTP_UNAUTHORIZED - " + 
          httpConnection.getResponseMessage());
        mvc.setScreen((byte)27);
        return false;
      }
      
      this.proxyAuthenticate = httpConnection
        .getHeaderField("X-Proxy-Authenticate");
      String noncePrefix = "nonce=";
      // Skips past the 7 characters of nonce=" and drops the final character, so a header ending
      // in nonce="abc" gives abc. The nonce has to be the last item in the header.
      this.nonce = this.proxyAuthenticate.substring(this.proxyAuthenticate
        .indexOf(noncePrefix) + "nonce=\"".length());
      this.nonce = this.nonce.substring(0, this.nonce.length() - 1);
      
      httpConnection.close();
      
      return true;
    }
    catch (SecurityException e)
    {
      mvc.setScreen((byte)3);
    }
    catch (IOException e)
    {
      SearchCanvas.pendingMessage = e.toString();
      mvc.setScreen((byte)27);
    }
    finally
    {
      // Every answer and failure closes the connection; closing it again after a 401 does nothing.
      if (httpConnection != null) {
        try {
          httpConnection.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }
  
  /**
   * Combines a fixed prefix with the MIDlet-Version application property and caches the result in
   * userAgent.
   */
  final String buildUserAgent(SearchCanvas mvc)
  {
    this.userAgent = ("YahooMobile/1.0 (ODP-PT; " + 
      mvc.midlet.getAppProperty("MIDlet-Version") + ")");
    return this.userAgent;
  }
  
/**
 * Sets and returns the fixed app id that is sent in its own header and hashed into ha1.
 */
final String buildAppId()
  {
   
    this.appId = ("YOUR_APP_ID");
    return this.appId;
  }

  
  /**
   * Needs proxyAuthenticate, requestUrl, httpMethod, nonce and appId to be set. The header is the
   * challenge, uri="path", response="R" and version="2", with R = enc(md5(ha1:nonce:ha2)), ha1 =
   * enc(md5(appId:sharedSecret)), ha2 = enc(md5(method:path)), and enc being encodeBase64Url.
   */
  final String buildProxyAuthorization() {
    this.proxyAuthorization = "";
    
    this.proxyAuthorization += this.proxyAuthenticate;
    
    this.proxyAuthorization += (" uri=\"" + stripYahooDomain(this.requestUrl) + "\"");
    
    this.proxyAuthorization += " response=\"";
    
    String ha1 = encodeBase64Url(md5(this.appId + 
      ":" + this.sharedSecret));
    
    String ha2 = encodeBase64Url(md5(this.httpMethod + 
      ":" + stripYahooDomain(this.requestUrl)));
    
    this.proxyAuthorization += encodeBase64Url(md5(ha1 + 
      ":" + this.nonce + ":" + ha2));
    
    this.proxyAuthorization += "\"";
    
    this.proxyAuthorization += " version=\"2\"";
    
    return this.proxyAuthorization;
  }
  
  /**
   * Hashes the string's bytes in the platform default encoding and returns the 16-byte digest.
   */
  private static byte[] md5(String unhashed) {
    Md5Digest digest = new Md5Digest();
    byte[] unhashedBytes = unhashed.getBytes();
    digest.update(unhashedBytes, 0, unhashedBytes.length);
    byte[] hashedBytes = new byte[16];
    digest.digest(hashedBytes, 0);
    return hashedBytes;
  }
  
  /**
   * Returns everything after the first occurrence of the fixed domain, so a host ending in it
   * followed by /s?p=x gives /s?p=x. The result is also stored in uriPath.
   */
  private String stripYahooDomain(String url) {
    String yahooTld = "yahoo.com";
    this.uriPath = url.substring(url.indexOf(yahooTld) + yahooTld.length());
    return this.uriPath;
  }
  
  /**
   * Encodes with Base64, then swaps = for -, / for _ and + for . in the result.
   */
  private String encodeBase64Url(byte[] unencoded) {
    this.base64Encoder = new Base64();
    String encoded = Base64.encode(unencoded);
    
    encoded = encoded.replace('=', '-');
    encoded = encoded.replace('/', '_');
    encoded = encoded.replace('+', '.');
    
    return encoded;
  }
}

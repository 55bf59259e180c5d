/*
 * Serves bundle assets such as images, videos and audio over HTTP on a loopback port picked by the
 * system, through a single shared instance. start launches a listener thread that binds the
 * socket, publishes its port and hands each accepted connection to a pooled RequestHandler. Each
 * handler reads the GET request line and works out an fx-id and a resource path from one of three
 * URL forms. It then loads the bytes from app assets, the local bundle or the server, picks a MIME
 * type, writes a single response and closes the socket. The fields port, serverSocket and stopped
 * are shared between the listener thread and callers, and port reads 0 whenever no socket is
 * bound.
 */
package tds.http;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tds.jni.ShadowSvrInterface;
import tds.statref.model.LinkResolver;
import tds.statref.model2.ApiMethod;
import tds.statref.util.AssetUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;
import tds.statref.util.StringUtils;

/**
 * Simple web server that runs on localhost and is used to serve up bundle assets such as
 * images, videos, and audio.
 */
@SuppressWarnings("SameParameterValue")
public final class HttpServer {

  /**
   * The single shared server; the constructor is private, so all callers go through this field.
   */
  public static HttpServer instance = new HttpServer();
  /**
   * Holds 0 until the listener binds, and goes back to 0 whenever that socket is dropped, so a
   * caller reading 0 should treat the server as not listening.
   */
  private int port = 0;
  private ServerSocket serverSocket;
  /**
   * Both listener loops check this flag before each pass; start clears it.
   */
  private boolean stopped = false;
  /**
   * A cached pool runs one RequestHandler per accepted connection and reuses idle threads.
   */
  private ExecutorService executor = Executors.newCachedThreadPool();

  private HttpServer() {}

  public final int getPort() {
    return port;
  }

  /**
   * Returns as soon as the thread is started, before the socket is bound, so getPort may still
   * return 0 right after this call.
   */
  public final void start() {
    stopped = false;
    ListenThread listenThread = new ListenThread();
    Thread thread = new Thread(listenThread, "tds.http.HttpServer.ListenThread");
    thread.start();
  }

  private final class ListenThread implements Runnable {

    @Override
    public final void run() {
      try {
        int loopCount = 0;
        // The pre-increment allows at most 19 bind attempts, because loopCount runs from 1 to 19.
        // Each attempt gets a new system-chosen port, so the published port can change after a
        // rebind.
        while (!stopped && ++loopCount < 20) {
          try {
            // create the server socket and listen on localhost with a random port,
            InetAddress address = InetAddress.getByName("localhost");
            // Port 0 asks the system for a free port; 50 is the backlog, and binding to the
            // loopback address keeps other hosts from connecting.
            serverSocket = new ServerSocket(0, 50, address);
            port = serverSocket.getLocalPort();

            // listen on the server socket until this listener is stopped or the socket fails
            while (!stopped) {
              try {
                // accept the incoming socket
                Socket incomingSocket = serverSocket.accept();

                // Handing the socket to the pool lets the accept loop return to accept at once.
                executor.execute(new RequestHandler(incomingSocket));
              } catch (IOException exception) {
                // A failed accept ends this socket's loop; the finally block closes it, and the
                // outer loop tries again with a fresh socket.
                break;
              }
            }
          } catch (UnknownHostException exception) {
            port = 0;
          } catch (IOException exception) {
            port = 0;
          } catch (Exception exception) {
            port = 0;
          } finally {
            // Runs after both normal and failed exits, so port reads 0 between attempts. Any
            // exception from close, including when no socket was created, is ignored.
            port = 0;
            try {
              serverSocket.close();
            } catch (Exception ignore) {}
          }
        }
      } catch (Exception ignore) {}
    }
  }

  @SuppressWarnings("WeakerAccess")
  private final class RequestHandler implements Runnable {

    Socket socket;

    public RequestHandler(Socket socket) {
      this.socket = socket;
    }

    /**
     * Reads one line character by character and stops after a CR directly followed by LF, or at
     * end of stream. The returned text includes the CR LF. A bare LF does not end the line, and a
     * CR not followed by LF resets the match.
     */
    private static String readHeaders(BufferedReader reader) throws IOException {

      // returns everything that was read up to the first CR LF
      StringBuilder builder = new StringBuilder();
      int crLfFound = 0;
      int thisCharacter = 0;

      while (thisCharacter != -1 && crLfFound != 2) {

        // read the next character
        thisCharacter = reader.read();
        if (thisCharacter == -1) {
          break;
        }

        // update the counter for when the line end is reached
        char currentCharacter = (char)thisCharacter;
        if (currentCharacter == '\r') {
          crLfFound = 1;
        } else if (currentCharacter == '\n' && crLfFound == 1) {
          crLfFound = 2;
        } else {
          crLfFound = 0;
        }
        builder.append(currentCharacter);
      }

      return builder.toString();
    }

    private void sendText(int responseCode, String responseString) {
      try {
        // convert to UTF-8 explicitly rather than relying on the platform default charset
        sendResponse(responseCode, responseString.getBytes("UTF-8"), "text/html; charset=UTF-8");
      } catch (UnsupportedEncodingException ignore) {}
    }

    /**
     * Content-Length is the byte length of the body, and "Connection: close" matches the socket
     * being closed in run's finally block after this single response.
     */
    private void sendResponse(int responseCode, byte[] responseBytes, String contentType) {
      String contentServerVersion =
        String.format("%s %s", "TDS", "HttpServer");
      String responseHeaders = String.format("HTTP/1.1 %1$s\n" +
        "Server: %2$s\n" +
        "Content-Length: %3$s\n" +
        "Connection: close\n" +
        "Content-Type: %4$s\n\n",
        responseCode, contentServerVersion, responseBytes.length, contentType);
      try {
        // send the headers
        BufferedOutputStream writer = new BufferedOutputStream(socket.getOutputStream());
        byte[] headerBytes = responseHeaders.getBytes("UTF-8");
        writer.write(headerBytes);

        // send the content
        writer.write(responseBytes);

        // flush content buffer to output
        writer.flush();
      } catch (IOException ignore) {}
    }

    @Override
    public final void run() {

      // request must come from the same machine
      if (!socket.getInetAddress().isLoopbackAddress()) {
        sendText(403, "403 Forbidden");
        return;
      }

      BufferedReader socketReader;
      String textReceived;
      boolean isStaticContentRequest = false;
      boolean isIOS = false;
      boolean isMobile = false;
      boolean valid = false;
      try {

        // read the request lines and parse out the resource being requested
        socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String path = null;
        // Keeps reading lines, skipping any that do not start with GET, until a GET line is found
        // or a line is shorter than 11 characters after trimming.
        while (true) {
          textReceived = readHeaders(socketReader);
          textReceived = textReceived.trim();
          if (textReceived == null || textReceived.equals("") || textReceived.length() < 11) {
            // we didn't get a valid request in under 11
            // characters--didn't even specify a name, so it is answered as a bad request
            break;
          }
          String firstPart = textReceived.substring(0, 3);
          if (firstPart.equals("GET")) {
            int index = textReceived.indexOf(" HTTP/", 3);
            if (index >= 0) {
              // Starting at 5 drops "GET /". For example, "GET /fxid12/img/a.png HTTP/1.1" finds "
              // HTTP/" at 21, which gives "fxid12/img/a.png".
              path = textReceived.substring(5, index);
            }
            break;
          }
        }

        // count server usage
        Tracker.count(TrackerConfig.HTTP_SERVER);

        // The path is null when no GET line was seen, or when the GET line had no " HTTP/" marker.
        if (path == null || path.equals("")) {
          sendText(400, "400 Bad Request");
          return;
        }
        // Lowercasing makes the matches on "staticcontent", "fxid" and "media.aspx?"
        // case-insensitive, and the resource path handed to the loaders is lowercase too.
        path = path.toLowerCase(Locale.US);
        int fragmentPosition;
        int bundleObjectPosition = -1;
        String uriPath;

        int fxId = 0;

        isStaticContentRequest = path.contains("media.aspx?");
        Uri uri = Uri.parse(path);
        List<String> pathSegments = uri.getPathSegments();

        // look for the format: /staticcontent/{fx-id}/{file path}
        isIOS = pathSegments.size() >= 3 && pathSegments.get(0).equals("staticcontent");

        if (isIOS) {
          String fxIdString = pathSegments.get(1);
          // A value that will not parse becomes -1, which fails the fxId > 0 test and leads to a
          // 400.
          fxId = Utilities.parseIntOrDefault(fxIdString, -1);
          if (fxId > 0) {
            valid = true;
          }
          isMobile = true;
        } else {

          String segment;
          for (int i = 0; i < pathSegments.size(); ++i) {
            segment = pathSegments.get(i);
            // Example: with path "m/fxid12/img/a.png", the segment "fxid12" gives fxId 12. indexOf
            // returns 2, and 2 + 6 + 1 = 9 skips the slash, so position 9 starts "img/a.png". The
            // request is valid only if something follows the segment.
            if (segment.length() > 4 && segment.startsWith("fxid")) {
              String fxIdString = segment.substring(4);
              fxId = Utilities.parseIntOrDefault(fxIdString, 0);
              if (fxId > 0) {
                bundleObjectPosition = path.indexOf(segment);
                if (bundleObjectPosition >= 0) {
                  bundleObjectPosition += segment.length() + 1;
                  if (bundleObjectPosition < path.length()) {
                    valid = true;
                    break;
                  }
                }
                // only the first fx-id segment is considered
                break;
              }
            } else if (i == 0 && segment.length() == 1 &&
                       segment.toLowerCase(Locale.US).equals("m")) {
              // a leading "m" segment marks a mobile request
              isMobile = true;
            }
          }
        }

        // make sure we found the fx-id
        if (!valid) {
          sendText(400, "400 Bad Request");
          return;
        }

        // determine the resource path
        if (isIOS) {

          // segment 0 is "staticcontent", segment 1 the fx-id, the rest is the file path
          uriPath = "staticcontent/" + StringUtils.join("/", pathSegments, 2, pathSegments.size() - 2);

          // remove any querystring or URI fragment
          fragmentPosition = uriPath.indexOf("?");
          if (fragmentPosition >= 0) {
            uriPath = uriPath.substring(0,fragmentPosition);
          }
          fragmentPosition = uriPath.indexOf("#");
          if (fragmentPosition >= 0) {
            uriPath = uriPath.substring(0,fragmentPosition);
          }

        } else {

          if (isStaticContentRequest) {

            // use the "media" querystring parameter value as the path being requested
            uriPath = uri.getQueryParameter("media");
          } else {

            // use whatever was in the querystring as the bundle object path
            String query = uri.getQuery();
            uriPath = query;

            if (StringUtils.isEmpty(query)) {

              // the request has the format /fxid{fx-id}/{bundle-object-path},
              // so the uriPath is everything after the fx-id segment
              uriPath = path.substring(bundleObjectPosition);
              fragmentPosition = uriPath.indexOf("#");
              if (fragmentPosition >= 0) {
                uriPath = uriPath.substring(0,fragmentPosition);
              }
            }
          }
        }

        // make sure a resource was actually requested
        if (StringUtils.isEmpty(uriPath)) {
          sendText(400, "400 Bad Request");
          return;
        }

        // resource paths may not step up out of their folder
        if (hasParentSegment(uriPath)) {
          sendText(400, "400 Bad Request");
          return;
        }

        // load the resource from the app assets, the local bundle or the server
        byte[] assetBuffer;
        // Strips the 10-character "app_asset/" prefix. The asset is read as text and re-encoded as
        // UTF-8 bytes.
        if (uriPath.startsWith("app_asset/")) {
          uriPath = uriPath.substring(10);
          assetBuffer = AssetUtils.readAssetText(uriPath)
            .getBytes("UTF-8");

        } else {
          // When useLocalAssets is set, the bytes come from the bundle by fx-id; otherwise a
          // BundleItem request is built and sent to the configured server.
          if (LinkResolver.useLocalAssets) {
            assetBuffer = ShadowSvrInterface.getBundleObject(fxId, uriPath);
          } else {
            String resourcePath = LinkResolver.instance.serverConfig.buildRequestUrl(
              ApiMethod.BundleItem, String.valueOf(fxId), uriPath);
            assetBuffer = LinkResolver.instance.serverConfig.sendRequest(resourcePath, null, null).body;
          }
        }

        // did we not find the resource?
        if (assetBuffer.length == 0) {
          sendText(404, "404 Not Found");
          return;
        }

        // get the mime-type
        String mimeType;
        // Plain fx-id requests that are neither static-content nor mobile are always labeled JPEG,
        // whatever their extension.
        if (!isStaticContentRequest && !isMobile) {
          mimeType = "image/jpeg";
        } else {
          // The extension is the text after the last dot and is looked up in the platform MIME
          // map; for example, "img/a.png" gives "png", which maps to "image/png". A missing or
          // unknown extension falls back to "application/octet-stream".
          int extensionPosition = uriPath.lastIndexOf(".");
          if (extensionPosition != -1) {
            String fileExtension = uriPath.substring(extensionPosition + 1).toLowerCase(Locale.US);
            if (fileExtension != null) {
              MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
              mimeType = mimeMap.getMimeTypeFromExtension(fileExtension);
              if (mimeType == null) {
                mimeType = "application/octet-stream";
              }
            } else {
              mimeType = "application/octet-stream";
            }
          } else {
            mimeType = "application/octet-stream";
          }
        }

        // send the resource
        sendResponse(200, assetBuffer, mimeType);
      } catch (Exception exception) {
        sendText(404, "404 Not Found");
      } finally {
        // close the socket
        try {
          // The finally block also runs after every early return above, so each handled connection
          // ends with its socket closed.
          socket.close();
        } catch (IOException ignore) {}
      }
    }
  }


  /**
   * Decodes percent-escapes first, so "img/%2e%2e/x" counts as "img/../x" and returns true. Both
   * forward and back slashes split segments, and a segment matches only when it is ".." after
   * trimming.
   */
  private static boolean hasParentSegment(String resourcePath) {
    String decoded = Uri.decode(resourcePath);
    for (String segment : decoded.split("[/\\\\]")) {
      if (segment.trim().equals("..")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares the lowercased extension, dot included, against known types. A name with no dot or an
   * unlisted extension keeps the default "Media File", which ".m3u8" also maps to.
   */
  public static String getFileTypeDescription(String assetName) {
    int extensionPosition;
    String fileExtension;
    String selectorDescription = "Media File";
    extensionPosition = assetName.lastIndexOf(".");
    if (extensionPosition != -1) {
      fileExtension = assetName.substring(extensionPosition).toLowerCase(Locale.US);
      if (fileExtension != null) {
        if (fileExtension.equals(".asf") || fileExtension.equals(".avi") ||
            fileExtension.equals(".flv") || fileExtension.equals(".mp4") ||
            fileExtension.equals(".f4v") || fileExtension.equals(".mpg") ||
            fileExtension.equals(".mpeg")) {
          selectorDescription = "Video File";
        } else if (fileExtension.equals(".doc") || fileExtension.equals(".docx")) {
          selectorDescription = "Microsoft Word Document";
        } else if (fileExtension.equals(".exe")) {
          selectorDescription = "Windows Executable File";
        } else if (fileExtension.equals(".zip")) {
          selectorDescription = "Zip File";
        } else if (fileExtension.equals(".xls") || fileExtension.equals(".xlsx")) {
          selectorDescription = "Microsoft Excel Document";
        } else if (fileExtension.equals(".gif")) {
          selectorDescription = "Gif Image";
        } else if (fileExtension.equals(".jpg")|| fileExtension.equals(".jpeg")) {
          selectorDescription = "Jpeg Image";
        } else if (fileExtension.equals(".svg")) {
          selectorDescription = "Vector Graphic";
        } else if (fileExtension.equals(".wav") || fileExtension.equals(".f4a")) {
          selectorDescription = "Audio File";
        } else if (fileExtension.equals(".m3u8")) {
          selectorDescription = "Media File";
        } else if (fileExtension.equals(".mp3")) {
          selectorDescription = "MP3 File";
        } else if (fileExtension.equals(".mov")) {
          selectorDescription = "Quicktime Movie File";
        } else if (fileExtension.equals(".pdf")) {
          selectorDescription = "Adobe PDF File";
        } else if (fileExtension.equals(".html")|| fileExtension.equals(".htm")) {
          selectorDescription = "HTML File";
        } else if (fileExtension.equals(".ppt")|| fileExtension.equals(".pptx")) {
          selectorDescription = "Microsoft PowerPoint Presentation";
        } else if (fileExtension.equals(".png")) {
          selectorDescription = "Png Image";
        } else if (fileExtension.equals(".css")) {
          selectorDescription = "Cascading Style Sheet";
        } else if (fileExtension.equals(".js")) {
          selectorDescription = "JavaScript File";
        } else if (fileExtension.equals(".ico")) {
          selectorDescription = "Icon File";
        } else if (fileExtension.equals(".swf")) {
          selectorDescription = "Shockwave Flash File";
        }
      }
    }
    return selectorDescription;
  }
}

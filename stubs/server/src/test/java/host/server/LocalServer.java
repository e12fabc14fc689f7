// Stands for the app's own servers (the purchase server at admin.example, the CDNs): a small HTTP server on this machine's loopback, at the address the cyrelor.api.url setting names.
package host.server;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;

/**
 * One server for the app's backends. {@link #start()} listens on the port that the system property
 * cyrelor.api.url names, or on a free one that it then writes there, so the app built afterwards
 * calls this server instead of its own hosts; it also serves the CDN files of a folder and points
 * the cyrelor.cdn.url setting at them. Stopped and started again, it keeps its port and what it
 * stores.
 */
public final class LocalServer {
  public static final String URL_PROPERTY = "cyrelor.api.url";
  public static final String CDN_PROPERTY = "cyrelor.cdn.url";
  /** The CDN files the runner serves when nothing else is given. */
  public static final File DEFAULT_FILES = new File("stubs/server/files");

  public final PurchaseServer purchases = new PurchaseServer();
  private final File files;
  private HttpServer server;

  private LocalServer(File files) {
    this.files = files;
  }

  /** Picks a free loopback port for the server, unless the setting names one already. */
  public static synchronized String reserveUrl() throws IOException {
    String url = System.getProperty(URL_PROPERTY);
    if (url == null) {
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
      }
      System.setProperty(URL_PROPERTY, url);
    }
    return url;
  }

  public static LocalServer start() throws IOException {
    return start(DEFAULT_FILES);
  }

  public static LocalServer start(File files) throws IOException {
    LocalServer localServer = new LocalServer(files);
    localServer.up();
    return localServer;
  }

  public synchronized void up() throws IOException {
    if (server != null) {
      return;
    }
    int port = URI.create(reserveUrl()).getPort();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/user/", purchases);
    server.createContext("/", new CdnFiles(files));
    server.start();
    System.setProperty(CDN_PROPERTY, url().replaceAll("/$", ""));
  }

  /** Stops answering: calls to the server's address are refused until {@link #up()}. */
  public synchronized void down() {
    if (server != null) {
      server.stop(0);
      server = null;
      System.clearProperty(CDN_PROPERTY);
    }
  }

  public String url() {
    return System.getProperty(URL_PROPERTY);
  }
}

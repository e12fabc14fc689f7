// Stands for the app's asset CDN (cdn.example): a small local HTTP server serving the files of a folder, 404 for a missing one.
package stubs.cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves GET /PATH from ROOT/PATH. {@link #startForApp} also sets the system property
 * {@code cyrelor.cdn.url} that the app reads in place of its CDN host.
 */
public final class CdnServer implements AutoCloseable {
  /** The folder the runner serves when nothing else is given. */
  public static final String DEFAULT_ROOT = "stubs/cdn/files";

  private final HttpServer server;
  private final Path root;

  private CdnServer(Path root) throws IOException {
    this.root = root.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static CdnServer start(File root) throws IOException {
    return new CdnServer(root.toPath());
  }

  /** Starts a server on {@code root} and points the app's CDN setting at it. */
  public static CdnServer startForApp(File root) throws IOException {
    CdnServer server = start(root);
    System.setProperty("cyrelor.cdn.url", server.baseUrl());
    return server;
  }

  public String baseUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(200, Files.size(file));
      try (OutputStream body = exchange.getResponseBody()) {
        Files.copy(file, body);
      }
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}

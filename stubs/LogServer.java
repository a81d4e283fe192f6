/*
 * Stand-in for the SDK's log server, which can't be had here. It takes the two requests NetUtil
 * sends, keeps each body in a folder and answers 200:
 *   POST /logs/<upload name>  a zip, kept under its upload name;
 *   POST /zipLogs             a JSON array of sent-zip records, kept as zipLogs-<time>-<n>.json.
 * Run: java stubs/LogServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class LogServer {

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    Path folder = Files.createDirectories(Paths.get(args[1]));
    AtomicInteger count = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/logs/", exchange -> keep(exchange, folder,
        URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/logs/".length()), StandardCharsets.UTF_8)));
    server.createContext("/zipLogs", exchange -> keep(exchange, folder,
        "zipLogs-" + System.currentTimeMillis() + "-" + count.incrementAndGet() + ".json"));
    server.start();
    System.out.println("log server on port " + port + ", keeping bodies in " + folder);
  }

  private static void keep(HttpExchange exchange, Path folder, String name) throws IOException {
    try (InputStream body = exchange.getRequestBody()) {
      // Only the last part of the name, so nothing lands outside the folder.
      Files.write(folder.resolve(Paths.get(name).getFileName().toString()), body.readAllBytes());
    }
    System.out.println("kept " + name);
    byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }
}

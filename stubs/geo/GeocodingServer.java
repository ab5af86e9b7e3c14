// Stand-in for the internet geocoding server that GeoSearchTask asks (no machine here reaches it):
// a small HTTP server on 127.0.0.1 that answers /search/<query>?format=json with a JSON array of
// {display_name, lat, lon} for every place in places.txt whose name contains the query, ignoring
// case, in UTF-8. GeoSearchTask is pointed at it with the system property geo.search.url.
package geo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodingServer implements HttpHandler {
  private final List<String[]> places = new ArrayList<String[]>();
  private final HttpServer server;

  public GeocodingServer(int port) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(
        GeocodingServer.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null) {
      if (!line.startsWith("#") && !line.trim().isEmpty())
        places.add(line.split("\t"));
    }
    in.close();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/search/", this);
    server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getPath().substring("/search/".length()).toLowerCase(Locale.ROOT);
    StringBuilder json = new StringBuilder("[");
    for (String[] place : places) {
      if (!place[0].toLowerCase(Locale.ROOT).contains(query))
        continue;
      if (json.length() > 1)
        json.append(',');
      json.append("{\"display_name\":\"").append(place[0].replace("\\", "\\\\").replace("\"", "\\\""))
          .append("\",\"lat\":\"").append(place[1]).append("\",\"lon\":\"").append(place[2]).append("\"}");
    }
    byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}

// Stand-in for the app's backend server, which can't be had here: a small HTTP server on 127.0.0.1
// that answers what ApiManagerService calls. Its settings, read on each request:
//   latest      the newest version (needUpdate is true when the asked version is older)
//   detail      the update text
//   file        the file it serves at its own download address, /download/<its name>
//   downloadUrl when set, given instead of its own download address (empty, a pgyer.com address)
//   token       when set, only "Authorization: bearer <token>" is let in; others get code 401
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class BackendServer {
  public final Properties settings;
  private final HttpServer server;

  public BackendServer(Properties settings) throws IOException {
    this.settings = settings;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/crewordapi/common/checkUserVersion", this::checkUserVersion);
    server.createContext("/download/", this::download);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  private void checkUserVersion(HttpExchange exchange) throws IOException {
    Map<String, Object> body = new LinkedHashMap<>();
    String token = settings.getProperty("token");
    if (token != null && !("bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      body.put("code", 401);
      body.put("msg", "未登录");
    } else {
      float asked = Float.parseFloat(query(exchange).get("version"));
      float latest = Float.parseFloat(settings.getProperty("latest", "0"));
      String ownUrl = baseUrl() + "download/" + new File(settings.getProperty("file", "")).getName();
      Map<String, Object> data = new LinkedHashMap<>();
      data.put("needUpdate", asked < latest);
      data.put("detail", settings.getProperty("detail", ""));
      data.put("downloadUrl", settings.getProperty("downloadUrl", ownUrl));
      data.put("version", latest);
      body.put("code", 200);
      body.put("msg", "success");
      body.put("data", data);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    send(exchange, 200, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
  }

  private void download(HttpExchange exchange) throws IOException {
    File file = new File(settings.getProperty("file", ""));
    String name = exchange.getRequestURI().getPath().substring("/download/".length());
    if (!file.getName().equals(name) || !file.isFile()) {
      send(exchange, 404, new byte[0]);
      return;
    }
    send(exchange, 200, Files.readAllBytes(file.toPath()));
  }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}

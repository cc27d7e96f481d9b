/*
 * Stand-in for the Last.fm web API's auth.getSession, on 127.0.0.1. It checks the api key and the
 * signature, answers a session for the one token it was told is authorized and Last.fm's JSON
 * error for any other, or the given transient error code for every request when one is given.
 * Run: java stubs/lastfm/LastFmServer.java PORT API_KEY SECRET AUTHORIZED_TOKEN [ERROR_CODE]
 */
package lastfm;

import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public final class LastFmServer {
  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? Integer.parseInt(args[4]) : 0);
    System.out.println("Last.fm stand-in on http://127.0.0.1:" + args[0] + "/2.0/");
  }

  public static HttpServer start(int port, String apiKey, String secret, String token, int errorCode)
      throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/2.0/", exchange -> {
      Map<String, String> params = new TreeMap<>();
      String query = exchange.getRequestURI().getRawQuery();
      // Only the query string is read, so parameters sent in a POST body, which Last.fm accepts,
      // are ignored here.
      for (String pair : query == null ? new String[0] : query.split("&")) {
        String[] kv = pair.split("=", 2);
        params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
      String signature = params.remove("api_sig");
      params.remove("format");
      StringBuilder signed = new StringBuilder();
      params.forEach((k, v) -> signed.append(k).append(v));
      String body;
      if (!apiKey.equals(params.get("api_key"))) {
        body = error(10, "Invalid API key - You must be granted a valid key by last.fm");
      } else if (!md5(signed.append(secret).toString()).equals(signature)) {
        body = error(13, "Invalid method signature supplied");
      } else if (!"auth.getSession".equals(params.get("method"))) {
        body = error(3, "Invalid Method - No method with that name in this package");
      } else if (errorCode != 0) {
        body = error(errorCode, "There was a temporary error processing your request. Please try again");
      } else if (!token.equals(params.get("token"))) {
        body = error(14, "Unauthorized Token - This token has not been authorized");
      } else {
        // The session always names the user listener and its key is the MD5 of token plus secret,
        // where Last.fm returns the account's own name and a key it issues.
        body = "{\"session\":{\"name\":\"listener\",\"key\":\"" + md5(token + secret) + "\",\"subscriber\":0}}";
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(body.startsWith("{\"error") ? 400 : 200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static String error(int code, String message) {
    return "{\"error\":" + code + ",\"message\":\"" + message + "\"}";
  }

  private static String md5(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

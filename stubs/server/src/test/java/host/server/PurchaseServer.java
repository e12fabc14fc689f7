// Stands for the app's purchase server (UserService): keeps the purchases it knows, lists them by purchase token, and verifies and stores a non-consumable purchase for a signed-in user.
package host.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /api/user/purchases?purchase_token=T[&amp;purchase_token=...]: the subscription ("purchases")
 * and non-consumable ("purchase_items") records it holds for those tokens. POST
 * /api/user/purchase_items with a record and an Authorization header: checks the record, stores it
 * and answers it back as "purchase_item". Replies use the envelope {"data": ..., "error": ...}.
 */
public final class PurchaseServer implements HttpHandler {
  private final Map<String, JSONObject> subscriptions = new LinkedHashMap<>();
  private final Map<String, JSONObject> purchaseItems = new LinkedHashMap<>();

  /** A subscription record as the store's notification tells the server of it (keys as the server writes them). */
  public synchronized void addSubscription(JSONObject record) throws JSONException {
    subscriptions.put(record.getString("purchase_token"), record);
  }

  /** The non-consumable record stored for this token, or null. */
  public synchronized JSONObject purchaseItem(String purchaseToken) {
    return purchaseItems.get(purchaseToken);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    int status;
    String reply;
    try {
      if (method.equals("GET") && path.equals("/api/user/purchases")) {
        status = 200;
        reply = listPurchases(tokens(exchange.getRequestURI().getRawQuery())).toString();
      } else if (method.equals("POST") && path.equals("/api/user/purchase_items")) {
        String authToken = exchange.getRequestHeaders().getFirst("Authorization");
        if (authToken == null || authToken.isEmpty()) {
          status = 401;
          reply = envelope(null, error(401, "unauthorized", "An auth token is required")).toString();
        } else {
          status = 200;
          String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          reply = storePurchaseItem(new JSONObject(body)).toString();
        }
      } else {
        status = 404;
        reply = envelope(null, error(404, "not_found", method + " " + path)).toString();
      }
    } catch (JSONException e) {
      status = 400;
      reply = "{\"data\":null,\"error\":{\"code\":400,\"type\":\"bad_request\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
    }
    System.out.println("> server " + method + " " + path + " " + status + " " + reply);
    System.out.flush();
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private synchronized JSONObject listPurchases(List<String> tokens) throws JSONException {
    JSONArray subs = new JSONArray();
    JSONArray items = new JSONArray();
    for (String token : tokens) {
      if (subscriptions.containsKey(token)) {
        subs.put(subscriptions.get(token));
      }
      if (purchaseItems.containsKey(token)) {
        items.put(purchaseItems.get(token));
      }
    }
    return envelope(new JSONObject().put("purchases", subs).put("purchase_items", items), null);
  }

  private synchronized JSONObject storePurchaseItem(JSONObject record) throws JSONException {
    String problem = null;
    if (!record.optString("product_id").startsWith("app.cyrelor.nc.")) {
      problem = "not a non-consumable product: " + record.optString("product_id");
    } else if (!record.optString("store_type").equals("google")) {
      problem = "unknown store: " + record.optString("store_type");
    } else if (record.optString("purchase_token").isEmpty()) {
      problem = "no purchase token";
    }
    if (problem != null) {
      return envelope(null, error(422, "invalid_purchase", problem));
    }
    purchaseItems.put(record.getString("purchase_token"), record);
    return envelope(new JSONObject().put("purchase_item", record), null);
  }

  private static List<String> tokens(String rawQuery) {
    List<String> tokens = new ArrayList<>();
    if (rawQuery == null) {
      return tokens;
    }
    for (String pair : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals("purchase_token")) {
        tokens.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return tokens;
  }

  private static JSONObject envelope(Object data, Object error) throws JSONException {
    return new JSONObject().put("data", data == null ? JSONObject.NULL : data).put("error", error == null ? JSONObject.NULL : error);
  }

  private static JSONObject error(int code, String type, String message) throws JSONException {
    return new JSONObject().put("code", code).put("type", type).put("message", message);
  }
}

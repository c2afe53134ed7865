/*
 * Plain stand-in for the card backend (http://api.service.example/), which can't be had here.
 * A small HTTP server on a loopback port; the app reaches it through the JVM's http.proxyHost and
 * http.proxyPort (useAsProxy()), so McNetController's addresses stay. It answers in Response4Java's form:
 * the explanation and the stores of a card set come from stubs/cardsets.json, every other app/ path
 * echoes the posted JSON fields (or, for an encrypted body, its length in bytes).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CardBackend {
	private final JsonObject mCardSets;

	private final HttpServer mServer;

	public CardBackend() throws IOException {
		mCardSets = JsonParser.parseString(Files.readString(Paths.get("stubs", "cardsets.json"))).getAsJsonObject();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** Points the JVM's HTTP proxy at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	private void handle(HttpExchange _exchange) throws IOException {
		String path = _exchange.getRequestURI().getPath();
		byte[] body = _exchange.getRequestBody().readAllBytes();
		if (!path.startsWith("/app/")) {
			_exchange.sendResponseHeaders(404, -1);
			_exchange.close();
			return;
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("success", true);
		reply.addProperty("message", path.substring(5) + " 成功");
		if (String.valueOf(_exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
			JsonObject fields = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			reply.add("data", fields);
			if (path.startsWith("/app/mc_card_set!getExplain") || path.startsWith("/app/mc_store!page")) {
				JsonElement id = fields.get("cardSetId");
				JsonElement cardSet = id == null ? null : mCardSets.get(id.getAsString());
				if (cardSet == null) {
					reply.addProperty("success", false);
					reply.addProperty("message", "会员卡不存在");
					reply.remove("data");
				} else if (path.startsWith("/app/mc_card_set!getExplain")) {
					reply.add("data", cardSet.getAsJsonObject().get("explain"));
				} else {
					reply.add("data", page(cardSet.getAsJsonObject().getAsJsonArray("stores"), fields));
				}
			}
		} else {
			reply.addProperty("data", body.length);
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		_exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		_exchange.sendResponseHeaders(200, out.length);
		_exchange.getResponseBody().write(out);
		_exchange.close();
	}

	private static JsonObject page(JsonArray _stores, JsonObject _fields) {
		int pageSize = _fields.get("pageSize").getAsInt();
		int from = (_fields.get("curPage").getAsInt() - 1) * pageSize;
		JsonArray list = new JsonArray();
		for (int i = from; i < Math.min(_stores.size(), from + pageSize); i++) {
			list.add(_stores.get(i));
		}
		JsonObject page = new JsonObject();
		page.addProperty("totalCount", _stores.size());
		page.add("list", list);
		return page;
	}
}

/*
 * Plain stand-in for the card backend (https://api.service.example/), which can't be had here.
 * A small HTTPS server on a loopback port, with a certificate for api.service.example that the JDK's keytool
 * makes once for the JVM and sets as its javax.net.ssl.trustStore; the app reaches it through a CONNECT tunnel
 * set as the JVM's https.proxyHost and https.proxyPort (useAsProxy()), so McNetController's addresses stay.
 * It answers in Response4Java's form: the explanation and the store count of a card set come from
 * stubs/cardsets.json, every other app/ path echoes the posted JSON fields (or, for an encrypted body, its
 * length in bytes).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CardBackend {
	private static final String PASSWORD = "backend";

	private final JsonObject mCardSets;

	private final HttpsServer mServer;

	private final ServerSocket mTunnel;

	public CardBackend() throws Exception {
		mCardSets = JsonParser.parseString(Files.readString(Paths.get("stubs", "cardsets.json"))).getAsJsonObject();
		// one certificate for the JVM, as its trust store is read once
		Path keyStore = Paths.get(System.getProperty("java.io.tmpdir"), "card-backend-" + ProcessHandle.current().pid() + ".p12");
		if (!Files.exists(keyStore)) {
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-dname", "CN=api.service.example",
					"-ext", "SAN=dns:api.service.example", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", keyStore.toString(), "-storepass", PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			keyStore.toFile().deleteOnExit();
		}
		System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		mServer.createContext("/", this::handle);
		mServer.start();
		mTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread tunnel = new Thread(this::tunnel);
		tunnel.setDaemon(true);
		tunnel.start();
	}

	/** Points the JVM's HTTPS proxy at this server's tunnel. */
	public void useAsProxy() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
	}

	private void tunnel() {
		try {
			while (true) {
				Socket app = mTunnel.accept();
				new Thread(() -> connect(app)).start();
			}
		} catch (IOException e) {
			// the tunnel's socket is closed
		}
	}

	/** Answers the app's CONNECT, then passes the bytes both ways between the app and the HTTPS server. */
	private void connect(Socket _app) {
		try (Socket app = _app; Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
			InputStream in = app.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.append((char) b);
			}
			app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread toServer = new Thread(() -> pass(in, server));
			toServer.start();
			pass(server.getInputStream(), app);
			toServer.join();
		} catch (IOException | InterruptedException e) {
			// either side has closed
		}
	}

	private static void pass(InputStream _from, Socket _to) {
		try {
			_from.transferTo(_to.getOutputStream());
			_to.shutdownOutput();
		} catch (IOException e) {
			// either side has closed
		}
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
					reply.add("data", page(cardSet.getAsJsonObject().getAsJsonArray("stores")));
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

	private static JsonObject page(JsonArray _stores) {
		JsonObject page = new JsonObject();
		page.addProperty("totalCount", _stores.size());
		return page;
	}
}
